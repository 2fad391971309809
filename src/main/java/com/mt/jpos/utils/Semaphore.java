package com.mt.jpos.utils;

/** Counting semaphore of the asynchronous reader: acquire waits for a permit, release adds one. */
public class Semaphore extends java.util.concurrent.Semaphore
{
	public Semaphore(int permits)
	{
		super(permits);
	}
}
