/*
 * Holds default serial settings as instance fields, not static constants.
 */
package com.mt.jpos;

public class MettlerScaleD06Const
{
	int DEF_BAUDRATE 			= 9600;
	int DEF_DATABITS 			= 7;
	int DEF_STOPBITS 			= 1;
	int DEF_PARITY   			= 1; //Even
	int DEF_FLOW_CONTROL_MODE 	= 0; /* NONE*/
}
