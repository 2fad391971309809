package com.mt.jpos;

/**
 * An event waiting in the service's queue: type 1 carries a MettlerScaleDataAnswer, type 2 an
 * ErrorEvent.
 */
public class MettlerScaleInternalEvent
{
	private int type;
	private Object info;

	public MettlerScaleInternalEvent(int pType, Object pInfo)
	{
		type = pType;
		info = pInfo;
	}

	public int getType()
	{
		return type;
	}

	public Object getInfo()
	{
		return info;
	}
}
