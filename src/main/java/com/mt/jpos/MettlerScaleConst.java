package com.mt.jpos;

/**
 * Constant holder: classes implement it to use these names unqualified. Open errors are negative
 * (-5 to -1), connection-state errors are positive (1 to 4), and scale replies start at 10000, so
 * a new code must stay out of these ranges.
 */
public interface MettlerScaleConst
{
	/** generic error <i>Exception thrown is: JposException.JPOS_E_FAILURE</i> */
	public final static int ERR_GENERIC = -5;
	/** try to open the serial communication for an invalid port <i>Exception thrown is: JposException.JPOS_E_NOEXIST</i> */
	public final static int ERR_INVALID_PORT = -3;
	/** try to open the serial communication for a busy port <i>Exception thrown is: JposException.JPOS_E_BUSY</i> */
	public final static int ERR_PORT_IN_USE = -2;
	/** try to open the serial communication when it's already open <i>Exception thrown is: JposException.JPOS_E_EXISTS</i> */
	public final static int ERR_CONN_ALREADY_OPEN = -1;
	/** the operation has been executed without error <i>no exception is thrown</i> */
	public final static int SUCCESS = 0;
	/** try to perform an operation on a closed device <i>Exception thrown is: JposException.JPOS_E_ILLEGAL</i> */
	public final static int ERR_CONN_CLOSED = 1;
	/** try to send request with an unsupported parameter <i>Exception thrown is: JposException.JPOS_E_ILLEGAL</i> */
	public final static int ERR_UNSUPORTED_PARAM = 2;
	/** try to perform an operation on a disabled device <i>Exception thrown is: JposException.JPOS_E_DISABLED</i> */
	public final static int ERR_CONN_DISABLED = 3;
	public final static int ERR_INVALID_FILE = 4;

	/** invalid parameter passed */
	public final static int ERR_INVALID_PARAMETER = -4;


	public final static short CHECK_SUM                      = 0x4711;
	/**
	 * The cast is needed because 0xf336 (62262) is above the short range, so the stored value is
	 * -3274. CHECK_SUM (0x4711) fits in a short without a cast.
	 */
	public final static short CORRECT_VAL                    = (short)0xf336;

	/** Reply to some tasks when the scale is busy (every action, different from reading desired is considered as such) */
	public final static int SCALE_ERROR                      = 10000;



	/** receive from the scale the message <i><b>D402</b></i>, the scale is disabled */
	public final static int SCALE_DISABLE                    = 10001;
	/** would report that the scale is in XON mode */
	public final static int SCALE_XMIT                       = 10002;
	/** when an action is requested to the scale (like weighting or zeroing) but the scale is not connected */
	public final static int SCALE_NODATA                     = 10003;
	/** the message received from the scale is not valid as response */
	public final static int SCALE_RESPONSE_ERROR             = 10004;
	/** the scale doesn't reply after a transmission */
	public final static int SCALE_NO_ACK                     = 10005;
	/** weight on scale is greater then <i><b>maximumWeight</b></i> configuration parameter */
	public final static int SCALE_OVER_WEIGHT                = 10006;
	/** the scale platform is lower then <i>0</i> */
	public final static int SCALE_REMOVE_WEIGHT              = 10007;
	/** send by the scale when the message received by the scale is corrupted (checksum doesn't match) */
	public final static int SCALE_BAD_CHECKSUM               = 10008;
	/** the weight on the scale is not stable */
	public final static int SCALE_IN_MOTION                  = 10009;
	/** the weight on the scale is too low to be weighed */
	public final static int SCALE_WEIGHT_LOW                 = 10010;
	/** general protocol error */
	public final static int SCALE_PROTOCOL_ERROR             = 10011;
	/** message code <i><b>D503</b></i> */
	public final static int SCALE_INVALID_UNITPRICE          = 10012;
	/** message code <i><b>D504</b></i> */
	public final static int SCALE_ILLEGAL_PARAM              = 10013;
	/** message code <i><b>D505</b></i> */
	public final static int SCALE_INVALID_TARE               = 10014;
	/** message code <i><b>D507</b></i> */
	public final static int SCALE_INVALID_TEXT               = 10015;
	/** message code <i><b>D506</b></i> */
	public final static int SCALE_PRICE_HIGH                 = 10016;
	/** the weight value read from the scale is not valid */
	public final static int SCALE_INVALID_WEIGHT             = 10017;
	/** message code <i><b>D601</b></i> */
	public final static int SCALE_ERROR_LOAD_CELL            = 10018;
	/** message code <i><b>D602</b></i> */
	public final static int SCALE_MEASUREMENT_NOT_FINISHED   = 10019;
	/** message code <i><b>D603</b></i> */
	public final static int SCALE_LESS_ZERO                  = 10020;
	/** message code <i><b>D604</b></i> */
	public final static int SCALE_NOT_CENTER_ZERO            = 10021;
	/** message code <i><b>D605</b></i> */
	public final static int SCALE_OUTSIDE_ZERO_RANGE         = 10022;
	/** message code <i><b>D606</b></i> */
	public final static int SCALE_NET_WEIGHT_PRESENT         = 10023;


	/** STX */
	public final static char STX = 0x02;
	/** ETX */
	public final static char ETX = 0x03;
	/** EOT */
	public final static char EOT = 0x04;
	/** ENQ */
	public final static char ENQ = 0x05;
	/** ACK */
	public final static char ACK = 0x06;
	/** NAK */
	public final static char NAK = 0x15;
	/** ESC */
	public final static char ESC = 0x1B;

	/** carriage return */
	public final static char CR = '\r';



	public final static char PROTOCOL8217_STATUS_ALL_OK = '@';

	public final static int CMD_WEIGHT    = 0x01;
	public final static int CMD_CHECKSUM  = 0x02;
	public final static int CMD_GETSTATUS = 0x03;





	/**
	    The scale polling cycle is given in milliseconds and can be between <i>1500</i> and <i>10000</i> ms (<i>10</i> sec).
	     The default one is <i>2000</i> (<i>2</i> sec.)
	*/

	/** Default Polling Cycle */
	public final static int   DEFAULT_TIME_OUT   = 2000;
	/** The minimum polling cycle */
	public final static int   MIN_TIME_OUT       = (int)(DEFAULT_TIME_OUT * .75);
	/** The maximum polling cycle */
	public final static int   MAX_TIME_OUT       = DEFAULT_TIME_OUT * 5;

	/** the maximum time the class waits before calling <i><b>getWeight</b></i> again */
	public final static int MAX_SLEEP = 500; //milliseconds
	/** the minimum time the class waits before starting another weight measurement */
	public final static int MIN_SLEEP = (int)(MAX_SLEEP * .7); //milliseconds



	/*### PROTOCOL 8217 ###*/
	/** <i>recommended</i> length for tare field is exactly <i>4</i> characters */
	public final static int TAREDIGITS = 4;
	/** length of the tare field in protocol 8217 */
	public final static int PROTOCOL8217_TAREDIGITS = 5;
	/** <i>recommended</i> length for unitprice field is exactly <i>6</i> characters */
	public final static int PRICEDIGITS = 6;
	/** <i>maximum</i> allowed number for tare to be supplied as parameter */
	public final static int MAX_TARE_WEIGHT = 9999;
	/** <i>maximum</i> allowed number for unitprice to be supplied as parameter (99,999.99) */
	public final static long MAX_UNIT_PRICE = 99999999L;

	/** after this number of repetitions of sending a command to the scale, weigh command itself times out */
	public final static int MAX_COUNTER_REPEAT_CMD = 2;





	/**
	 * Unit codes run from 0 to 5 without gaps, and each value must stay distinct.
	 */
	public final static int POUND_1_8 = 0;
	public final static int POUND_1_10 = 1;
	public final static int POUND_1_500 = 2;
	public final static int KG = 3;
	public final static int POUND = 4;
	public final static int OZ = 5;

	/**
	 * Configuration property keys. Renaming a string means entries written with the old key no
	 * longer match.
	 */
	public final static String PHYSICAL_DEVICE_NAME        = "physicalDeviceName";
	public final static String PHYSICAL_DEVICE_DESCRIPTION = "physicalDeviceDescription";
	public final static String METRIC_UNIT                 = "metricUnit";
	public final static String TRACING               	 = "tracing";
	public final static String TRACING_OUTPUT_FILE     = "tracingOutputFile";
	public final static String TRACING_LEVEL  = "tracingLevel";
	public final static String PORT                        = "port";

	public final static String BAUDRATE                    = "baudrate";
	public final static String STOPBITS                    = "stopbits";
	public final static String DATABITS                    = "databits";
	public final static String PARITY                      = "parity";
	/**
	 * Key for the maximumWeight setting that the SCALE_OVER_WEIGHT reply refers to.
	 */
	public final static String MAXWEIGHT                   = "maximumWeight";
	public final static String DEVICE_SERVICE_CRC32        = "deviceServiceChecksum";
	public final static String REFRESH_SERIAL_CONNECTION   = "refreshSerialConnection";

	/**
	 * The defaults give 9600 baud, 7 data bits, even parity and 1 stop bit, the same as
	 * MettlerScaleD06Const.
	 */
	public final static int DEFAULT_BAUDRATE  = 9600;
	public final static int DEFAULT_DATABITS  = 7;
	public final static int DEFAULT_PARITY    = 1; // Even
	public final static int DEFAULT_STOPBITS  = 1; // 1 Stopbit
	/**
	 * This differs from DEF_FLOW_CONTROL_MODE (0) in MettlerScaleD06Const, so the two defaults are
	 * not interchangeable.
	 */
	public final static int DEFAULT_FLOWCONTROL = 12;

	// io error codes
	public final static int  DS_INVALID_CHECKSUM = 1001;
	/**
	 * These start at 1001 so they never collide with the ERR_ or SCALE_ codes.
	 */
	public final static int  DS_MISSING_DECLARED_CHECKSUM = 1002;



	/* For testing the DS with Direct IO using file or pipes as comm */
	public final static String COMMUNICATION_TYPE = "communicationType";
	public final static String PIPE_INPUT_FILE = "pipeInputFile";
	public final static String PIPE_OUTPUT_FILE = "pipeOutputFile";


}
