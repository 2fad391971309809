package com.mt.jpos;

/**
 * Connection settings of a scale: the serial port and its line settings, or the two files of the
 * PIPE communication. The service fills them; the protocol and IO classes read the fields.
 */
public class MettlerScaleParams
{
	String strCOMPort;
	int baudRate;
	int dataBits;
	int parity;
	int stopBits;
	int flowControlMode;
	/** minutes between two reopenings of the serial port; 0 never reopens it */
	int refreshInterval;
	/** file the scale's bytes are read from */
	String strPipeInputFile;
	/** file the commands are written to */
	String strPipeOutputFile;

	public void setComPort(String pComPort)
	{
		strCOMPort = pComPort;
	}

	public void setBaudrate(int pBaudRate)
	{
		baudRate = pBaudRate;
	}

	public void setDataBits(int pDataBits)
	{
		dataBits = pDataBits;
	}

	public void setParity(int pParity)
	{
		parity = pParity;
	}

	public void setStopBits(int pStopBits)
	{
		stopBits = pStopBits;
	}

	public void setFlowControlMode(int pFlowControlMode)
	{
		flowControlMode = pFlowControlMode;
	}

	public void setRefreshInterval(int pRefreshInterval)
	{
		refreshInterval = pRefreshInterval;
	}

	public void setPipeInputFile(String pPipeInputFile)
	{
		strPipeInputFile = pPipeInputFile;
	}

	public void setPipeOutputFile(String pPipeOutputFile)
	{
		strPipeOutputFile = pPipeOutputFile;
	}
}
