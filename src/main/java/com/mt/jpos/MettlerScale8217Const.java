/*
 * Holds the scale's constants: command delays, single-bit status masks, a confidence-test result,
 * the decimal point and default serial settings.
 */
package com.mt.jpos;

/**
 * MettlerScale object constants defined outside the specifications
 * of JavaPOS.
 */
public class MettlerScale8217Const
{
	public static final int COMMAND_DEFAULT_DELAY = 300;
	public static final int TARE_COMMAND_DELAY = 1500;
	/**
	 * Each mask is one distinct bit, 0x40 down to 0x01, so a status byte ANDed with it is non-zero
	 * only when that bit is set.
	 */
	public static final byte WEIGHT_CHANGED_MASK = 0x40;
	public static final byte NET_WEIGHT_MASK = 0x20;
	public static final byte CENTER_ZERO_MASK = 0x10;
	public static final byte OUTSIDE_ZERO_RANGE_MASK = 0x08;
	public static final byte WEIGHT_UNDER_ZERO_MASK = 0x04;
	public static final byte WEIGHT_OVER_CAPACITY_MASK = 0x02;
	public static final byte SCALE_IN_MOTION_MASK = 0x01;
	//confidence test results
	public static final byte ALL_TESTS_OK = 0x40;
	// decimal point
	public static final char DECIMAL_POINT_VALUE = '.';
	
	/**
	 * These defaults pass the range checks in MettlerBaseSerialIO.setConnectionParameters, but
	 * differ from that class's own defaults of 8 data bits, parity 0 and flow control 3.
	 */
	public static final int DEFAULT_BAUDRATE = 9600;
	public static final int DEFAULT_DATABITS = 7;
	public static final int DEFAULT_PARITY = 2;
	public static final int DEFAULT_STOPBITS = 1;
	public static final int DEFAULT_FLOWCONTROL = 12;
}
