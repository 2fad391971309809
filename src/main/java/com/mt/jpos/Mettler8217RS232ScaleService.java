/*
 * Implements a JavaPOS scale service for a scale that speaks the 8217 protocol, either over a
 * serial port or through a pair of pipe files, by turning JavaPOS calls into requests on a
 * MettlerScale8217Protocol layer. open reads the JposEntry configuration into properties and a
 * MettlerScaleParams object. claim opens the protocol connection and starts an AsyncReaderThread,
 * setDeviceEnabled forwards the enable flag, and readWeight then either blocks in doRead or hands
 * its timeout to the reader thread. The reader thread reports through postDataEvent and
 * postErrorEvent into eventsQueue, and sendEvent delivers one queued event per call through the
 * EventCallbacks given to open. iState, iDataCount, blnAsyncRetry and lastTimeout are shared
 * between caller threads and the reader thread, so the calls must run in the order open, claim,
 * enable, read.
 */
package com.mt.jpos;

import com.mt.jpos.utils.Semaphore;
import com.mt.jpos.utils.Tracer;
import com.mt.jpos.utils.WeightConvert;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService18;

/**
 * Most property getters throw JPOS_E_CLOSED while iState is JPOS_S_CLOSED. getState and
 * getDeviceServiceVersion answer in every state, and setDataEventEnabled stores its flag without a
 * closed check.
 */
public class Mettler8217RS232ScaleService implements ScaleService18,
		JposConst, ScaleConst, MettlerScaleConst {
	/**
	 * JavaPOS encodes versions as major * 1000000 + minor * 1000 + build, so 1008030 reads as
	 * 1.8.30.
	 */
	private final int VERSION_NUMBER = 1 * 1000000 + 8 * 1000 + 30;
	private boolean blnAutoDisable;
	private String strCheckHealth;
	private boolean blnClaimed;
	private int iCapPowerReporting;
	/**
	 * Counts queued data events only. postDataEvent raises it, sendEvent lowers it after
	 * delivering a data event, and clearInput resets it to the size of the emptied queue, which is
	 * 0. The reader thread reads it to choose the locus of its error events.
	 */
	private int iDataCount;
	private boolean blnDataEventEnabled;
	private boolean blnDeviceEnabled;
	private int iDeviceServiceVersion;
	private String strDeviceServiceDescr;
	private final String strDefaultDeviceServiceDescr = 
		"Mettler-Toledo RS232 Scale 8217 Protocol - Scale Service, version {?}, (c) 2008 Mettler-Toledo";
	private boolean blnFreezeEvents;
	private String strPhysicalDeviceDescription;
	private String strPhysicalDeviceName;
	private final String strDefaultPhysicalDescription = 
		"Mettler-Toledo RS232 Scale 8217 Protocol";
	private String strCommunicationType;
	private int iPowerState;
	private int iPowerNotify;
	/**
	 * Written directly by open and close and through setState elsewhere. The reader thread moves
	 * it to JPOS_S_ERROR on every failed read, and clearInput, release and the retry path in
	 * sendEvent bring it back to JPOS_S_IDLE.
	 */
	private int iState;
	private boolean blnCapStatisticReporting;
	private boolean blnCapUpdateStatistics;
	private boolean blnAsyncMode; 
	private boolean blnCapDisplay;
	private final boolean blnCapDisplayText = false;
	private final boolean blnCapPriceCalculating = false;
	private boolean blnCapTareWeight; 
	private boolean blnCapZeroScale;
	private final int iMaxDisplayTextChars = 0;
	/**
	 * Upper bound that setTareWeight checks against, in the same scaled unit as reported weights.
	 * open sets it from maximumWeight or from DEFAULT_MAX_WEIGHT.
	 */
	private int iMaximumWeight;
	private long lSalesPrice; 
	private int iTareWeight; 
	private long lUnitPrice; 
	/**
	 * Starts as kilogram or pound from the metricUnit setting. Each successful synchronous read
	 * overwrites it with the unit the scale reported, and getConvertedWeight scales raw values
	 * toward whatever it holds at that moment.
	 */
	private int iWeightUnit; 
	/**
	 * True only between a successful open and close. open rejects a second call while it is set,
	 * and directIO and clearInput test it in addition to iState.
	 */
	private boolean blnIsOpen;
	private boolean blnIsMetric;
	/**
	 * Built afresh by each open and passed to protocolLayer.open in claim, so claim depends on an
	 * earlier open for its port or pipe settings.
	 */
	private MettlerScaleParams commParams = null;
	private boolean blnIsTracing;
	private String strTracingOutput;
	
	/**
	 * Holds MettlerScaleInternalEvent objects in delivery order. The reader thread and caller
	 * threads both change it, so every add and remove locks on the queue itself.
	 */
	private Vector eventsQueue = null;
	/**
	 * Stored by open. sendEvent and the reader thread take the event source from it and fire
	 * events through it, so neither may run before open.
	 */
	EventCallbacks eventCallbacks = null;
	
	/**
	 * Created by the first open and kept across close and reopen. release and finalize call its
	 * close method but never drop the reference.
	 */
	private MettlerScale8217Protocol protocolLayer = null;
	/**
	 * Exists only while claimed: claim builds it whenever it sets blnClaimed, and release kills it
	 * and sets it to null.
	 */
	private AsyncReaderThread asyncReader = null;
	
	/* Trace tool */
	private Tracer tracer = null;
	
	/**
	 * Set by sendEvent when an input error event is answered with JPOS_ER_RETRY. readWeight, the
	 * clear-tare command, clearInput, release, setAsyncMode(false) and each new asynchronous
	 * doRead set it back to false.
	 */
	private boolean blnAsyncRetry; 
	/**
	 * Timeout of the most recent asynchronous read, reused when sendEvent restarts a read after
	 * JPOS_ER_RETRY.
	 */
	private int lastTimeout = 0;
	
	/**
	 * Used as grams when metricUnit is true; otherwise open converts it to pounds and scales the
	 * result by 1000.
	 */
	private final int DEFAULT_MAX_WEIGHT = 6000; // 6 kg
	
	// constructor; set default values for properties
	public Mettler8217RS232ScaleService() {
		// These values hold only until open, which sets most of them again. The tare and zero
		// capability flags stay false until then, so zeroScale on a service that was never opened
		// reports programmatic zeroing as unsupported.
		blnAutoDisable = false;
		strCheckHealth = "";
		blnClaimed = false;
		iCapPowerReporting = JPOS_PR_NONE;
		iDataCount = 0;
		
		blnDataEventEnabled = false;
		blnDeviceEnabled = false;
		iDeviceServiceVersion = VERSION_NUMBER;
		strDeviceServiceDescr = "";
		blnFreezeEvents = false;
		strPhysicalDeviceDescription = "";
		strPhysicalDeviceName = "";
		iPowerNotify = JPOS_PN_DISABLED;
		iPowerState = JPOS_PS_UNKNOWN;
		iState = JPOS_S_CLOSED;
		blnAsyncMode = false;
		
		//display properties
		blnCapDisplay = false;
		blnCapTareWeight = false;
		blnCapZeroScale = false; 
		iMaximumWeight = 0; 
		lSalesPrice = 0; 
		iTareWeight = 0; 
		lUnitPrice = 0; 
		iWeightUnit = 0; 
		blnCapStatisticReporting = false; 
		blnCapUpdateStatistics = false;
		strCommunicationType = "";
		
		blnIsOpen = false;
		blnIsMetric = false;
		eventsQueue = new Vector();
		
		// Tracing properties
		blnIsTracing = false;
		strTracingOutput = "";
		tracer = null;
		
		blnAsyncRetry = false;
	}
	
	// start implementing simple Common properties & methods definition 
	public void checkHealth(int pLevel) throws JposException {
		// Only sets the text that getCheckHealthText returns; no request goes to the scale. A
		// level outside the three constants leaves the previous text in place, and there is no
		// closed check.
		switch (pLevel){
			case JPOS_CH_INTERNAL:
				strCheckHealth = "Internal Health Check: Successful";
				break;
			case JPOS_CH_EXTERNAL:
				strCheckHealth = "External Health Check: Not Supported";
				break;
			case JPOS_CH_INTERACTIVE:
				strCheckHealth = "Interactive Health Check: Not Supported";
				break;
		}
	}
	
	public void claim(int pTimeout) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->claim]";
		int returnCode = 0; 
		
		// Claiming needs an earlier open, because only open moves iState away from JPOS_S_CLOSED.
		if (iState == JPOS_S_CLOSED){
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	
		// -1 means wait without limit and is passed unchanged to protocolLayer.open. Any other
		// negative value is rejected before the port is touched.
		if (pTimeout < 0 && pTimeout != -1){
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		} // endif
		
		if (blnClaimed) {
			// already claimed; force return success
			return;
		} // end if
		
		//creates new instance of Mettler Scale Protocol Layer 
		if (protocolLayer == null)
		{
			protocolLayer = new MettlerScale8217ProtocolImp (strCommunicationType);
			writeTrace(prefix, "Created new instance of MettlerScale8217Protocol");
		} // end if
		
		// set Tracer instance to Protocol Layer
		if (blnIsTracing && tracer != null){
			// Hands the Tracer to the layer again, so protocol traces go to the same output as
			// this service's traces.
			protocolLayer.setTracerInstance(tracer);
		}
		
		// Communication Type is Serial (RS-232)
		returnCode = protocolLayer.open(
				Thread.currentThread().getName(), 
				pTimeout, 
				this.commParams);
		
		writeTrace(prefix, "Executed open on instance implementing 8217 protocol. " +
				"Return code (0 meaning Succes) = " + returnCode);
		
		// Return code 0 and -1 (the port is already open) both claim the device and create a reader
		// thread.
		switch (returnCode){
			case 0:
				blnClaimed = true;
				// The reader thread starts in its constructor and then waits for startRead, so a
				// reader exists for the whole claimed period and directIO and readWeight can query
				// it without a null check.
				asyncReader = new AsyncReaderThread();
				writeTrace(prefix, "Created and Started thread for asynchronous reading from scale device.");
				break;
			case ERR_CONN_ALREADY_OPEN: // device already open
				blnClaimed = true;
				asyncReader = new AsyncReaderThread();
				break;
			case ERR_INVALID_PARAMETER: // configuration error
				blnClaimed = false;
				throw new JposException(JPOS_E_ILLEGAL, "Invalid configuration or parameter value");
			case ERR_INVALID_PORT: // invalid port name
				blnClaimed = false;
				throw new JposException(JPOS_E_ILLEGAL, "Invalid communication port: "+ this.commParams.strCOMPort);
			// A port held by another application is reported as JPOS_E_TIMEOUT, the JavaPOS code
			// for a claim that could not be obtained.
			case ERR_PORT_IN_USE: // device already taken or busy
				blnClaimed = false;
				throw new JposException(JPOS_E_TIMEOUT, "Device claimed by another application");
			// Any other result, including codes this switch does not know, leaves the service
			// unclaimed and fails with JPOS_E_FAILURE.
			default:
				blnClaimed = false;
				throw new JposException(JPOS_E_FAILURE, "Could not establish a connection to the service");
		} // end switch
	}
	
	public void clearInput() throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->clearInput]";
		
		// stopRead does not interrupt a read already inside protocolLayer.readWeight. It clears
		// the read request and wakes the reader so that no further read starts.
		if (asyncReader != null && asyncReader.isRunning()){
			asyncReader.stopRead();
			writeTrace(prefix, "Stop asynchrounous reading");
		}
		synchronized (eventsQueue){
			eventsQueue.clear();
			// Set from the queue after it has been emptied, so the count becomes 0 in the same
			// locked step.
			iDataCount = eventsQueue.size();
		}
		writeTrace(prefix, "Cleared events queue");
		// The reset is skipped once close has cleared blnIsOpen, so a call on a closed service
		// leaves it in JPOS_S_CLOSED.
		if (blnIsOpen){
			// reset device state
			setState(JPOS_S_IDLE);
			blnAsyncRetry = false;
		}
	}
	
	public void close() throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->close]";
		
		// getClaimed throws JPOS_E_CLOSED when the service is already closed, so a second close
		// fails instead of doing nothing.
		if (getClaimed())
		{
			if (getDeviceEnabled()){
				writeTrace(prefix, "Disable device");
				setDeviceEnabled(false);
			}
			writeTrace(prefix, "Release device and the connection to serial port");
			// release also empties the queue and sets the state to idle. The two assignments below
			// then mark the service closed whether or not it was claimed.
			release();
		} // end if getclaimed
		iState = JPOS_S_CLOSED;
		blnIsOpen = false;
	}
	
	public void directIO(int pCommand, int[] pData, Object pAuxData)
	throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->directIO]";
		
		// The checks run in this order, so a closed service reports JPOS_E_CLOSED before a missing
		// claim, and a missing claim before an error state.
		if (!blnIsOpen || iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
		
		if (!this.blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} // end if
		
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		} // end if
		
		// asyncReader cannot be null here, because claim creates it whenever it sets blnClaimed. A
		// command is refused while an asynchronous read is in progress, so the two never share the
		// port.
		if (this.asyncReader.isRunning()){
			throw new JposException (JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		
		// Each command returns normally only on result 0, or ALL_TESTS_OK for the confidence test.
		// Every other result becomes a JposException, so callers detect failure by catching.
		switch (pCommand) {
			case MettlerScaleDirectIOCommands.PROTOCOL8217_CLEAR_TARE: // clear tare
				writeTrace(prefix, "Command to CLEAR TARE ");
				this.blnAsyncRetry = false;
				if (protocolLayer != null) {
					int resultCode = protocolLayer.clearTare();
					switch (resultCode) {
					case 0:
						return;
					case SCALE_DISABLE:
						throw new JposException(JPOS_E_DISABLED, "Device is disabled");
					case SCALE_XMIT: //communication problem
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					case SCALE_NODATA: //no response from scale
						throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
					case SCALE_PROTOCOL_ERROR:
						throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
					default:
						throw new JposException(JPOS_E_FAILURE, "Generic error");
					} // end switch
				} else {
					throw new JposException(JPOS_E_FAILURE,
							"Unable to perform action on device");
				} // end if
			// Unlike clear tare, this command can report a moving scale; the result code then
			// travels as the extended error code.
			case MettlerScaleDirectIOCommands.PROTOCOL8217_SET_AUTOMATIC_TARE: // set automatic tare
				writeTrace(prefix, "Command to SET AUTOMATIC TARE");
				if (protocolLayer != null) {
					int resultCode = protocolLayer.setAutomaticTare();
					switch (resultCode) {
					case 0:
						return;
					case SCALE_DISABLE:
						throw new JposException(JPOS_E_DISABLED, "Device is disabled");
					case SCALE_XMIT: //communication problem
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					case SCALE_NODATA: //no response from scale
						throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
					case SCALE_IN_MOTION:
						throw new JposException(JPOS_E_FAILURE, resultCode, "Scale is still in motion  ");
					case SCALE_PROTOCOL_ERROR:
						throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
					default:
						throw new JposException(JPOS_E_FAILURE, "Generic error");
					} // end switch
				} else {
					throw new JposException(JPOS_E_FAILURE,
							"Unable to perform action on device");
				} // end if
			case MettlerScaleDirectIOCommands.PROTOCOL8217_CONFIDENCE_TEST: // perform confidence test
				writeTrace(prefix, "Command to perform Confidence Test");
				if (protocolLayer != null) {
					// The test result is fetched only when the start request returned 0. Otherwise
					// the start code itself is mapped below, so a failed start reports the same
					// errors as a failed test.
					int resultCode = protocolLayer.startConfidenceTest();
					if (resultCode == 0){
						resultCode = protocolLayer.getConfidenceTestResult();
					}
					switch (resultCode) {
					case MettlerScale8217Const.ALL_TESTS_OK:
						// pData must have at least one element; it is written only on success.
						pData[0] = MettlerScale8217Const.ALL_TESTS_OK;
						return;
					case SCALE_ERROR:
						throw new JposException(JPOS_E_FAILURE, "Scale Confidence Test failed");
					case SCALE_DISABLE:
						throw new JposException(JPOS_E_DISABLED, "Device is disabled");
					case SCALE_XMIT: //communication problem
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					case SCALE_NODATA: //no response from scale
						throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
					case SCALE_PROTOCOL_ERROR:
						throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
					default:
						throw new JposException(JPOS_E_FAILURE, "Generic error");
					} // end switch
				} else {
					throw new JposException(JPOS_E_FAILURE,
							"Unable to perform action on device");
				} // end if
			// Unknown command numbers fail with JPOS_E_ILLEGAL after the state checks and before
			// any request reaches the scale.
			default:
				throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
		} // end switch
	}
	
	// method for displaying text on extra display connected to the scale device
	public void displayText(String text) throws JposException {
		// Fails with JPOS_E_ILLEGAL for any text and in any state; getCapDisplayText and
		// getMaxDisplayTextChars report false and 0.
		throw new JposException(JPOS_E_ILLEGAL,
				"Extra Text display not supported");
	}
	
	// method for retrieving current value for the input/output mode property 
	public boolean getAsyncMode() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnAsyncMode;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end getAsyncMode
	
	// method for retrieving current value for the auto disable property
	public boolean getAutoDisable() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnAutoDisable;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end getAutoDisable
	
	public boolean getCapDisplay() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapDisplay;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getCapDisplayText() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapDisplayText;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getCapPowerReporting() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iCapPowerReporting;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getCapPriceCalculating() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapPriceCalculating;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getCapTareWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapTareWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getCapZeroScale() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapZeroScale;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public String getCheckHealthText() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strCheckHealth;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end getCheckHealthText
	
	public boolean getClaimed() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnClaimed;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end getClaimed
	
	public int getDataCount() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iDataCount;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getDataEventEnabled() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnDataEventEnabled;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getDeviceEnabled() throws JposException {
		// Unlike the other getters this one also requires a claim, and the closed check wins when
		// both fail. postDataEvent and postErrorEvent rely on this exception to drop events for a
		// closed or unclaimed service.
		if (iState != JPOS_S_CLOSED && blnClaimed) {
			return blnDeviceEnabled;
		} else {
			if (iState == JPOS_S_CLOSED) {
				throw new JposException(JPOS_E_CLOSED, "Device is closed");
			} else {
				throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			} // end if
		} // end if
	}
	
	public String getDeviceServiceDescription() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strDeviceServiceDescr;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getDeviceServiceVersion() throws JposException {
		// Answers even while closed, so the version can be read before open.
		return iDeviceServiceVersion;
	}
	
	public boolean getFreezeEvents() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnFreezeEvents;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getMaxDisplayTextChars() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iMaxDisplayTextChars;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getMaximumWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iMaximumWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public String getPhysicalDeviceDescription() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strPhysicalDeviceDescription;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public String getPhysicalDeviceName() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strPhysicalDeviceName;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getPowerNotify() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iPowerNotify;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getPowerState() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iPowerState;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public long getSalesPrice() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return lSalesPrice;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getState() throws JposException {
		// Answers in every state, including JPOS_S_CLOSED, which the other getters refuse to
		// report.
		return iState;
	} // end getState
	
	public int getTareWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iTareWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public long getUnitPrice() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return lUnitPrice;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public int getWeightUnit() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iWeightUnit;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public void open(String logicalName, EventCallbacks pEventCallbacks)
			throws JposException {
		String prefix = "[Mettler8217RS232ScaleService->open]";
		
		// A second open without close is rejected before any configuration is read, so the current
		// properties stay untouched.
		if (blnIsOpen) {
			writeTrace (prefix, "Detected that Device Service is already apen");
			throw new JposException(JPOS_E_ILLEGAL, "Scale Device already open");
		} // end if
		
		// read configuration
		JposEntryRegistry entryRegistry = JposServiceLoader.getManager()
				.getEntryRegistry();
		
		// The registry comes from the JavaPOS service loader's manager; without it there is
		// nothing to configure from.
		if (entryRegistry == null) {
			writeTrace(prefix, "Not found configuration registry");
			throw new JposException(JPOS_E_NOSERVICE,
					"Configuration information not found");
		} // end if
		
		JposEntry jposEntry = entryRegistry.getJposEntry(logicalName);
		
		// From here on a failed open leaves the service marked closed, because blnIsOpen and
		// iState only receive their open values at the very end.
		blnIsOpen = false;
		setState(JPOS_S_CLOSED);
		
		if (jposEntry == null) {
			throw new JposException(JPOS_E_NOEXIST,
					"Device configuration not found");
		} // end if
		
		// Detect and set the device service description
		if (jposEntry.hasPropertyWithName("productDescription")) {
			Object objValue = jposEntry.getPropertyValue("productDescription");
	 		if (objValue != null) {
				strDeviceServiceDescr = (String) objValue;
			} else {
				// The {?} marker is replaced by the encoded number itself, so the text shows
				// 1008030 rather than 1.8.30.
				strDeviceServiceDescr = strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(VERSION_NUMBER));
			} // end 
		} else {
			strDeviceServiceDescr = strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(VERSION_NUMBER));
		} // end if 
		
		// detect and set flag blnTracing (whether tracing is enabled or not)
		if (jposEntry.hasPropertyWithName("tracing")) {
			// Tracing needs both tracing=true and a tracingOutputFile entry. If either is missing,
			// the block below leaves blnIsTracing false.
			Object objValue = jposEntry.getPropertyValue("tracing");
	 		if (objValue != null && ((String)objValue).equalsIgnoreCase("true")) {
				blnIsTracing = true;
			} // end if
		} // end if
		
		// detect output tracing file
		if (jposEntry.hasPropertyWithName("tracingOutputFile") && blnIsTracing) {
			Object objValue = jposEntry.getPropertyValue("tracingOutputFile");
	 		if (objValue != null) {
				strTracingOutput = ((String)objValue).trim();
				try{
					// A Tracer that cannot be created turns tracing off instead of making open
					// fail.
					tracer = new Tracer(strTracingOutput);
				} catch (Exception genEx){
					tracer = null;
					blnIsTracing = false;
				} // end try
			} else {
				blnIsTracing = false;
			} // end if
		} else {
			blnIsTracing = false;
		} // end if
		
		// tracingLevel is matched case-sensitively against DEBUG and INFO. Any other text, such as
		// debug, keeps the Tracer's own level and is only written to the trace.
		if (tracer != null){
			if (jposEntry.hasPropertyWithName("tracingLevel")) {
				Object objValue = jposEntry.getPropertyValue("tracingLevel");
				if (objValue != null) {
					String strTracingLevel = (String)objValue;
					if (strTracingLevel.equals("DEBUG")){
						tracer.setTraceLevel (Tracer.LEVEL_DEBUG);
					} else if (strTracingLevel.equals("INFO")){
						tracer.setTraceLevel (Tracer.LEVEL_INFO);
					}else {
						writeTrace(prefix, "Invalid tracing level :" + 
								strTracingLevel + 
								"; Accepted values INFO/DEBUG");
					} // end
				} // end if
			} // end if
		} // end if
		
		// detect and set the physical device name (i.e. scale 8217)
		if (jposEntry.hasPropertyWithName("physicalDeviceName")) {
			// When the key is absent the name keeps its earlier value, which is empty on a first
			// open. A key with a null value gets the default text.
			Object objValue = jposEntry.getPropertyValue("physicalDeviceName");
	 		if (objValue != null) {
				strPhysicalDeviceName = (String) objValue;
			} else {
				strPhysicalDeviceName = strDefaultPhysicalDescription;
			} // end 
		} // end if 
		
		// detect and set the physical device description (i.e. Scale 8217, SW reversion, SN, etc)
		if (jposEntry.hasPropertyWithName("physicalDeviceDescription")) {
			// Follows the same rule as the device name and falls back to the same default text.
			Object objValue = jposEntry.getPropertyValue("physicalDeviceDescription");
	 		if (objValue != null) {
				strPhysicalDeviceDescription = (String) objValue;
			} else {
				strPhysicalDeviceDescription = strDefaultPhysicalDescription;
			} // end 
		} // end if 
		
		// Default property values
		blnAutoDisable = false;
		strCheckHealth = "";
		blnClaimed = false;
		iCapPowerReporting = JPOS_PR_NONE;
		// Drops events left over from a previous session while keeping the same queue object,
		// which other code locks on.
		eventsQueue.clear();
		iDataCount = 0;
		
		blnDataEventEnabled = false;
		blnDeviceEnabled = false;
		iDeviceServiceVersion = VERSION_NUMBER;
		blnFreezeEvents = false;
		iPowerNotify = JPOS_PN_DISABLED;
		iPowerState = JPOS_PS_UNKNOWN;
		blnAsyncMode = false;
		
		//display properties
		blnCapDisplay = true;
		// Tare and zero capabilities are switched on for every opened service; setTareWeight and
		// zeroScale test these flags first.
		blnCapTareWeight = true;
		blnCapZeroScale = true; 
		lSalesPrice = 0; 
		iTareWeight = 0; 
		lUnitPrice = 0;  
		blnCapStatisticReporting = false; 
		blnCapUpdateStatistics = false;
		
		blnIsMetric = false;
		
		// detect whether the scale will report weight in metric or english unit
		if (jposEntry.hasPropertyWithName("metricUnit")) {
			Object objValue = jposEntry.getPropertyValue("metricUnit");
			if (objValue != null && ((String)objValue).equalsIgnoreCase("true")) {
				blnIsMetric = true;
			} // end if
		}
		
		// The configured unit becomes the starting WeightUnit; synchronous reads may later replace
		// it with the unit the scale reports.
		if (blnIsMetric){
			iWeightUnit = SCAL_WU_KILOGRAM;
		} else {
			iWeightUnit = SCAL_WU_POUND;
		}
		
		// detect and set the maximum weight that the scale can capture.
		if (jposEntry.hasPropertyWithName("maximumWeight")) {
			Object objValue = jposEntry.getPropertyValue("maximumWeight");
			if (objValue != null) {
				try{
					iMaximumWeight = Integer.parseInt((String)objValue);
				} catch (Exception ex){
					iMaximumWeight = 0;
				}
			}
		}
		
		if (iMaximumWeight == 0){
			if (blnIsMetric){
				iMaximumWeight = DEFAULT_MAX_WEIGHT;
			} else {
				// The converted pound value is multiplied by 1000 and truncated, so a conversion
				// result of 2.5 would give 2500.
				iMaximumWeight = (int)(WeightConvert.fromGramsToPounds(DEFAULT_MAX_WEIGHT) * 1000f);
			}
		}
		
		writeTrace(prefix, "Final maximumWeight value = " + iMaximumWeight);

		// Set default communication type and default scale params
		strCommunicationType = "COM";
		writeTrace (prefix, "Communication type is Serial - RS232");
		if (jposEntry.hasPropertyWithName("communicationType")) {
			strCommunicationType = ((String)jposEntry.getPropertyValue("communicationType")).trim();
			writeTrace(prefix, "Found in configuration: communication type = " + strCommunicationType);
		}

		// Defaults are filled in before the per-key overrides, so any key left out keeps its
		// constant from MettlerScale8217Const.
		commParams = new MettlerScaleParams();
		setDefaultScaleParams(commParams);
		
		// Verify communication type
		if (strCommunicationType.equals ("COM")){
			// Check COM port custom definitions (if any)
			if (jposEntry.hasPropertyWithName("port")){
				Object objValue = jposEntry.getPropertyValue("port");
				if (objValue != null){
					String localStringValue = ((String)objValue).trim(); // serial port name
					if (localStringValue.equals("")){
						throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
					} else {
						commParams.setComPort(localStringValue);
						writeTrace(prefix, "Found in configuration: " +
								"serial port = " + localStringValue);
					}
					// Each optional serial key overrides the default only when it parses as an
					// integer greater than 0. Text that does not parse, or a value of 0 or less,
					// is ignored without notice, so baudrate=abc keeps the default baud rate.
					if (jposEntry.hasPropertyWithName("baudrate")){
						objValue = jposEntry.getPropertyValue("baudrate");
						if (objValue != null){
							try{
								int localValue = Integer.parseInt((String)objValue);
								if (localValue > 0){
									commParams.setBaudrate(localValue);
								}
							}catch (Exception ex){;}
						}
					}
					if (jposEntry.hasPropertyWithName("databits")){
						objValue = jposEntry.getPropertyValue("databits");
						if (objValue != null){
							try{
								int localValue = Integer.parseInt((String)objValue);
								if (localValue > 0){
									commParams.setDataBits(localValue);
								}
							}catch (Exception ex){;}
						}
					}
					if (jposEntry.hasPropertyWithName("parity")){
						objValue = jposEntry.getPropertyValue("parity");
						if (objValue != null){
							try {
								int localValue = Integer.parseInt((String)objValue);
								if (localValue > 0){
									commParams.setParity(localValue);
								}
							}catch (Exception ex){;}
						}
					}
					if (jposEntry.hasPropertyWithName("stopbits")){
						objValue = jposEntry.getPropertyValue("stopbits");
						if (objValue != null){
							try {
								int localValue = Integer.parseInt((String)objValue);
								if (localValue > 0){
									commParams.setStopBits(localValue);
								}
							}catch (Exception ex){;}
						}
					}
					// Follows the same positive-integer rule and sets the refresh interval stored
					// in the parameters.
					if (jposEntry.hasPropertyWithName("refreshSerialConnection")){
						objValue = jposEntry.getPropertyValue("refreshSerialConnection");
						if (objValue != null){
							try {
								int localValue = Integer.parseInt((String)objValue);
								if (localValue > 0){
									commParams.setRefreshInterval(localValue);
								}
							}catch (Exception ex){;}
						}
					}
				}else {
					throw new JposException (JposConst.JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
				}
			}else {
				throw new JposException (JposConst.JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
			}
			
		} else if (strCommunicationType.equals ("PIPE")){
			// the scale's bytes are read from one file and the commands are written to the other
			Object objInput = jposEntry.getPropertyValue("pipeInputFile");
			Object objOutput = jposEntry.getPropertyValue("pipeOutputFile");
			// Both pipe files must be configured. The names are trimmed but not checked further
			// here; claim finds out whether they can be used.
			if (objInput == null || objOutput == null){
				throw new JposException (JposConst.JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
			}
			commParams.setPipeInputFile(((String)objInput).trim());
			commParams.setPipeOutputFile(((String)objOutput).trim());
		} else {
			// Any type other than COM or PIPE fails open, so the protocol layer below is only
			// built for these two.
			throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent. Unknown communication type.");
		}

		//creates new instance of Mettler Scale Protocol Layer 
		if (protocolLayer == null)
		{
			// A layer from an earlier open is reused, so it keeps the communication type it was
			// created with even if the configuration now names another.
			protocolLayer = new MettlerScale8217ProtocolImp (strCommunicationType);
			writeTrace(prefix, "Created new instance of MettlerScale8217Protocol");
		} // end if
		
		// set Tracer instance to Protocol Layer
		if (blnIsTracing && tracer != null){
			protocolLayer.setTracerInstance(tracer);
		}

		// The callbacks are stored last, together with the idle state and blnIsOpen, once every
		// configuration check has passed.
		eventCallbacks = pEventCallbacks;
		iState = JPOS_S_IDLE;
		blnIsOpen = true;
	}
	
	public void readWeight(int[] pWeight, int pTimeout) throws JposException {
		// The checks run in this order, so closed is reported before unclaimed, unclaimed before
		// disabled, and disabled before the error state.
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
		if (!blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} // end if
		if (!blnDeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device is disabled");
		} // end if
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		} // end if
		
		// pWeight needs at least one element; only pWeight[0] is written.
		if (pWeight == null){
			throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
		}
		
		// -1 waits without limit; smaller values are rejected.
		if (pTimeout < -1) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		} // end if
		
		// Only one asynchronous read may be outstanding. A second request fails until the reader
		// finishes its pass or clearInput stops it.
		if (this.asyncReader.isRunning()){
			throw new JposException (JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		blnAsyncRetry = false;
		// In asynchronous mode doRead returns 0 at once, so pWeight[0] is 0 and the weight arrives
		// later in a DataEvent.
		pWeight[0] = doRead(pTimeout);
	}
	
	public void release() throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->release]";

		// Releasing an unclaimed device is an error, not a no-op; close avoids it by checking
		// getClaimed first.
		if (!blnClaimed) {
			// device was not claimed
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
		} // end if
		
		//stop eventual asynchronous reading
		if (asyncReader != null) {
			writeTrace(prefix, "Stop eventual asynchronous reading and stop the thread-reader too");
			
			// stopRead runs before kill so that blnMustRead is already false when the reader
			// wakes. This keeps the wake-up caused by kill from starting another read.
			asyncReader.stopRead();
			try{
				// The reader's loop ends once kill has set its flag and the thread wakes. Any
				// exception here is swallowed so that release still closes the port.
				asyncReader.interrupt();
				asyncReader.kill();
				asyncReader = null;
				writeTrace(prefix, "Asynchronous reader set to NULL");
			}catch (Exception ex){;}
		}
		
		writeTrace(prefix, "Command for releasing Device");
		
		blnClaimed = false;
		if (blnDeviceEnabled){
			blnDeviceEnabled = false;
		}
		
		// Close communication with COM port
		if (protocolLayer != null){
			writeTrace(prefix, "Close communication connecton to the serial port");
			// The layer is closed but kept, so a later claim reopens the same layer instance.
			protocolLayer.close();
		}
		
		writeTrace(prefix, "Clear events queue");
		// clearInput finds asyncReader already null, empties the queue and, while the service is
		// open, returns the state to idle.
		clearInput();
		blnAsyncRetry = false;
		
		setState(JPOS_S_IDLE);
	}
	
	// method for setting current value of the asynchronous mode property 
	public void setAsyncMode(boolean pMode) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setAsyncMode]";
		
		if (iState != JPOS_S_CLOSED) {
			blnAsyncMode = pMode;
			writeTrace(prefix, "Set AsyncMode to: " + pMode);
			
			// Leaving asynchronous mode drops a pending retry flag. A read already handed to the
			// reader is not stopped.
			if (!blnAsyncMode){
				blnAsyncRetry = false;
			}
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end setAsyncMode
	
	// method for setting current value for the auto disable property
	public void setAutoDisable(boolean flag) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setAutoDisable]";
		
		if (iState != JPOS_S_CLOSED) {
			blnAutoDisable = flag;
			writeTrace(prefix, "Set AutoDisable to: " + flag);
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	} // end setAutoDisable
	
	public void setDataEventEnabled(boolean flag) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setDataEventEnabled]";
		
		// No closed check. Enabling triggers delivery of at most one queued event, because
		// sendEvent removes only the head of the queue.
		blnDataEventEnabled = flag;
		writeTrace(prefix, "Set DataEventEnabled to: " + flag);
		
		if (blnDataEventEnabled){
			if (!getFreezeEvents() && eventsQueue.size() > 0){
				writeTrace(prefix, "Try to send events");
				sendEvent();
			}
		}
	}
	
	public void setDeviceEnabled(boolean flag) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setDeviceEnabled]";
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} 
		
		if (!blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} 
		
		// The local flag changes before the protocol layer is told. Disabling does not stop a
		// running asynchronous read or empty the queue, but postDataEvent and postErrorEvent drop
		// new events while it is off.
		blnDeviceEnabled = flag;
		
		if (protocolLayer != null){
			protocolLayer.setDeviceEnabled(flag);
			writeTrace(prefix, "Forwarded the command to setDeviceEnable to: " + flag);
		}
	}
	
	// method for freezing events
	public void setFreezeEvents(boolean flag) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setFreezeEvents]";

		blnFreezeEvents = flag;
		// Unfreezing with data events enabled delivers the head of the queue right away. Freezing
		// only sets the flag, while postDataEvent and postErrorEvent keep queuing.
		if (!blnFreezeEvents && 
			getDataEventEnabled() && 
			(eventsQueue.size() > 0)) 
		{
			writeTrace(prefix, "Try to send events");
			sendEvent(); // send queue'd events
		} // end if
	} // end setFreezeEvents
	
	public void setPowerNotify(int param) throws JposException {
		// The checks run in this order, so a closed service reports JPOS_E_CLOSED before an
		// enabled device or a missing capability.
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
		if (blnDeviceEnabled) {
			throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
		} // end if
		if (iCapPowerReporting == JPOS_PR_NONE) {
			throw new JposException(JPOS_E_ILLEGAL,
					"Power Notification not supported");
		} // end if
		iPowerNotify = JPOS_PN_DISABLED;
	} // end setPowerNotify
	
	// method for setting current value for the Tare weight property. Is valid only if capTareWeight is true;
	// if pTareWeight is negative or larger than maximumWeight, 
	// an exception is thrown
	public void setTareWeight(int pTareWeight) throws JposException {
		final String prefix = "[Mettler8217RS232ScaleService->setTareWeight]";
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
		
		if (!blnCapTareWeight) {
			throw new JposException(JPOS_E_ILLEGAL,
					"Setting Tare value functionality not supported");
		} // end if
		
		// The range is inclusive and uses the unit of iMaximumWeight. With the metric default of
		// 6000, a tare of 6000 passes and 6001 is rejected before the scale is asked.
		if (pTareWeight < 0 || 
			pTareWeight > iMaximumWeight) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
		} // end if
		
		// The error state is checked after the argument checks, so a bad value is reported as
		// JPOS_E_ILLEGAL even in error state.
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		} // end if
		
		// forward command to scale via protocol
		if (protocolLayer != null){
			int result;
			writeTrace(prefix, "Forwarding command to setTareWeight to value = " + pTareWeight);
			result = protocolLayer.setPresetTare(pTareWeight);
			switch (result){
			case 0:
				// The property changes only after the scale has accepted the preset, so a failed
				// call leaves the old tare visible.
				iTareWeight = pTareWeight;
				return;
			case SCALE_DISABLE:
				throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			case SCALE_XMIT: //communication problem
				throw new JposException(JPOS_E_FAILURE, "Communication error");
			case SCALE_NODATA: //no response from scale
				throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
			case SCALE_IN_MOTION:
				throw new JposException(JPOS_E_FAILURE, result, "Scale is still in motion  ");
			case SCALE_PROTOCOL_ERROR:
				throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
			case SCALE_ILLEGAL_PARAM:
				throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
			default:
				throw new JposException(JPOS_E_FAILURE, "Generic error");
			}
		} else {
			throw new JposException(JPOS_E_FAILURE,
					"Unable to perform action on device");
		} // end if
	} // end setTare
	
	//method for setting current value for the unit price property
	public void setUnitPrice(long pUnitPrice) throws JposException {
		// Fails with JPOS_E_ILLEGAL for any price; getCapPriceCalculating reports false.
		throw new JposException(JPOS_E_ILLEGAL,
				"Price Calculating functionality not supported");
	}
	
	/* methods originally defined in Jpos Device Control Interface */
	public void deleteInstance() throws JposException {
	}
	
	public void zeroScale() throws JposException {
		// The capability is tested before the closed check. A service that was never opened
		// answers JPOS_E_ILLEGAL, while a closed one that was opened before answers JPOS_E_CLOSED,
		// because open leaves blnCapZeroScale true.
		if (!blnCapZeroScale){
			throw new JposException(JPOS_E_ILLEGAL, "Programmatic zeroing not supported");
		}
		
		final String prefix = "[Mettler8217RS232ScaleService->zeroScale]";
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
		
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		} // end if
		
		if (protocolLayer != null) {
			int result;
			writeTrace(prefix, "Forwarding command <zeroScale> to scale using 8217 protocol");
			
			result = protocolLayer.zeroScale();
			switch (result){
			case 0:
				return;
			case SCALE_DISABLE:
				throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			case SCALE_XMIT: //communication problem
				throw new JposException(JPOS_E_FAILURE, "Communication error");
			case SCALE_NODATA: //no response from scale
				throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
			case SCALE_IN_MOTION:
				throw new JposException(JPOS_E_FAILURE, result, "Scale is still in motion  ");
			case SCALE_PROTOCOL_ERROR:
				throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
			// These three scale conditions are passed as extended codes under JPOS_E_EXTENDED so
			// that a caller can tell them apart.
			case SCALE_NOT_CENTER_ZERO:
				throw new JposException(JPOS_E_EXTENDED, SCALE_NOT_CENTER_ZERO, "Scale not at center of zero");
			case SCALE_OUTSIDE_ZERO_RANGE:
				throw new JposException(JPOS_E_EXTENDED, SCALE_OUTSIDE_ZERO_RANGE, "Scale outside zero capture range");
			case SCALE_NET_WEIGHT_PRESENT:
				throw new JposException(JPOS_E_EXTENDED, SCALE_NET_WEIGHT_PRESENT, "Tare Weight is set on scale");
			default:
				throw new JposException(JPOS_E_FAILURE, "Generic error");
			} //end switch
		} else {
			throw new JposException(JPOS_E_FAILURE,
					"Unable to perform action on device");
		} // end if
		
	} // end zeroScale
	
	/* methods originally defined in Jpos Statistics Interface */
	public boolean getCapStatisticsReporting() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapStatisticReporting;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	public boolean getCapUpdateStatistics() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapUpdateStatistics;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} // end if
	}
	
	/**
	 * All three statistics operations fail with JPOS_E_ILLEGAL in every state, in line with the
	 * false statistics capability flags.
	 */
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL,
				"Reset Statistics operation not supported");
	}
	
	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL,
				"Retrieve Statistics operation not supported");
	}
	
	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL,
				"Update Statistics operation not supported");
	}
	
	// method called by garbage collector
	
	protected void finalize() throws Throwable {
		// Runs the same teardown as release without its state checks. If the garbage collector
		// finalizes a service that is still claimed, the reader thread is ended and the protocol
		// layer closed.
		if (asyncReader != null)
		{
			try {
				if (asyncReader.isAlive()){
					asyncReader.interrupt();
				}
				asyncReader.kill();
				asyncReader = null;
			} catch (Exception ex) {;}
		}
		if (protocolLayer != null){
			protocolLayer.close();
		}
		eventsQueue.clear();
		super.finalize();
	} // end finalize
	
	/** Helper methods */
	
	// Set a new state for the device
	private synchronized void setState(int pState) {
		// Relies on the JavaPOS state constants running from JPOS_S_CLOSED to JPOS_S_ERROR. Any
		// value outside that range is ignored without notice.
		if (pState < JPOS_S_CLOSED || pState > JPOS_S_ERROR) {
			return; // invalid state to set device
		} // end if
		iState = pState;
	} // end setState
	
	// Set default values for communication params; is called when no custom values are defined in the configuration file
	private void setDefaultScaleParams (MettlerScaleParams params){
		// A null argument is ignored. Flow control has no configuration key in open, so it always
		// stays at this default.
		if (params != null){
			params.setBaudrate(MettlerScale8217Const.DEFAULT_BAUDRATE);
			params.setDataBits(MettlerScale8217Const.DEFAULT_DATABITS);
			params.setParity(MettlerScale8217Const.DEFAULT_PARITY); // even parity
			params.setStopBits(MettlerScale8217Const.DEFAULT_STOPBITS); // one stop bit
			params.setFlowControlMode(MettlerScale8217Const.DEFAULT_FLOWCONTROL); // RTS/CTS in and out
		} // end if
	} // end setDefaultScaleParams

	
	/* Called by the asynchronous reader thread */
	public void postDataEvent (MettlerScaleDataAnswer pData){
		final String prefix = "[Mettler8217RS232ScaleService->postDataEvent]";
		
		// Called from the reader thread; a null answer is ignored.
		if (eventsQueue == null || pData == null){
			return;
		}
		
		try{
			// getDeviceEnabled throws when the service is closed or not claimed. The catch below
			// turns that into a traced drop, so no event is queued in those cases.
			if (getDeviceEnabled()){
				MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent (1, pData); // data event
				writeTrace(prefix, "Prepared internal event using information from MettlerScaleDataAnswer");
				// store in queue
				synchronized (eventsQueue){ 
					// The add and the count change happen under the queue lock, so sendEvent and
					// clearInput see them together.
					eventsQueue.add(internalEvent);
					iDataCount ++;
				}
				writeTrace(prefix, "Added internal event to the queue");
				
				// Delivery happens at once only when events are not frozen and data events are
				// enabled. Otherwise the event waits until setDataEventEnabled or setFreezeEvents
				// calls sendEvent.
				if (!getFreezeEvents() && getDataEventEnabled()){
					writeTrace(prefix, "Try to send event");
					sendEvent();
					// AutoDisable acts only after a delivery attempt made here, so a data event
					// that was queued while frozen does not disable the device when it is
					// delivered later.
					if (getAutoDisable()){
						writeTrace(prefix, "Disable device");
						setDeviceEnabled(false);
					}
				}
			}else {
				writeTrace(prefix, "Device is disabled, so discard event");
			}
		}catch (JposException ex){
			writeTrace(prefix, "Exception occured: " + ex.getMessage());
		} 
	} 
	
	public void postErrorEvent(ErrorEvent pEvent) {
		final String prefix = "[Mettler8217RS232ScaleService->postErrorEvent]";
		if (eventsQueue == null || pEvent == null){
			return;
		}
		
		// discard event if the device is disabled
		try{
			// Error events are dropped while the device is disabled, closed or unclaimed, in the
			// same way as data events.
			if (!getDeviceEnabled()){
				writeTrace(prefix, "Device disabled, event discarded");
				return;
			}
		}catch (JposException jposEx){
			writeTrace(prefix, "Device closed or not claimed, event discarded");
			return;
		}
		
		MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent (2, pEvent); // error event
		writeTrace(prefix, "Prepared internal event corresponding to the error event");
		
		// store in queue
		synchronized (eventsQueue){
			// An input-data error jumps ahead of the queued data events, and a copy with locus
			// JPOS_EL_INPUT and response JPOS_ER_CLEAR goes to the tail. The application thus sees
			// the error first, then the data already read, then a final error that clears the
			// input.
			if (pEvent.getErrorLocus() == JPOS_EL_INPUT_DATA){
				writeTrace(prefix, "Error Event with locus INPUT_DATA added first in queue");
				eventsQueue.add(0, internalEvent);
				
				ErrorEvent auxErrEvent = 
					new ErrorEvent(
							pEvent.getSource(), 
							pEvent.getErrorCode(), 
							pEvent.getErrorCodeExtended(), 
							JPOS_EL_INPUT, 
							JPOS_ER_CLEAR);
				MettlerScaleInternalEvent auxInternEvent =
					new MettlerScaleInternalEvent (2, auxErrEvent);
				eventsQueue.add(auxInternEvent);
				writeTrace(prefix, "Aux Error Event with locus INPUT_DATA added");
			}else{
				eventsQueue.add(internalEvent);
			}
		}
		writeTrace(prefix, "("+System.currentTimeMillis()+")(" + 
				Thread.currentThread().getName()+ 
				": " +Thread.currentThread().hashCode()+")" + 
				"Added event to the queue");
		
		try{
			// Same immediate delivery and AutoDisable rule as postDataEvent; exceptions from the
			// getters are swallowed because this runs on the reader thread.
			if (!getFreezeEvents() && getDataEventEnabled()){
				writeTrace(prefix, "Try to send event");
				sendEvent();
				if (getAutoDisable()){
					writeTrace(prefix, "Auto Disable device");
					setDeviceEnabled(false);
				}
			}
		}catch (JposException ex) {;}
	}
	
	// method called internally, to send evnts from the queue
	  private void sendEvent(){
		  final String prefix = "[Mettler8217RS232ScaleService->sendEvent]";
		  MettlerScaleInternalEvent internalEvent = null;

		  // Delivers at most one event, the head of the queue; each further event needs another
		  // trigger.
		  if (eventsQueue.size() > 0) {
			  writeTrace(prefix, "There are events in the queue");
			  // retrieve event
			  synchronized (eventsQueue){
				  // checked again under the lock: another thread may have taken the last event
				  if (eventsQueue.size() == 0) {
					  return;
				  }
				  writeTrace(prefix, "(" + eventsQueue.size() + ") events in the queue");
				  // Removal happens under the lock, while firing happens outside it, so listener
				  // code does not hold the queue lock.
				  internalEvent = (MettlerScaleInternalEvent) eventsQueue.remove(0);
			  }
			  Object info = internalEvent.getInfo();
			  switch (internalEvent.getType()) {
			  case 1: // data event
				  if (info != null) {
					  writeTrace(prefix, "Prepare DataEvent to send");
					  MettlerScaleDataAnswer data = (MettlerScaleDataAnswer)info;
					  long originalWeight = data.getWeightValue();
					  // Converted with the current iWeightUnit, which during asynchronous use is
					  // the unit set by open or by the last synchronous read.
					  int weight = getConvertedWeight (originalWeight, data.getMeasureUnit());
					  //send DataEvent
					  DataEvent dataEvent = new DataEvent(eventCallbacks.getEventSource(), weight);
					  eventCallbacks.fireDataEvent(dataEvent);
					  writeTrace(prefix, "DataEvent sent");

					  // disable event
					  try {
						  writeTrace(prefix, "Disable Data Event");
						  // Data events are switched off after each delivery, as JavaPOS requires,
						  // so the application must enable them again to receive the next queued
						  // event.
						  setDataEventEnabled(false);
					  } catch (Exception e) {;}

					  //decrement Data Count
					  synchronized (eventsQueue){
						  // The count drops only for delivered data events; error events never
						  // change it.
						  iDataCount--;
					  }
				  }
				  break;
			  case 2: // error event
				  if (info != null) {
					  ErrorEvent event = (ErrorEvent)info;
					  // send ErrorEvent
					  eventCallbacks.fireErrorEvent(event);
					  writeTrace(prefix, "ErrorEvent sent");
					  // The response is read after firing, so a listener that changes the
					  // ErrorEvent's response decides what happens next. JPOS_ER_CLEAR empties the
					  // input and switches data events off.
					  if (event.getErrorResponse() == JPOS_ER_CLEAR) {
						  try {
							  //	 empty device buffer and clear possible events in queue
							  clearInput();
							  setDataEventEnabled(false);
						  } catch (Exception e) {;}
					  }else if (event.getErrorResponse() == JPOS_ER_RETRY && 
							  event.getErrorLocus() == JPOS_EL_INPUT)
					  {
						//retry async read
						try{
							// A retry happens only while enabled; break leaves the switch and with
							// it the method.
							if (!getDeviceEnabled()){
								writeTrace(prefix, "Found device disabled");
								break;
							}
						}catch (Exception ex){
							writeTrace(prefix, "Found device disabled (with exception)");
							break;
						}
						// The error state set by the reader thread is cleared first, so later
						// readWeight and directIO calls are not refused.
						setState(JPOS_S_IDLE);
						blnAsyncRetry = true;
							
						writeTrace(prefix,  ">>> Try to retry async read");
						try {
							if (getDeviceEnabled()) {
								// With asynchronous mode on, doRead hands lastTimeout to the
								// reader again and returns at once. Any exception is swallowed, so
								// a failed retry raises no error here.
								doRead(lastTimeout);
							} 
						} catch (Exception e) {;}
					  } // end if 
				  } // end if info != null
				  break;
			  } // end switch
		  }
	  }
	  
	  protected int getConvertedWeight (long originalWeight, int originalUnit){
		  // Values of 0 or less, and units other than KG, POUND and OZ, give 0. In kilogram mode
		  // KG answers pass through unchanged; outside kilogram mode POUND answers are multiplied
		  // by 10 and OZ answers by 100, so a POUND reading of 125 becomes 1250. Conversions
		  // between units go through WeightConvert, and every result is truncated to int.
		  int weight = 0;
		  if (originalWeight > 0){
			  switch (originalUnit){
			  case KG: // grams
				  
				  if (this.iWeightUnit == SCAL_WU_KILOGRAM){
					  weight = (int)originalWeight;
				  }else {
					  // Scaled by 1000 after the conversion, the same rule open uses for the
					  // default maximum weight.
					  weight = (int)(WeightConvert.fromGramsToPounds(originalWeight) * 1000f);
				  }
				  break;
			  case POUND: // pounds
				  if (this.iWeightUnit == SCAL_WU_KILOGRAM){
					  // The pound value is first scaled by 10, the factor pound mode uses, and
					  // then converted to grams.
					  weight = (int)WeightConvert.fromPoundsToGrams(originalWeight * 10f);
				  }else {
					  weight = (int)(originalWeight * 10);
				  }
				  break;
			  case OZ: // ounces
				  
				  if (this.iWeightUnit == SCAL_WU_KILOGRAM){
					  // The ounce value is first scaled by 100, the factor used outside kilogram
					  // mode, and then converted to grams.
					  weight = (int)(WeightConvert.fromOuncesToGrams(originalWeight * 100f));
				  }else {
					  weight = (int)(originalWeight * 100);
				  }
				  break;
			  } // end switch
		  } // end if
		  return weight;
	  }
	  
	  private int doRead (final int pTimeout) throws JposException{
		  MettlerScaleDataAnswer dataAnswer = null;
		  final String prefix = "[Mettler8217RS232ScaleService->doRead]";
		  
		  // Asynchronous mode depends on a claim, because asyncReader exists only then. The method
		  // returns 0 there, and the weight comes later through postDataEvent.
		  if (blnAsyncMode){
			  //asynchronous reading mode
			  if (asyncReader != null){
				  writeTrace(prefix, "Start asynchronous reading");
				  asyncReader.startRead(pTimeout);
				  // Kept so that a JPOS_ER_RETRY answer in sendEvent can restart the read with the
				  // same timeout.
				  this.lastTimeout = pTimeout;
				  this.blnAsyncRetry = false;
				  return 0;
			  }else {
				  throw new JposException (JPOS_E_FAILURE, "Unable to start asynchronous read");
			  }
		  }else {
			  //synchronous mode
			  if (protocolLayer != null){
				  dataAnswer = new MettlerScaleDataAnswer();
				  writeTrace(prefix, "Start synchronous reading");
				  int returnCode = protocolLayer.readWeight(pTimeout, dataAnswer);
				  writeTrace(prefix, "Weight reading operation completed with the result code (0 meaning SUCCES) = " +
						  returnCode);
				  switch (returnCode){
				  case 0:
					  //Get weight unit and store in local context
					  switch (dataAnswer.getMeasureUnit()){
					  case KG: // grams
						  this.iWeightUnit = SCAL_WU_KILOGRAM;
						  break;
					  case POUND: // pounds
						  this.iWeightUnit = SCAL_WU_POUND;
						  break;
					  case OZ: // ounces
						  this.iWeightUnit = SCAL_WU_OUNCE;
						  break;
					  }
					  return getConvertedWeight (dataAnswer.getWeightValue(), dataAnswer.getMeasureUnit());
				  // Each non-zero result becomes a JposException. Several pass the raw protocol
				  // code as the extended error code so that callers can tell them apart.
				  case SCALE_ERROR:
					  throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
				  case SCALE_DISABLE: //device disabled
					  throw new JposException(JPOS_E_DISABLED, "Device is disabled");
				  case SCALE_XMIT: //communication problem
					  throw new JposException(JPOS_E_FAILURE, "Communication error");
				  // A missing answer counts as a timeout, while overweight uses the standard
				  // JPOS_ESCAL_OVERWEIGHT extended code instead of the raw one.
				  case SCALE_NODATA: //no response from scale
					  throw new JposException(JPOS_E_TIMEOUT, returnCode, "No weight data available");
				  case SCALE_RESPONSE_ERROR:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Unexpected response from scale");
				  case SCALE_NO_ACK:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "NAK response from scale");
				  case SCALE_OVER_WEIGHT: //scale over weight
					  throw new JposException(JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, "Weight is over Scale's Maximum Weight");
				  case SCALE_REMOVE_WEIGHT:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Scale wasn\u2019t in motion since last operation");
				  case SCALE_BAD_CHECKSUM:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "BAD CHECKSUM error reported by scale's protocol");
				  case SCALE_IN_MOTION:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");
				  case SCALE_WEIGHT_LOW:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Weight is less than minimum weight");
				  case SCALE_INVALID_UNITPRICE:
					  throw new JposException(JPOS_E_ILLEGAL, "Invalid value for unit price");
				  case SCALE_ILLEGAL_PARAM:
					  throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
				  case SCALE_INVALID_TARE:
					  throw new JposException(JPOS_E_ILLEGAL, "Invalid value for tare");
				  case SCALE_INVALID_TEXT:
					  throw new JposException(JPOS_E_ILLEGAL, "Invalid text for item description");
				  case SCALE_PRICE_HIGH:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Computed sale price is too high");
				  case SCALE_INVALID_WEIGHT:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Invalid weight");
				  case SCALE_ERROR_LOAD_CELL:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Error on communication with load cell");
				  case SCALE_MEASUREMENT_NOT_FINISHED:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Measurement is not yet finished");
				  case SCALE_LESS_ZERO:
					  throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is less than 0");
				  default:
					 throw new JposException(JPOS_E_FAILURE, "Generic error");
				  } // end switch
			  } else {
				  throw new JposException(JPOS_E_FAILURE,
						  "Unable to start reading from device");
			  }
		  }
		  
	  }
	  
	  private void writeTrace (final String prefix, final String message){
		  // All tracing goes through here, so every trace call does nothing until open has created
		  // a Tracer.
		  if (tracer == null)
			  return;
		  tracer.write(prefix, message);
	  }

	  /* Class Thread for asynchronous reading from device, subclas inside the main class.
	  *           public method postDataEvent is called by the run method */
	  protected class AsyncReaderThread extends Thread{
		  int[] weight = new int[1];
		  long	timeout;
		  /**
		   * True only during a pass that reads. readWeight and directIO use it to refuse
		   * overlapping work.
		   */
		  boolean blnRunning = false;
		  /**
		   * Starts with no permits, so run blocks until startRead, stopRead or kill releases one,
		   * and each release lets the loop make one pass.
		   */
		  Semaphore objLocalSemaphore = new Semaphore(0);
		  boolean blnQueue;
		  /**
		   * Stays true after a read; stopRead is what clears it, so the flag seen on the next wake
		   * decides whether another read happens.
		   */
		  boolean blnMustRead= false;
		  boolean blnMustKillIt = false;
		  
		  /**
		   * The thread starts as soon as it is built. claim builds it only once the port is open.
		   */
		  AsyncReaderThread(){
			  super();
			  start();
		  }
		  
		  void startRead (final long pTimeout){
			  // The timeout is stored here and read by the loop on its next read pass.
			  this.timeout = pTimeout;
			  blnMustRead = true;
			  objLocalSemaphore.release();
		  }
		  
		  void stopRead (){
			  blnMustRead = false;
			  objLocalSemaphore.release();
		  }

		  public boolean isRunning (){
			  return blnRunning;
		  }
		  
		  public void kill(){
			  blnMustKillIt = true;
			  objLocalSemaphore.release();
		  }
		  
		  /**
		   * Each permit runs one pass. With blnMustRead set, the pass reads once through the outer
		   * service's protocol layer and turns the result into a data event or an error event;
		   * without it, the pass only rechecks the kill flag.
		   */
		  public void run (){
			  MettlerScaleDataAnswer dataAnswer = null;
			  int returnCode;
			  
			  while (!blnMustKillIt){
				  try {
					  objLocalSemaphore.acquire();
					  
					  if (blnMustRead){
						  blnRunning = true;
						  dataAnswer = new MettlerScaleDataAnswer();
						  returnCode = protocolLayer.readWeight(timeout, dataAnswer);
				
						  //check return code; if weight is OK, store and send DataEvent. Otherwise, send ErrorEvent
						  switch (returnCode){
						  case 0:
							  postDataEvent(dataAnswer);
							  break;
						  // These three transport and protocol failures are all reported under the
						  // single extended code SCALE_PROTOCOL_ERROR.
						  case SCALE_ERROR:
						  case SCALE_XMIT:
						  case SCALE_RESPONSE_ERROR:
							  // set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  ErrorEvent errorEvent;
							  // When data events are already queued, the error gets locus
							  // JPOS_EL_INPUT_DATA and JPOS_ER_CONTINUEINPUT, which postErrorEvent
							  // moves ahead of them; with none queued it gets JPOS_EL_INPUT and
							  // JPOS_ER_CLEAR. Every failure branch below follows this pattern.
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;
						  case SCALE_DISABLE:
							  // set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;
						  case SCALE_NODATA:
							  // set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;
						  case SCALE_OVER_WEIGHT:
							  // set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;
						  // For these scale conditions, and for any code not listed, the raw
						  // protocol code becomes the extended error code.
						  case SCALE_REMOVE_WEIGHT:
						  case SCALE_IN_MOTION:
						  case SCALE_WEIGHT_LOW:
						  case SCALE_INVALID_WEIGHT:
						  case SCALE_ERROR_LOAD_CELL:
							  // set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;

						  default:
							// set device state to error (an error event is posted)
							  setState(JPOS_S_ERROR);
							  if (getDataCount() > 0){
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
							  }else {
								  errorEvent = new ErrorEvent (eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);
							  }
							  postErrorEvent(errorEvent);
							  break;
						  } // end switch
					  } // end if
				  }catch (Exception ex) {;}
				  // Cleared after every pass, so isRunning turns false once a read has been turned
				  // into an event.
				  blnRunning = false;
			  }  // end while
		  } // end run
	  }	// end thread class	
} // end class
