package com.mt.jpos;

/**
 * Codes are not contiguous, since 2 and 3 are not defined. Callers pass these numbers, so the
 * values must stay fixed.
 */
public interface MettlerScaleDirectIOCommands
{
	//Kind of Weighing
    public final static int GET_WEIGHT = 1;

	//Display Protocol Version
	public final static int DISPLAY_PROTOCOL_VERSION= 4;

	//Clear Protocol Version
	public final static int CLEAR_PROTOCOL_VERSION= 5;

	//CLear Tare
	public final static int PROTOCOL8217_CLEAR_TARE = 6;

	//Activate Automatic Tare
	public final static int PROTOCOL8217_SET_AUTOMATIC_TARE = 7;

	//Confidence Test
	public final static int PROTOCOL8217_CONFIDENCE_TEST = 8;


}
