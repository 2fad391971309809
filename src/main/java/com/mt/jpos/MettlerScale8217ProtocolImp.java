package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;

/**
 * Runs the command and response exchange with the scale over the transport chosen by
 * communicationType. Every command follows the same steps: drain stale data, send, then
 * readResponse until a delimiter or timeout. The event thread and the calling thread meet through
 * waitForData and isDataAvailable.
 */
public class MettlerScale8217ProtocolImp implements
		MettlerScale8217Protocol, MettlerScaleConst, BaseCommunicationEventCallback {

	/**
	 * Defines the communication type being used (i.e. SERIAL or USB).
	 */
	private String communicationType;
	/**
	 * Instance of the base communication factory that will return the
	 * communication instance used by this protocol (serial or USB communcation).
	 */
	private MettlerBaseCommunicationFactory communicationFactory;
	/**
	 * Instance of the communication that will be used by this protocol.
	 */
	private MettlerBaseCommunication communicationInstance;
	
	/**
	 * Class constructor that receives the communication type (SERIAL or USB)
	 * and instantiate the protocol communication.
	 * 
	 * @param type Communication type.
	 */
	public MettlerScale8217ProtocolImp(String type) {
		this.communicationType = type;
		System.out.println(">>MettlerScale8217ProtocolImp::communicationType{}" + this.communicationType);
		this.communicationFactory = new MettlerBaseCommunicationFactory(this.communicationType);
		// The communication instance is built here; open() builds another only if this one is
		// null.
		this.communicationInstance = this.communicationFactory.createInstance();
	}
	
	/**
	 * Event callback class. 
	 */
	private BaseCommunicationEventCallback eventCallback = this;
	
	/**
	 * Defines the delimiters that will be used to determine the end of the protocol message.
	 * "F" - means an error sent by the scale.
	 * "\r" - means a normal packet message.
	 */
	private String delimiters = "F\r";
	
	/**
	 * Control flag used to determine if the device is enabled or not.
	 */
	private boolean deviceEnabled = false;
	
	/**
	 * Protocol tracer.
	 */
	private Tracer tracer = null;
	
	/**
	 * Control flag used during the method readResponse in order to wait the scale response.
	 */
	private boolean waitForData = false;
	
	/**
	 * Control flag used during the method readResponse in order to determine if the scale response is available.
	 */
	private boolean isDataAvailable = false;
	
	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#close()
	 */
	@Override
	public int close() {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->close]";
		// Disabling comes before clearing waitForData, so a readResponse waiting in another thread
		// leaves through its enabled check with null. If the order were reversed, it would read
		// the port as if a reply had come.
		setDeviceEnabled(false);
		trace(TRACE_PREFIX, "Disabled device");
		setWaitForData(false);
		trace(TRACE_PREFIX, "Set waitForData to FALSE");
		
		// Close port
		trace(TRACE_PREFIX, "Close port");
		return this.communicationInstance.closeConnection();
		
	}
	
	/* (non-Javadoc)
	 * @see com.mt.jpos.BaseCommunicationEventCallback#fireBaseSerialEvent(com.mt.jpos.BaseSerialEvent)
	 */
	@Override
	public synchronized void fireBaseSerialEvent(BaseSerialEvent event) {
		
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->fireBaseSerialEvent]";
		//did we receive a Data Available Event ?
		if (event.getEventType() == BaseSerialEvent.DATA_AVAILABLE) {
			trace(TRACE_PREFIX,
					"New data is available at timestamp = "
							+ System.currentTimeMillis());
			
			// Event type 1 is data available. Clearing waitForData ends the wait loop in
			// readResponse. isDataAvailable stops readResponse from waiting again and tells
			// consumeUnwantedData there is something to drain.
			setWaitForData(false);
			setIsDataAvailable(true);
		}
	}

	
		
	/**
	 * This method is responsible for formating an interger value to fit the requested length by fieldlen.
	 * it inserts 0's accordingly to the difference between fieldLen and the value lenght.
	 *  
	 * @param value - the long to be formated.
	 * @param fieldLen - the required longitud of the returned string.
	 * @return String formated, or an empty string if the value is longer than fieldLen.
	 */
	private String formatValue(long value, int fieldLen) {
		// Examples: (42, 5) gives "00042", (12345, 5) gives "12345", and (123456, 5) gives an
		// empty string.
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->formatValue]";
		String target = new String();
		String valueString = Long.toString(value);
		if (valueString.length() <= fieldLen) {
			// target += 0 appends the character '0', because an int is turned into its decimal
			// text when concatenated to a String.
			for (int i = 0; i < (fieldLen - valueString.length()); i++) {
				//Insert 0's until len is equal to intended size
				target += 0;
			}
			target += valueString;
		}
		

		debug(TRACE_PREFIX, " Value is " + target);
		return target;
	}
	
	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#open(java.lang.String, int, com.mt.jpos.MettlerScaleParams)
	 */
	@Override
	public int open(String name, int timeout,
			MettlerScaleParams configParams) {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->open]";
		int returnValue = 0;

		if (this.communicationInstance == null ) {
			trace(TRACE_PREFIX, "null communicationInstance - shouldn't get here !!!");
			this.communicationInstance = this.communicationFactory.createInstance();
		}
		
		// With timeout -1 this loop retries every 100 ms until both steps succeed. Any other
		// timeout makes a single attempt and returns its code.
		do {
			trace(TRACE_PREFIX, "Try to set connection parameters");
			returnValue = this.communicationInstance.setConnectionParameters(configParams);

			if (returnValue != 0) {
				// A failed parameter set closes the connection before the pause, so the next pass
				// starts from a closed port.
				this.communicationInstance.closeConnection();
			}
			
			if (returnValue != 0) {
				// wait 100 msec.
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					// interrupted: keep the interrupt and give up retrying
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				trace(TRACE_PREFIX, "Connection Parameters set with success");
				// Open port
				trace(TRACE_PREFIX, "Try to open connection " + configParams.strCOMPort);

				// This object is passed as the event callback, so its fire*Event methods drive
				// waitForData and isDataAvailable.
				returnValue = this.communicationInstance.openConnection(
					Thread.currentThread().getName(), timeout, this.eventCallback);
				
				if (returnValue != 0) {
					trace(TRACE_PREFIX, "Return code " + returnValue);
				}

				if (returnValue != 0) {
					// wait 100 msec.
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
						Thread.currentThread().interrupt();
						break;
					}
				} else {// open connection set with success
					trace(TRACE_PREFIX, "Communication channel opened with success");

					// Try to read content from serial port as receive buffer
					try {
						// One read right after opening drains whatever the port already holds. A
						// failure here is only traced and does not change the return value.
						this.communicationInstance.readContent();
					} catch (Exception ex) {
						trace(TRACE_PREFIX,
								"Exception occured: ReadContent Error:"
										+ ex.getMessage());
					}
				}
			}
		} while (returnValue != 0 && timeout == -1);
		
        return returnValue;
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#processWeigthRecord(com.mt.jpos.MettlerScaleDataAnswer)
	 */
	@Override
	public int processWeigthRecord(MettlerScaleDataAnswer dataOut) {

		return 0;
	}

	/**
	 * Read response from the scale defining a timeout and a delimiter to determine how the response is going to be processed.
	 *  
	 * @param timeout Time limit to receive the response from the scale.
	 * @param delimiter Delimiter to be used to determine the end of the message.
	 * @return Buffer, or null on timeout or when the device is disabled. 
	 */
	private byte[] readResponse(long timeout, String delimiter) {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->readResponse]";

		int endOfResponse = 0;
		byte[] tempBuff = null;
		long startTime = 0;
		String buffer = new String();
		boolean receiveComplete = false;
		boolean timeoutOccurred = false;

		while (receiveComplete == false) {
			// A disabled device ends the read at once with null, before any wait.
			if (deviceEnabled == false) {
				trace(TRACE_PREFIX,
							"Device is disabled, therefore return null at timestamp = "
									+ System.currentTimeMillis());
				return null;
			}
			trace(TRACE_PREFIX, "Device is enabled");
			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start waiting for data at timestamp = "
					+ startTime);
			// This loop spins with no sleep until the event callback clears waitForData or the
			// timeout passes. The timeout counts from startTime of this pass only, so a reply that
			// arrives in several pieces can take several timeouts in total.
			while (timeoutOccurred == false && getWaitForData()) {
				if ((System.currentTimeMillis() - startTime) > timeout) {
					trace(TRACE_PREFIX,
							"Time out occurred at timestamp = "
									+ System.currentTimeMillis());
					timeoutOccurred = true;
				}
			}
			if (timeoutOccurred) {
				trace(TRACE_PREFIX,
						"Time out signaled, therefore return null at timestamp = "
								+ System.currentTimeMillis());
				trace(TRACE_PREFIX,
						"Received but ignored : "
								+ Arrays.toString(buffer.getBytes()));
				return null;
			}
			// Checked again after the wait because close() clears waitForData too. Without this
			// check, a close would end the wait as if data had arrived and go on to read the port.
			if (deviceEnabled == false) {
				trace(TRACE_PREFIX,
							"Device is disabled, therefore return null at timestamp = "
									+ System.currentTimeMillis());
				return null;
			}
			try {
				// The flag is cleared before reading, so an event that fires during or after
				// readContent is still seen by the check below.
				setIsDataAvailable(false);
				
				tempBuff = this.communicationInstance.readContent();
				if (tempBuff != null) {
					buffer += new String(tempBuff);
					trace(TRACE_PREFIX,
							"Read from serial port and current buffer content lenght = "
									+ buffer.length());
					debug(TRACE_PREFIX,
								"Data : " + Arrays.toString(tempBuff));
				}
			} catch (IOException ioEx) {
				trace(TRACE_PREFIX,
						"IOException occured: " + ioEx.getMessage());
			} catch (Exception gen) {
				trace(TRACE_PREFIX,
						"Generic Exception occured: " + gen.getMessage());
			}
			// No event arrived while reading, so wait again for the next piece. If one did arrive,
			// the next pass reads at once without waiting. Checked and set under the lock that the
			// event handlers hold, so an event cannot come in between.
			synchronized (this) {
				if (getIsDataAvailable() == false) {
					// waiting for more data
					setWaitForData(true);
				}
			}

			// check if end of response
			for (int i = 0; i < delimiter.length(); i++) {
				debug(TRACE_PREFIX,
						"Search for expected delimiter: "
								+ Integer.toHexString(delimiter.charAt(i)
										& 0xFF));

				// Delimiters are tried in the order of the delimiter string, 'F' before '\r', and
				// the buffer is cut right after the first one found. Anything after it is dropped,
				// so a reply holding an 'F' before its CR ends at the 'F'.
				endOfResponse = buffer.indexOf(delimiter.charAt(i));
				if (endOfResponse != -1) {
					// this is the end of the response
					buffer = buffer.subSequence(0, endOfResponse + 1)
							.toString();
					trace(TRACE_PREFIX, "Response is " + buffer);
					receiveComplete = true;
					break;

				}
			}// search for each character of delimiter

		}
		
		// the response is here
		String buf = "[";
		for (int i = 0; i < buffer.length(); i++) {
			buf += Integer.toHexString(buffer.charAt(i) & 0xFF) + ", ";
		}
		trace(TRACE_PREFIX,
				"Response hex: " + buf.substring(0, buf.length() - 2) + "]");
		trace(TRACE_PREFIX,
				"Response dec: " + Arrays.toString(buffer.getBytes()));
		trace(TRACE_PREFIX,
					"Response : " + ScaleMessageFormatter.format(buffer.getBytes()));

		// When this is reached the bytes always end in one of the delimiter characters, which the
		// callers' length and last-byte checks rely on.
		return buffer.getBytes();
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#readWeight(long, com.mt.jpos.MettlerScaleDataAnswer)
	 */
	@Override
	public int readWeight(long timeout, MettlerScaleDataAnswer dataOut) {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->readWeight]";

		if (deviceEnabled == false)
			return SCALE_DISABLE;
		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;
		long lExtractedWeightValue = 0;

		// Only -1 and non-negative timeouts are accepted; anything below -1 returns 10013.
		if ((timeout < -1)) {
			return SCALE_ILLEGAL_PARAM;
		}
		if (dataOut == null) {
			return SCALE_ERROR;
		}

		if (deviceEnabled == false) {
			return SCALE_DISABLE;
		}

		// Define read timeout for response
		if (timeout == -1) {
			localReadTimeout = MAX_TIME_OUT;
		}
		// shorter timeouts are raised to 300 msec
		else if (timeout < MettlerScale8217Const.COMMAND_DEFAULT_DELAY) {
			// Examples: a timeout of 0 or 150 waits 300 ms, 2000 waits 2000 ms, and -1 waits 10000
			// ms.
			localReadTimeout = MettlerScale8217Const.COMMAND_DEFAULT_DELAY;
		} else {
			localReadTimeout = timeout;
		}

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// WEIGHT COMMAND
		sendBuffer += 'W';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX, "Start getWeight sequence at timestamp: "
				+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		// One retry: refresh the link, drain stale data and send 'W' again. No retry happens when
		// the null came from the device being disabled. With the retry, a call can take about two
		// read timeouts.
		if ((receiveBuffer == null) && deviceEnabled) {
			// no response, try once again
			trace(TRACE_PREFIX, "Resend command");
			this.communicationInstance.refreshConnection();
			consumeUnwantedData();
			trace(TRACE_PREFIX, "Start getWeight sequence at timestamp: "
					+ startTime);
			// Send command to serial port
			if (writeCommand(sendBuffer) != 0) {
				return SCALE_XMIT;
			}

			// get real response
			receiveBuffer = readResponse(localReadTimeout, delimiters);

		}
		if (receiveBuffer != null) {

			// The elapsed time counts from the first send, so it includes any retry.
			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX"?"<status>CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// stat values - bit 6 means "error flag is "0"

				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_CHANGED_MASK) == 0) {
					// this is a "expected" error
					// Command response
					trace(TRACE_PREFIX, "Receive SCALE_REMOVE_WEIGHT");
					returnValue = SCALE_REMOVE_WEIGHT;
					return returnValue;
				}
				// Only the first flag found is reported, in the order minus, motion, over
				// capacity. For example, status 0x43 (bit 6, motion and over capacity) returns
				// 10009. A status with bit 6 clear has already returned above, before any other
				// bit is looked at.
				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_UNDER_ZERO_MASK) > 0) {
					// minus weight 4 (bit 2) on
					trace(TRACE_PREFIX, "Receive SCALE_LESS_ZERO");
					returnValue = SCALE_LESS_ZERO;
					return returnValue;
				}
				if ((receiveBuffer[2] & MettlerScale8217Const.SCALE_IN_MOTION_MASK) > 0) {
					// motion 0 (bit 0) on
					trace(TRACE_PREFIX, "Receive SCALE_IN_MOTION");
					returnValue = SCALE_IN_MOTION;
					return returnValue;
				}
				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_OVER_CAPACITY_MASK) > 0) {
					// over capacity (bit 1) on
					trace(TRACE_PREFIX, "Receive SCALE_OVER_WEIGHT");
					returnValue = SCALE_OVER_WEIGHT;
					return returnValue;
				}
				// it is some other issue
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;

			} else {

				// check on "DATA"
				if ((receiveBuffer.length == 7 && receiveBuffer[0] == STX
						&& receiveBuffer[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE && receiveBuffer[6] == CR)
						|| (receiveBuffer.length == 6
								&& receiveBuffer[0] == STX && receiveBuffer[5] == CR)) {

					// STX, weight with decimal point at index 3 (7 bytes) or without (6 bytes), CR
					dataOut.measureUnit = POUND;
					// Branch order settles overlapping shapes. Any 7-byte reply with '.' at index
					// 3 is taken here, even with an 'N' at index 5. An 8-byte reply with '.' at 3
					// and 'N' at 6 matches the next branch before the unit-3 branch below.
					lExtractedWeightValue = extractWeightValue(receiveBuffer);

					// On a negative extraction the result is 10011 and weightValue keeps its
					// previous value, while measureUnit has already been overwritten.
					if (lExtractedWeightValue >= 0) {
						dataOut.weightValue = lExtractedWeightValue;
						// Return 0
						returnValue = 0;
					} else {
						returnValue = SCALE_PROTOCOL_ERROR;
					}
					return returnValue;

				} else if ((receiveBuffer.length == 8 && receiveBuffer[0] == STX
						&& receiveBuffer[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE && receiveBuffer[6] == 0x4e
						&& receiveBuffer[7] == CR)
						|| (receiveBuffer.length == 7
								&& receiveBuffer[0] == STX && receiveBuffer[5] == 0x4e
								&& receiveBuffer[6] == CR)) {
					// same formats with an 'N' before the CR
					dataOut.measureUnit = POUND;
					lExtractedWeightValue = extractWeightValue(receiveBuffer);
					if (lExtractedWeightValue >= 0) {
						dataOut.weightValue = lExtractedWeightValue;
						// Return 0
						returnValue = 0;
					} else {
						returnValue = SCALE_PROTOCOL_ERROR;
					}
					return returnValue;
				} else if ((receiveBuffer.length == 8 && receiveBuffer[0] == STX
						&& receiveBuffer[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE && receiveBuffer[7] == CR)
						|| (receiveBuffer.length == 7
								&& receiveBuffer[0] == STX && receiveBuffer[6] == CR)) {

					// 8 bytes with decimal point at index 3, or 7 bytes, ending in CR
					dataOut.measureUnit = KG;
					// Reached only by shapes the earlier branches did not take, for example 8
					// bytes with '.' at index 3 but no 'N' at index 6.
					lExtractedWeightValue = extractWeightValue(receiveBuffer);
					if (lExtractedWeightValue >= 0) {
						dataOut.weightValue = lExtractedWeightValue;
						// Return 0
						returnValue = 0;
					} else {
						returnValue = SCALE_PROTOCOL_ERROR;
					}
					return returnValue;
				} else if ((receiveBuffer.length == 8 && receiveBuffer[0] == STX
						&& receiveBuffer[4] == MettlerScale8217Const.DECIMAL_POINT_VALUE && receiveBuffer[7] == CR)) {

					// 8 bytes with decimal point at index 4, ending in CR
					dataOut.measureUnit = OZ;
					lExtractedWeightValue = extractWeightValue(receiveBuffer);

					if (lExtractedWeightValue >= 0) {
						dataOut.weightValue = lExtractedWeightValue;
						// Return 0
						returnValue = 0;
					} else {
						returnValue = SCALE_PROTOCOL_ERROR;
					}
					return returnValue;
				} else if ((receiveBuffer.length == 9 && receiveBuffer[0] == STX
						&& receiveBuffer[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE && receiveBuffer[7] == 0x4e
						&& receiveBuffer[8] == CR)
						|| (receiveBuffer.length == 8
								&& receiveBuffer[0] == STX
								&& receiveBuffer[3] != MettlerScale8217Const.DECIMAL_POINT_VALUE
								&& receiveBuffer[6] == 0x4e
								&& receiveBuffer[7] == CR)) {
					// 9 bytes with decimal point at index 3, or 8 bytes without, with an 'N' before the CR
					dataOut.measureUnit = KG;
					// The 8-byte alternative excludes '.' at index 3 because that shape with an
					// 'N' at 6 was already taken by the second branch.
					lExtractedWeightValue = extractWeightValue(receiveBuffer);

					if (lExtractedWeightValue >= 0) {
						dataOut.weightValue = lExtractedWeightValue;
						// Return 0
						returnValue = 0;
					} else {
						returnValue = SCALE_PROTOCOL_ERROR;
					}
					return returnValue;
				} else {
					// unrecognized
					returnValue = SCALE_PROTOCOL_ERROR;
					return returnValue;
				}

			}

		} else {
			// no responmse - two attempts has been made
			// Return proper error code
			returnValue = SCALE_NODATA;
			// Reached after a null on the retry, and also when the device was disabled during the
			// first read.
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#setDeviceEnabled(boolean)
	 */
	@Override
	public void setDeviceEnabled(boolean state) {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->setDeviceEnabled]";
		if (state) {
			trace(TRACE_PREFIX, "Set device enable");
			deviceEnabled = true;
		} else {
			trace(TRACE_PREFIX, "Set device disable");
			deviceEnabled = false;
		}

	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#setTracerInstance(com.mt.jpos.utils.Tracer)
	 */
	@Override
	public void setTracerInstance(Tracer tracer) {
		this.tracer = tracer;
		// The tracer is also handed to the communication layer, so communicationInstance must be
		// non-null here.
		this.communicationInstance.setTracer(tracer);
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#clearTare()
	 */
	@Override
	public int clearTare() {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->clearTare]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Clear Tare command the timeout is always 1500
		localReadTimeout = MettlerScale8217Const.TARE_COMMAND_DELAY;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// CLEAR TARE COMMAND
		sendBuffer += 'C';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX, "Start Clear Tare sequence at timestamp: "
				+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		// A null here is not retried, unlike in readWeight.
		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX-"?" stat CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// stat values - bit 6 means "error flag is "0"

				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_CHANGED_MASK) == 0) {
					// BAD COMMAND ERROR/NO WEIGHT CHANGE
					// Command response
					trace(TRACE_PREFIX,
							"Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
					returnValue = SCALE_PROTOCOL_ERROR;
					return returnValue;
				}

				if ((receiveBuffer[2] & MettlerScale8217Const.SCALE_IN_MOTION_MASK) > 0) {
					// motion 0 (bit 0) on
					trace(TRACE_PREFIX,
							"Receive SCALE IN MOTION flag in status byte");
					returnValue = SCALE_IN_MOTION;
					return returnValue;
				}
				// return simply 0
				returnValue = 0;
				// Only bit 6 and the motion bit are checked; any other bits in the status still
				// give 0.
				return returnValue;
			} else {

				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#getConfidenceTestResult()
	 */
	@Override
	public int getConfidenceTestResult() {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->getConfidencetestResult]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Get Confidence test the timeout is always 300
		localReadTimeout = MettlerScale8217Const.COMMAND_DEFAULT_DELAY;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// GET CONFIDENCE TEST RESULT COMMAND
		sendBuffer += 'B';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX,
				"Start Get Confidence Test Result sequence at timestamp: "
						+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX-"?" stat CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// status-byte values - 0x40 means all tests ok, higher
				// values report test failures

				if (receiveBuffer[2] == MettlerScale8217Const.ALL_TESTS_OK) {
					// Command response with all tests ok value
					trace(TRACE_PREFIX,
							"Receive ALL TESTS OK value in status byte");
					// Success here returns 0x40 (64), not 0.
					returnValue = MettlerScale8217Const.ALL_TESTS_OK;
					return returnValue;
				} else {

					// Check
					if (receiveBuffer[2] > MettlerScale8217Const.ALL_TESTS_OK) {
						// the status byte is bigger than it should be
						trace(TRACE_PREFIX,
								"Receive status byte indicating some test failed");
						// receiveBuffer[2] is a signed byte, so only 0x41 to 0x7F reach this path.
						// Status values 0x80 and above compare as negative and fall to 10003.
						returnValue = SCALE_ERROR;
						return returnValue;
					} else {
						// status byte smaller than 0x40 - which is meaningless
						// in this case
						returnValue = SCALE_NODATA;
						return returnValue;
					}
				}

			} else {

				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#setAutomaticTare()
	 */
	@Override
	public int setAutomaticTare() {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->setAutomaticTare]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Automatic Tare command the timeout is always 1500
		localReadTimeout = MettlerScale8217Const.TARE_COMMAND_DELAY;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// TARE COMMAND
		// T<CR>
		sendBuffer += 'T';
		sendBuffer += '\r';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX, "Start setAutomaticTare sequence at timestamp: "
				+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX-"?" stat CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// stat values - bit 6 means "error flag is "0"

				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_CHANGED_MASK) == 0) {
					// BAD COMMAND ERROR/NO WEIGHT CHANGE
					// Command response
					trace(TRACE_PREFIX,
							"Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
					returnValue = SCALE_PROTOCOL_ERROR;
					return returnValue;
				}

				if ((receiveBuffer[2] & MettlerScale8217Const.SCALE_IN_MOTION_MASK) > 0) {
					// motion 0 (bit 0) on
					trace(TRACE_PREFIX,
							"Receive SCALE IN MOTION flag in status byte");
					returnValue = SCALE_IN_MOTION;
					return returnValue;
				}
				// return simply 0
				returnValue = 0;
				return returnValue;
			} else {
				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#setPresetTare(int)
	 */
	@Override
	public int setPresetTare(int tareValue) {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->setPresetTare]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		if (tareValue < 0) {
			return SCALE_ILLEGAL_PARAM;
		}

		// Together with the negative check above, this limits tareValue to 0..99999, so
		// formatValue(tareValue, 5) never returns an empty string.
		if (String.valueOf(tareValue).length() > PROTOCOL8217_TAREDIGITS) {
			return SCALE_ILLEGAL_PARAM;
		}

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Preset Tare command the timeout is always 1500
		localReadTimeout = MettlerScale8217Const.TARE_COMMAND_DELAY;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// TARE COMMAND
		// T<weight_value><CR>
		sendBuffer += 'T';
		// Example: a tare of 250 is sent as "T00250\r".
		sendBuffer += formatValue(tareValue, PROTOCOL8217_TAREDIGITS);
		sendBuffer += '\r';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX, "Start setPresetTare sequence at timestamp: "
				+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}
		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX-"?" stat CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// stat values - bit 6 means "error flag is "0"

				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_CHANGED_MASK) == 0) {
					// BAD COMMAND ERROR/NO WEIGHT CHANGE
					// Command response
					trace(TRACE_PREFIX,
							"Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
					returnValue = SCALE_PROTOCOL_ERROR;
					return returnValue;
				}

				if ((receiveBuffer[2] & MettlerScale8217Const.SCALE_IN_MOTION_MASK) > 0) {
					// motion 0 (bit 0) on
					trace(TRACE_PREFIX,
							"Receive SCALE IN MOTION flag in status byte");
					returnValue = SCALE_IN_MOTION;
					return returnValue;
				}
				// return simply 0
				returnValue = 0;
				return returnValue;
			} else {
				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#startConfidenceTest()
	 */
	@Override
	public int startConfidenceTest() {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->startConfidenceTest]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Initiate Confidence Test command the timeout is always 300
		localReadTimeout = MettlerScale8217Const.COMMAND_DEFAULT_DELAY;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// Initiate Confidence test
		// A
		sendBuffer += 'A';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX,
				"Start InitiateConfidenceTest sequence at timestamp: "
						+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		// A bare STX CR is the only accepted reply; a status frame counts as unexpected.
		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX<CR>
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			// Check length
			// stx<CR> is 2 characters
			if (receiveBuffer.length == 2 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == CR) {

				// Command accepted
				trace(TRACE_PREFIX, "InitiatetestConfidence Command accepted");
				// return simply 0
				returnValue = 0;
				return returnValue;
			} else {
				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScale8217Protocol#zeroScale()
	 */
	@Override
	public int zeroScale() {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->zeroScale]";
		if (deviceEnabled == false)
			return SCALE_DISABLE;

		long startTime = 0;
		int returnValue = 0;
		long localReadTimeout = 0;

		// For Zero Scale command the timeout is always 1500
		localReadTimeout = 1500;

		// Command buffer
		String sendBuffer = new String();
		// Response buffer
		byte[] receiveBuffer = null;

		// ZERO COMMAND
		// Z
		sendBuffer += 'Z';

		// initialize return values
		returnValue = 0;

		// clean unwanted data
		consumeUnwantedData();

		startTime = System.currentTimeMillis();
		trace(TRACE_PREFIX, "Start zeroScale sequence at timestamp: "
				+ startTime);
		// Send command to serial port
		if (writeCommand(sendBuffer) != 0) {
			return SCALE_XMIT;
		}

		// get real response
		receiveBuffer = readResponse(localReadTimeout, delimiters);

		if (receiveBuffer != null) {

			trace(TRACE_PREFIX,
					"Received response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			// STX-"?" stat CR
			for (int i = 0; i < receiveBuffer.length; i++) {
				trace(TRACE_PREFIX, "Response[" + i + "] = "
						+ Integer.toHexString(receiveBuffer[i]));
			}

			/* check error indicator character */
			// Check length
			// stx"?"<stat>CR is 4 characters
			if (receiveBuffer.length == 4 && receiveBuffer[0] == STX
					&& receiveBuffer[1] == 0x3f
					&& receiveBuffer[3] == CR) {

				// Check Error
				// stat values - bit 6 means "error flag is "0"

				if ((receiveBuffer[2] & MettlerScale8217Const.WEIGHT_CHANGED_MASK) == 0) {
					// BAD COMMAND ERROR/NO WEIGHT CHANGE
					// Command response
					trace(TRACE_PREFIX,
							"Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
					returnValue = SCALE_PROTOCOL_ERROR;
					return returnValue;
				}

				// The first failing check decides, in the order net weight, not at centre of zero,
				// outside zero range, motion. For example, status 0x51 (bits 6, 4 and 0) returns
				// 10009.
				if ((receiveBuffer[2] & MettlerScale8217Const.NET_WEIGHT_MASK) > 0) {
					// net weight flag on
					trace(TRACE_PREFIX,
							"Receive NET WEIGHT flag in status byte");
					returnValue = SCALE_NET_WEIGHT_PRESENT;
					return returnValue;
				}

				// Unlike the other flags, here a clear bit is the failure.
				if ((receiveBuffer[2] & MettlerScale8217Const.CENTER_ZERO_MASK) == 0) {
					// not centre of zero
					trace(TRACE_PREFIX,
							"Receive NOT AT CENTER OF ZERO flag in status byte");
					returnValue = SCALE_NOT_CENTER_ZERO;
					return returnValue;
				}

				if ((receiveBuffer[2] & MettlerScale8217Const.OUTSIDE_ZERO_RANGE_MASK) > 0) {
					// outside zero range
					trace(TRACE_PREFIX,
							"Receive OUTSIDE ZERO CAPTURE RANGE flag in status byte");
					returnValue = SCALE_OUTSIDE_ZERO_RANGE;
					return returnValue;
				}

				if ((receiveBuffer[2] & MettlerScale8217Const.SCALE_IN_MOTION_MASK) > 0) {
					// scale in motion
					trace(TRACE_PREFIX,
							"Receive SCALE IN MOTION flag in status byte");
					returnValue = SCALE_IN_MOTION;
					return returnValue;
				}
				// return simply 0
				returnValue = 0;
				return returnValue;
			} else {
				// error
				trace(TRACE_PREFIX, "Received unexpected response");
				returnValue = SCALE_PROTOCOL_ERROR;
				return returnValue;
			}

		} else {
			// no response
			// Return proper error code
			trace(TRACE_PREFIX,
					"Received NULL response after number of milliseconds: "
							+ (System.currentTimeMillis() - startTime));
			returnValue = SCALE_NODATA;
			return returnValue;
		}
	}

	
	/**
	 * Write the message to the tracer, if one is set.
	 * 
	 * @param funcName Method used when calling the trace.
	 * @param text Message to be written to the trace.
	 */
	private void trace(String funcName, String text) {
		if (tracer == null)
			return;
		tracer.write(funcName, text);
	}

	
	/**
	 * Write the message to the tracer in Debug level, if one is set.
	 * 
	 * @param funcName Method used when calling the debug.
	 * @param text Message to be written to the debut.
	 */
	private void debug(String funcName, String text) {
		if (tracer == null)
			return;
		tracer.debug(funcName, text);
	}
	
	
	/**
	 * Send the command attributed to the parameter to the protocol communication. 
	 * Returns an error code if something goes wrong.
	 * 
	 * @param command Command to be sent to the protocol communication. 
	 * @return 0 if the command was successfully sent or an error code if something goes wrong. 
	 */
	private int writeCommand(String command) {
		
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->writeCommand]";
		String buf = "[";
		String tmp = "";
		for (int i = 0; i < command.length(); i++) {
			tmp = Integer.toHexString(command.charAt(i) & 0xFF);
			debug(TRACE_PREFIX, " Command [ " + i + " ] = " + tmp);
			buf += tmp + ", ";

		}
		// The command must be non-empty. With an empty command buf is just "[" and substring(0,
		// -1) throws. Every caller sends at least one character.
		trace(TRACE_PREFIX,
				"Command hex: " + buf.substring(0, buf.length() - 2) + "]");
		trace(TRACE_PREFIX,
				"Command dec: " + Arrays.toString(command.getBytes()));
		trace(TRACE_PREFIX,
					"Command : " + ScaleMessageFormatter.format(command.getBytes()));
		
		// set waitForData TRUE
		try {
			// waitForData is raised before the write, not after it. A data-available event that
			// fires while writeContent is still returning then clears it for good. Raising it
			// afterwards could overwrite that event and leave readResponse spinning until its
			// timeout.
			setWaitForData(true);
			if (this.communicationInstance.writeContent(command.getBytes()) != 0) {
				trace(TRACE_PREFIX, "Send with error");
				return SCALE_XMIT;
			}
		} catch (IOException ioEx) {
			trace(TRACE_PREFIX, "Send with error (" + ioEx + ")");
			return SCALE_XMIT;

		}

		trace(TRACE_PREFIX, "Send with success");
		return 0;
	}

	/**
	 * This method read the communication data in case there's some unexpected data in the buffers.
	 */
	private void consumeUnwantedData() {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->consumeUnwantedData]";
		byte[] tempBuff = null;
		// Reads only when an event has flagged data since the last read, so leftover bytes from an
		// earlier reply are not taken as the answer to the next command. Only IOException is
		// caught here.
		if (getIsDataAvailable() && this.communicationInstance != null) {
			try {
				tempBuff = this.communicationInstance.readContent();
				debug(TRACE_PREFIX,
						"Data : " + Arrays.toString(tempBuff));
			} catch (IOException ioEx) {
				trace(TRACE_PREFIX,
						"IOException occured: " + ioEx.getMessage());
			}
			trace(TRACE_PREFIX, "Consumed unwanted data from port");
			// The flag is cleared even when the read failed.
			setIsDataAvailable(false);
		}

	}

	/**
	 * Getter of the Control flag waitForData used during the method readResponse in order to wait the scale response.
	 * @return Control flag waitForData.
	 */
	private synchronized boolean getWaitForData() {
		// The flag accessors are synchronized on this object, like the fire*Event methods, so the
		// waiting thread sees changes made by the event thread.
		return waitForData;
	}

	/**
	 * Setter of the Control flag waitForData used during the method readResponse in order to wait the scale response.
	 * @param flag On/Off.
	 */
	private synchronized void setWaitForData(boolean flag) {
		waitForData = flag;
	}

	/**
	 * Setter of the Control flag isDataAvailable used during the method readResponse in order to determine if the scale response is available.
	 * @param flag On/Off.
	 */
	private synchronized  void setIsDataAvailable(boolean flag) {
		isDataAvailable = flag;
	}

	/**
	 * Getter of the Control flag isDataAvailable used during the method readResponse in order to determine if the scale response is available.
	 * @return Control flag isDataAvailable.
	 */
	private synchronized boolean getIsDataAvailable() {
		return isDataAvailable;
	}
	
	/**
	 * extracts the weight DATA string from the raw receiveBuffer and converts it into a long number.
	 *  
	 * @param inputWeightResponseArray - the data part of the document to be extracted
	 * @return long - relevant information extracted from DATA string. returns -1 if error.
	 */
	private long extractWeightValue(byte[] inputWeightResponseArray)
	{
		long returnValue = -1;
		boolean bDecimalPointPresent = false;
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->extractWeightValue]";
		
		/* breaks on wrong input array */
		if (inputWeightResponseArray == null)
			return -1;
		
		trace(TRACE_PREFIX, "Input Weight string = " + new String(inputWeightResponseArray));
		
		/* evaluate utility lenght */
		int arrayUtilLenght = inputWeightResponseArray.length - 2; /* removing STX and CR */
		
		// A reply of two bytes or fewer has nothing between STX and CR and yields -1.
		if (arrayUtilLenght > 0)
		{
			// Index arrayUtilLenght is the byte just before CR, so a trailing 'N' is left out of
			// the digits. The decimal point is only looked for when more than four bytes lie
			// between STX and CR.
			int targetFinalLenght = arrayUtilLenght;
			/* treats trailing 'N' case */
			if (inputWeightResponseArray[arrayUtilLenght] == 0x4e)
				targetFinalLenght--;
			/* evaluates presence of decimal places */
			if (arrayUtilLenght > 4) {
				if (inputWeightResponseArray[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE)
				{
					targetFinalLenght--;
					bDecimalPointPresent = true;
				}
				else if (inputWeightResponseArray[4] == MettlerScale8217Const.DECIMAL_POINT_VALUE) 
				{
					// ounces keep one decimal: the point and the byte before CR (N or not) are left out
					targetFinalLenght = arrayUtilLenght - 2;
					bDecimalPointPresent = true;
				}
			}
			
			if (targetFinalLenght > 0) {
				/* temporary array */
				byte[] localArray = new byte[targetFinalLenght];
				try {
					if (bDecimalPointPresent) {
						if (inputWeightResponseArray[3] == MettlerScale8217Const.DECIMAL_POINT_VALUE)
						{
							// Example: STX '0' '1' '.' '2' '3' CR gives a useful length of 5 and a
							// target of 4. It copies "01" and then "23", and parses "0123" as 123.
							// The point is removed, so the value counts in steps of the last shown
							// decimal place.
							System.arraycopy(inputWeightResponseArray, 1, localArray, 0, 2);
							System.arraycopy(inputWeightResponseArray, 4, localArray, 2, targetFinalLenght - 2);
						} else if (inputWeightResponseArray[4] == MettlerScale8217Const.DECIMAL_POINT_VALUE)
						{
							System.arraycopy(inputWeightResponseArray, 1, localArray, 0, 3);
							System.arraycopy(inputWeightResponseArray, 5, localArray, 3, targetFinalLenght - 3);
						}
					} else if (bDecimalPointPresent == false) {
						// Example: STX "0123" CR gives a useful length of 4, so no point is looked
						// for and the result is 123.
						System.arraycopy(inputWeightResponseArray, 1, localArray, 0, targetFinalLenght);
					}

					trace(TRACE_PREFIX, "Input Weight string = " + new String(inputWeightResponseArray));					
					// parseLong fails on any non-digit byte and the catch turns that into -1. A
					// leading minus sign parses to a negative value, which callers reject just
					// like -1.
					returnValue = Long.parseLong(new String(localArray));

				} catch (Exception e) {
					trace(TRACE_PREFIX, "Exception occured:" + e.getMessage());
					returnValue = -1;
				}

			}

		}
		return returnValue;
		
	}

	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent event) {
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->fireBasePipeEvent]";
		//did we receive a Data Available Event ?
		if (event.getEventType() == BasePipeEvent.DATA_AVAILABLE) {
			// Same handling as fireBaseSerialEvent, for events from the pipe transport.
			long timestamp = System.currentTimeMillis();
			trace(TRACE_PREFIX,
					"New data is available at timestamp = "
							+ timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
			
			setWaitForData(false);
			setIsDataAvailable(true);
		}
	}

	
}
