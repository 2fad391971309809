/*
 * Defines the operations a scale connection offers: opening and closing a serial port, enabling
 * the device, reading weight with a timeout into a caller-supplied answer object, writing to the
 * scale display, zeroing and attaching a tracer.
 */
package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

/**
 * Connection to a scale using the MettlerScaleD06 protocol
 */

public interface MettlerScaleD06	{
	public int open(String portName, int baudRate, MettlerScaleParams params);
	public int close();
	public void setDeviceEnabled(boolean enabled);
	public int readWeight(long timeOut, MettlerScaleDataRequest req, MettlerScaleDataAnswer ans);
	public int writeToScaleDisplay(String strString);
	public int processWeigthRecord(MettlerScaleDataAnswer dataAnswer);
	public int zeroScale();
	public int showVersion(boolean ShowVersion);
	public void setTracerInstance(Tracer tracer);

}
