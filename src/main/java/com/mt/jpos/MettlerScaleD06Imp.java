package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;

public class MettlerScaleD06Imp implements MettlerScaleD06, MettlerScaleConst, BaseCommunicationEventCallback {
   // Communication Instances  
	private  String communicationType;
    private  MettlerBaseCommunicationFactory communicationFactory;
    private  MettlerBaseCommunication communicationInstance;
    
    public MettlerScaleD06Imp(String type){
    	communicationType=type;
    	System.out.println(">>MettlerScaleD06Imp::communicationType{}"
    			+ communicationType);
    	communicationFactory = new MettlerBaseCommunicationFactory(communicationType);
    	communicationInstance = communicationFactory.createInstance();
    }
    
    private BaseCommunicationEventCallback eventCallback = this;

    private String delimiters = "\u0003\u0006\u0015";

    private boolean deviceEnabled = false;

    private Tracer tracer = null;

    private boolean waitForData = false;

    private boolean isDataAvailable = false;

    /**
     * The two parameter must be in hex format
     */
    private int checkSum(short randomLeft, short randomRight, long timeout) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->checkSum]";
        String sendScaleBuffer = new String();
        byte[] receiveScaleBuffer = null;
        int returnValue = 0;
        long timestamp = System.currentTimeMillis();

        trace(TRACE_PREFIX, "Start check sum sequence. Timeout is " + timeout + " milliseconds");
        debug(TRACE_PREFIX, "Timestamp = " + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
        if (timeout == -1) {
            timeout = 1500L; // default time
        } else if (timeout == 0) {
            timeout = MAX_TIME_OUT; // max time. Will use as timeout 10 seconds.
        }

        // EOT
        sendScaleBuffer += EOT;

        // EOT
        sendScaleBuffer += EOT;

        // STX
        sendScaleBuffer += STX;

        // SET => SCALE_CHECKSUM_SET
        sendScaleBuffer += '1';

        // SP = NULL
        sendScaleBuffer += '0';

        // ESCAPE
        sendScaleBuffer += ESC;

        // data1
        sendScaleBuffer += formatCheckSum(CHECK_SUM, randomLeft, 0);

        // data2
        sendScaleBuffer += formatCheckSum(CORRECT_VAL, randomRight, 1);

        //ETX
        sendScaleBuffer += ETX;

        /* send "CHECKSUM_SET" command   */
        consumeUnwantedData();
        if (writeCommand(sendScaleBuffer) != 0) {
            return SCALE_XMIT;
        }
        //Sending was successful at this point
        debug(TRACE_PREFIX, "Finished writing command at timestamp = " + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
        if ((receiveScaleBuffer = readResponse(1500, delimiters)) != null) {

            if (receiveScaleBuffer[0] == 6) {
                returnValue = 0;

                trace(TRACE_PREFIX, "Receive ACK");
            } else if (receiveScaleBuffer[0] == 21) {
                returnValue = SCALE_NO_ACK;

                trace(TRACE_PREFIX, "Receive NAK.");
            } else {
                returnValue = SCALE_RESPONSE_ERROR;

                trace(TRACE_PREFIX, "Receive ERR");
            }
        } else {
            returnValue = SCALE_NODATA;
        }
        if (returnValue != 0) { // error occured
            return returnValue;
        }

        sendScaleBuffer = new String();

        sendScaleBuffer += EOT;
        sendScaleBuffer += EOT;
        sendScaleBuffer += ENQ;

        /* send SCALE_CHECKSUM_GET command   */
        consumeUnwantedData();
        if (writeCommand(sendScaleBuffer) != 0) {
            return SCALE_XMIT;
        }

        //Sending was successful at this point
        if ((receiveScaleBuffer = readResponse(1500, delimiters)) != null) {
            if (receiveScaleBuffer[0] == 21) {
                returnValue = SCALE_NO_ACK;

                trace(TRACE_PREFIX, "Receive NAK. Send again");
            } else if (receiveScaleBuffer[0] == 2) {
                if (receiveScaleBuffer[1] == '1' && receiveScaleBuffer[2] == '1' && receiveScaleBuffer[3] == 27 && receiveScaleBuffer[5] == 3) {
                    if (receiveScaleBuffer[4] == '1') {
                        returnValue = 0;

                        trace(TRACE_PREFIX, "Receive CHECKSUM OK");
                    } else if (receiveScaleBuffer[4] == '0') {
                        returnValue = SCALE_BAD_CHECKSUM;

                        trace(TRACE_PREFIX, "Receive BAD CHECKSUM");
                    } else {
                        returnValue = SCALE_RESPONSE_ERROR;

                        trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
                    }
                } else {
                    returnValue = SCALE_RESPONSE_ERROR;
                    trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
                }
            } else {
                returnValue = SCALE_RESPONSE_ERROR;
                trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
            }
        } else {//No response
            returnValue = SCALE_NODATA;
        }

        return returnValue;
    }

    @Override
    public int close() {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->close]";

        setDeviceEnabled(false);
        trace(TRACE_PREFIX, "Disabled device");

        setWaitForData(false);
        trace(TRACE_PREFIX, "Set waitForData to FALSE");
 
        trace(TRACE_PREFIX, "Close port");
        return communicationInstance.closeConnection();
    }

    @Override
    public synchronized void fireBaseSerialEvent(BaseSerialEvent event) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->fireBaseSerialEvent]";


        if (event.getEventType() == BaseSerialEvent.DATA_AVAILABLE) {
            long timestamp = System.currentTimeMillis();
            trace(TRACE_PREFIX, "New data is available at timestamp = " + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
            setWaitForData(false);
            setIsDataAvailable(true);
        }
    }

    /**
     * Replace the umlaut characters with their two letter forms and NUL
     * characters with white spaces, then pad the remaining of the string
     * and cut it to the required size
     */
    private String formatASCII(String source, int fieldLen) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->formatASCII]";
        String target = new String();

        trace(TRACE_PREFIX, "Source string is " + source);
        int len = source.length();
        if (source.length() > fieldLen) {
            len = fieldLen;
        }

        for (int i = 0; i < len; i++) {
            switch (source.charAt(i)) {
                case 228: // ä
                case 196: // Ä
                    target += 'A';
                    target += 'E';
                    break;
                case 246: // ö
                case 214: // Ö
                    target += 'O';
                    target += 'E';
                    break;
                case 223: // ß
                    target += 'S';
                    target += 'S';
                    break;
                case 252: // ü
                case 220: // Ü
                    target += 'U';
                    target += 'E';
                    break;
                case 0:
                    target += ' ';
                    break;
                default:
                    target += source.charAt(i);
                    break;
            }
        }

        if (target.length() < fieldLen) {
            for (int i = target.length(); i < fieldLen; i++) {
                target += ' ';
            }
        }

        if (target.length() > fieldLen) {
            target = target.substring(0, fieldLen);
        }
        trace(TRACE_PREFIX, "Target string is " + target);
        return target;
    }

    /**
     * Format checksum based on the direction.
     * The result is in ASCII format.
     */
    private String formatCheckSum(short checkSum, short shift, int direction) {
        short cryptedCheck;
        String target = new String();

        if (direction == 0) {    //encrypt checksum
            cryptedCheck = rotateLeft(checkSum, shift);
        } else {    //decrypt checksum
            cryptedCheck = rotateRight(checkSum, shift);
        }

        // Make it hex.
        target += Integer.toHexString(cryptedCheck & 0x00FFFF).toUpperCase();

        return target;
    }

    private String formatValue(long value, int fieldLen) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->formatValue]";
        String target = new String();
        String valueString = Long.toString(value);

        if (valueString.length() <= fieldLen) {
            for (int i = 0; i < fieldLen - valueString.length(); i++) {
                target += 0;
            }
            target += valueString;
        }

        debug(TRACE_PREFIX, " Value is " + target);
        return target;
    }

    private short rotateLeft(short value, short bits) {
        short temp1 = (short) (value << bits);
        short temp2 = (short) ((value & 0x0000FFFF) >> (16 - bits));
        return (short) (temp1 | temp2);
    }

    private short rotateRight(short value, short bits) {
        short temp1 = (short) ((value & 0x0000FFFF) >> bits);
        short temp2 = (short) (value << (16 - bits));
        return (short) (temp1 | temp2);
    }

    @Override
    public int open(String name, int timeout, MettlerScaleParams configParams) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->open]";
        int returnValue = 0;
        if (communicationInstance == null){
        	trace(TRACE_PREFIX, "null communicationInstance - shouldn't get here !!!");
        	communicationInstance = communicationFactory.createInstance();
        }
        do {    //open for at least 1 try
            trace(TRACE_PREFIX, "Try to set connection parameters");
            returnValue = communicationInstance.setConnectionParameters(configParams);
            if (returnValue != 0) {
                communicationInstance.closeConnection();
            }
            if (returnValue != 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) { // interrupted: keep the interrupt and give up retrying
                    Thread.currentThread().interrupt();
                    break;
                } 
            } else {
                trace(TRACE_PREFIX, "Connection Parameters set with success");
                trace(TRACE_PREFIX, "Try to open connection " + configParams.strCOMPort);
                returnValue = communicationInstance.openConnection(Thread.currentThread().getName(), timeout, eventCallback);

                if (returnValue != 0) {
                    trace(TRACE_PREFIX, "Return code " + returnValue);
                }

                if (returnValue != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    trace(TRACE_PREFIX, "Communication channel opened with success");
                    try{
                    	communicationInstance.readContent();
                    }catch(Exception ex){
                    	trace(TRACE_PREFIX, "Exception occured: ReadContent Error:" + ex.getMessage());
                    }
                }
            }
        } while (returnValue != 0 && timeout == -1);

        return returnValue;
    }

    @Override
    public int processWeigthRecord(MettlerScaleDataAnswer dataOut) {
        return 0;
    }

    private byte[] readResponse(int timeout, String delimiter) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->readResponse]";
        String buffer = new String();
        boolean receiveComplete = false;
        boolean timeoutOccurred = false;
        while (!receiveComplete) {
            if (!deviceEnabled) {
                trace(TRACE_PREFIX, "Device is disabled, therefore return null at timestamp = " + System.currentTimeMillis());
                return null;
            } else {
                trace(TRACE_PREFIX, "Device is enabled");
            }

            long startTime = System.currentTimeMillis();
            trace(TRACE_PREFIX, "Start waiting for data at timestamp = " + startTime);

            while (!timeoutOccurred && getWaitForData()) {
                if ((System.currentTimeMillis() - startTime) > timeout) {
                    //timeout occurred
                    trace(TRACE_PREFIX, "Time out occurred at timestamp = " + System.currentTimeMillis());
                    timeoutOccurred = true;
                }

            }
            long timestamp = System.currentTimeMillis();
            if ((timeoutOccurred)) {
                trace(TRACE_PREFIX,
                        "Time out signaled, therefore return null at timestamp = "
                                + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
                trace(TRACE_PREFIX, "Received but ignored due timeout: " + Arrays.toString(buffer.getBytes()));
                return null;
            }
            if (!deviceEnabled) {
                trace(TRACE_PREFIX, "Device is disabled, therefore return null at timestamp = " + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp));
                return null;
            }
            
            try {
                setIsDataAvailable(false);
                byte[] tempBuff = communicationInstance.readContent();
            	if (tempBuff != null) {
	                buffer += new String(tempBuff);
	                trace(TRACE_PREFIX, "Read from serial port and current buffer content lenght = " + buffer.length());
	                debug(TRACE_PREFIX, "Data : " + Arrays.toString(tempBuff));
            	}
            } catch (IOException e) {
                trace(TRACE_PREFIX, "IOException occured: " + e.getMessage());
            } catch (Exception gen){
                trace(TRACE_PREFIX, "Generic Exception occured: " + gen.getMessage());	
            }
            	
            synchronized (this) { // an event cannot come in between the check and the set
                if (!getIsDataAvailable()) {
                    setWaitForData(true);
                }
            }
            // cut the buffer after the first delimiter found
            int endOfResponse = 0;
            for (int i = 0; i < delimiter.length(); i++) {
                debug(TRACE_PREFIX, "Search for expected delimiter: " + Integer.toHexString(delimiter
                                .charAt(i) & 0x0000FF));
                endOfResponse = buffer.indexOf(delimiter.charAt(i));
                if (endOfResponse != -1) {
                    buffer = buffer.subSequence(0, endOfResponse + 1).toString();
                    trace(TRACE_PREFIX, "Response is " + buffer);
                    receiveComplete = true;
                    break;
                }
            }
        }
        //debug
        String buf="[";
        for (int i = 0; i < buffer.length(); i++) {
            buf += Integer.toHexString(buffer.charAt(i) & 0x0000FF)
                    + ", ";
        }
        trace(TRACE_PREFIX, "Response hex: " + buf.substring(0, buf.length() - 2) + "]");
        trace(TRACE_PREFIX, "Response dec: " + Arrays.toString(buffer.getBytes()));
        trace(TRACE_PREFIX, "Response : " + ScaleMessageFormatter.format(buffer.getBytes())); 
        return buffer.getBytes();
    }
    
    @Override
    public int readWeight(long timeout, MettlerScaleDataRequest dataIn, MettlerScaleDataAnswer dataOut) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->readWeight]";
        if (!deviceEnabled) {
            return SCALE_DISABLE;
        }
        String sendScaleBuffer = new String(); 
        String itemDescription = "";
        byte[] receiveScaleBuffer = null;
        long startTime = 0;
        int commandNow = CMD_WEIGHT;
        int returnValue = 0;
        short randomLeft = 0;
        short randomRight = 0;
        boolean tryOnceMore = true;
        boolean sendAgain = false;
		boolean timeoutOccured = false;
        boolean justEnquireCommand = false;
        boolean lastGetStatus = false;
        long sleeptime = 0;
        long consumedTime = 0;

        // Illegal parameter handling.
        if (timeout < -1) {
            return SCALE_ILLEGAL_PARAM;
        }
        if ((null == dataIn) || (null == dataOut))
        {
            return SCALE_ERROR;
        }

        if (dataIn.getUnitPrice() < 0) {
            return SCALE_INVALID_UNITPRICE;
        }

        if (timeout == -1) {
            timeout = MAX_TIME_OUT; // default time
            sleeptime = MAX_SLEEP;
        } else if (timeout == 0 || timeout < MIN_TIME_OUT) {
            timeout = MIN_TIME_OUT;
            sleeptime = MIN_SLEEP;
        }
        trace(TRACE_PREFIX, "Start getWeight sequence");
        timeoutOccured = false;
        consumedTime = 0;

        do {
            if (!deviceEnabled) {
                return SCALE_DISABLE;
            }
            trace(TRACE_PREFIX, "Command is " + commandNow);

            sendAgain = false;

            returnValue = 0;

            consumeUnwantedData();

            switch (commandNow) {
                case CMD_WEIGHT:
                    trace(TRACE_PREFIX, "(" + System.currentTimeMillis() + ") Command CMD_WEIGHT - " + justEnquireCommand);
                    if (!justEnquireCommand) {
                        startTime = System.currentTimeMillis();

                        sendScaleBuffer = new String();

                        sendScaleBuffer += EOT;
                        sendScaleBuffer += EOT;
                        sendScaleBuffer += STX;
                        // If price is in advance
                        sendScaleBuffer += '0';

                        itemDescription = dataIn.getItemText();
                        // Determine if tare, tare and item description, or none of them is included
                        if (dataIn.getTare() > 0) {
                            if (null == itemDescription || itemDescription.trim().equals("")) {
                                sendScaleBuffer += '3';
                            } else {
                                sendScaleBuffer += '5';
                            }
                        } else {
                            if (null == itemDescription || itemDescription.trim().equals("")) {
                                sendScaleBuffer += '1';
                            } else {
                                sendScaleBuffer += '4';
                            }
                        }

                        // Add unit price
                        sendScaleBuffer += ESC;
                        sendScaleBuffer += formatValue(dataIn.getUnitPrice(), PRICEDIGITS);

                        // Add tara
                        sendScaleBuffer += ESC;
                        if (dataIn.getTare() > 0) {
                            // Add tara value
                            sendScaleBuffer += formatValue(dataIn.getTare(), TAREDIGITS);
                        }

                        // Add the item description.
                        if (null != itemDescription && !itemDescription.trim().equals("")) {
                            if (dataIn.getTare() > 0) {
                                sendScaleBuffer += ESC;
                            }
                            sendScaleBuffer += formatASCII(itemDescription, 13);
                        }
                        sendScaleBuffer += ETX;

                        //debug
                        if (tracer != null) {
                            if (sendScaleBuffer.length() > 0) {
                                String buf = "[";
                                String tmp = "";
                                for (int i = 0; i < sendScaleBuffer.length(); i++) {
                                    tmp = Integer.toHexString(sendScaleBuffer.charAt(i) & 0x0000FF);
                                    debug(TRACE_PREFIX, " Buffer [ " + i + " ] = " + tmp);
                                    buf += tmp + ", ";
                                }
                                //tracer: command
                                trace(TRACE_PREFIX, "Buffer hex: " + buf.substring(0, buf.length() - 2) + "]");
                                trace(TRACE_PREFIX, "Buffer dec: " + Arrays.toString(sendScaleBuffer.getBytes()));
                                trace(TRACE_PREFIX, "Buffer : " + ScaleMessageFormatter.format(sendScaleBuffer.getBytes()));
                            }
                        }

                        // Send the command.
                        consumeUnwantedData();
                        if (writeCommand(sendScaleBuffer) != 0) {
                            return SCALE_XMIT;
                        }
                        // Sending was successful at this point.
                        long timestamp = System.currentTimeMillis();
                        trace(TRACE_PREFIX,
                                "("
                                    + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp)
                                    + ") Wait for response related to command 01/03/04/05");
                        receiveScaleBuffer = readResponse(1500, delimiters);
                        if (receiveScaleBuffer != null) {
                            for (int i = 0; i < receiveScaleBuffer.length; i++) {
                                trace(TRACE_PREFIX, "Response[" + i + "] = " + Integer.toHexString(receiveScaleBuffer[i]));
                            }
                            trace(TRACE_PREFIX, "Response : " + ScaleMessageFormatter.format(receiveScaleBuffer));
                        } else if (deviceEnabled && tryOnceMore) {
                            consumeUnwantedData();
                            trace(TRACE_PREFIX, "Resend command");
                            int ret = communicationInstance.refreshConnection();
                            if (ret != 0) {
                                trace(TRACE_PREFIX, "refreshConnection failed" + ret);
                                return SCALE_XMIT;
                            }
                            sendAgain = true;
                            tryOnceMore = false;
                        }
                        do {
                            if (!deviceEnabled) {
                                return SCALE_DISABLE;
                            }
                            timestamp = System.currentTimeMillis();
                            trace(TRACE_PREFIX,
                                    "(" + timestamp
                                        + "- "
                                        + DateFormat.getTimeInstance().format(timestamp) + ") device is enabled !");
                            if (receiveScaleBuffer != null) {
                                if (receiveScaleBuffer[0] == 21) {
                                    trace(TRACE_PREFIX, "Receive NAK. Get Status");
                                    commandNow = CMD_GETSTATUS;
                                    sendAgain = true;
                                    returnValue = SCALE_NO_ACK;
                                    break;
                                } else if (receiveScaleBuffer[0] == 6) {
                                    trace(TRACE_PREFIX, "Receive ACK");
                                    returnValue = 0;
                                } else if (receiveScaleBuffer[0] == 2 && receiveScaleBuffer[1] == '1'
                                        && receiveScaleBuffer[2] == '1' && receiveScaleBuffer[3] == 27 && receiveScaleBuffer[4] == '2') {
                                    trace(TRACE_PREFIX, "Receive CheckSum request");
                                    String tmp = new String();
                                    tmp += (char) receiveScaleBuffer[5];
                                    randomLeft = (short) Integer.parseInt(tmp, 16);
                                    tmp = new String();
                                    tmp += (char) receiveScaleBuffer[6];
                                    randomRight = (short) Integer.parseInt(tmp, 16);
                                    trace(TRACE_PREFIX, "randomLeft = " + randomLeft + ", randomRight = " + randomRight);
                                    sendAgain = true;
                                    commandNow = CMD_CHECKSUM;
                                    returnValue = SCALE_NODATA;
                                } else {
                                    trace(TRACE_PREFIX, "Unexpected response");
                                    returnValue = SCALE_RESPONSE_ERROR;
                                }
                                break;
                            } else { //rx timeout
                                trace(TRACE_PREFIX, " receiveScaleBuffer is null");
                                returnValue = SCALE_NODATA;
                            }
                            receiveScaleBuffer = readResponse(1500, delimiters);

                        } while ((System.currentTimeMillis() - startTime + consumedTime < timeout) || (timeout == -1));

                        consumedTime += System.currentTimeMillis() - startTime;

                        if (returnValue == SCALE_NO_ACK) {
                            commandNow = CMD_GETSTATUS;
                            sendAgain = true;
                        }

                        if (consumedTime >= timeout) {
                            if (commandNow == CMD_GETSTATUS) {
                                lastGetStatus = true;
                                sendAgain = true;
                                break;
                            }
                            timeoutOccured = true;
                            sendAgain = false;
                        }
                        if (sendAgain) {
                            break;
                        }
                        if (returnValue != 0) { // other error occured
                            return returnValue;
                        }
                        // Check for timeout
                        if (timeoutOccured) {
                            return SCALE_NODATA;
                        }
                    }
                    justEnquireCommand = false;
                    startTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(sleeptime);
                    } catch (Exception e) {
                    }
                    consumedTime += System.currentTimeMillis() - startTime;
                    sendScaleBuffer = new String();
                    sendScaleBuffer += EOT;

                    sendScaleBuffer += EOT;

                    sendScaleBuffer += ENQ;

                    if (tracer != null) {
                        if (sendScaleBuffer.length() > 0) {
                            String buf = "[";
                            String tmp = "";
                            for (int i = 0; i < sendScaleBuffer.length(); i++) {
                                tmp = Integer.toHexString(sendScaleBuffer.charAt(i) & 0x0000FF);
                                debug(TRACE_PREFIX, " Command [ " + i + " ] = " + tmp);
                                buf += tmp + ", ";
                            }
                            //tracer: command
                            trace(TRACE_PREFIX, "Command hex: " + buf.substring(0, buf.length() - 2) + "]");
                            trace(TRACE_PREFIX, "Command dec: " + Arrays.toString(sendScaleBuffer.getBytes()));
                            trace(TRACE_PREFIX, "Command : " + ScaleMessageFormatter.format(sendScaleBuffer.getBytes()));
                        }
                    }
                    /* send enquiry command  */
                    consumeUnwantedData();
                    startTime = System.currentTimeMillis();
                    if (writeCommand(sendScaleBuffer) != 0) {
                        return SCALE_XMIT;
                    }
                    //Sending was successful at this point.
                    long timestamp = System.currentTimeMillis();
                    trace(TRACE_PREFIX, "(" + timestamp + "- " + DateFormat.getTimeInstance().format(timestamp) + ") Wait for response");
                    do {
                        if ((receiveScaleBuffer = readResponse(1500, delimiters)) != null) {
                            if (receiveScaleBuffer.length == 1 && receiveScaleBuffer[0] == 21) {
                                trace(TRACE_PREFIX, "Receive NAK");
                                returnValue = SCALE_NO_ACK;
                                commandNow = CMD_GETSTATUS;
                                sendAgain = true;
                                try {
                                    Thread.sleep(sleeptime);
                                } catch (Exception e) {
                                }
                            } else if (receiveScaleBuffer.length >= 20 && receiveScaleBuffer[0] == 2
                                    && receiveScaleBuffer[1] == '0' && receiveScaleBuffer[2] == '2' && receiveScaleBuffer[3] == 27
                                    && receiveScaleBuffer[5] == 27 && receiveScaleBuffer[11] == 27
                                    && receiveScaleBuffer[18] == 27
                                    && receiveScaleBuffer[receiveScaleBuffer.length - 1] == 3) {
                                String reciveString = new String(receiveScaleBuffer);
                                trace(TRACE_PREFIX, "reciveString = " + reciveString
                                        + "len = " + reciveString.length());
                                String temp = reciveString.substring(19, receiveScaleBuffer.length - 1);
                                trace(TRACE_PREFIX, "Sales price = " + temp);
                                dataOut.salesPrice = Long.parseLong(temp);
                                temp = reciveString.substring(12, 18);
                                trace(TRACE_PREFIX, "Unit price = " + temp);
                                dataOut.unitPrice = Long.parseLong(temp);

                                temp = reciveString.substring(6, 11);
                                trace(TRACE_PREFIX, "Weight = " + temp);
                                dataOut.weightValue = Long.parseLong(temp);

                                switch (receiveScaleBuffer[4]) {
                                    case '0':
                                        dataOut.measureUnit = POUND_1_8;
                                        break;
                                    case '1':
                                        dataOut.measureUnit = POUND_1_10;
                                        break;
                                    case '2':
                                        dataOut.measureUnit = POUND_1_500;
                                        break;
                                    case '3':
                                        dataOut.measureUnit = KG;
                                        break;
                                    default:
                                        break;
                                }
                                returnValue = 0;
                            } else if (receiveScaleBuffer[0] == 2 && receiveScaleBuffer[1] == '1'
                                    && receiveScaleBuffer[2] == '1' && receiveScaleBuffer[3] == 27
                                    && receiveScaleBuffer[5] == 3) {
                                if (receiveScaleBuffer[4] == '1') {
                                    returnValue = 0;
                                    trace(TRACE_PREFIX, "Receive CHECKSUM OK");
                                    commandNow = CMD_WEIGHT;
                                    sendAgain = true;
                                } else if (receiveScaleBuffer[4] == '0') {
                                    returnValue = SCALE_BAD_CHECKSUM;

                                    trace(TRACE_PREFIX, "Receive BAD CHECKSUM");
                                    commandNow = CMD_WEIGHT;
                                    sendAgain = true;
                                } else {
                                    returnValue = SCALE_RESPONSE_ERROR;

                                    trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
                                }
                            } else {
                                trace(TRACE_PREFIX, "Receive unknown response");
                                for (int i = 0; i < receiveScaleBuffer.length; i++) {
                                    trace(TRACE_PREFIX, "response [ " + i + " ] = "
                                            + Integer.toHexString(receiveScaleBuffer[i]));
                                }
                                returnValue = SCALE_RESPONSE_ERROR;
                            }
                            break;
                        } else { // No response
                            returnValue = SCALE_NODATA;
                        }
                    } while ((System.currentTimeMillis() - startTime + consumedTime < timeout) || (timeout == -1));

                    consumedTime += System.currentTimeMillis() - startTime;

                    if (returnValue == SCALE_NO_ACK) {
                        commandNow = CMD_GETSTATUS;
                    }
                    if (consumedTime >= timeout) {
                        if (commandNow == CMD_GETSTATUS) {
                            lastGetStatus = true;
                            sendAgain = true;
                            break;
                        }
                        timeoutOccured = true;
                        sendAgain = false;
                    }
                    break;
                case CMD_CHECKSUM:
                    trace(TRACE_PREFIX, "Command is CMD_CHECKSUM");
                    returnValue = checkSum(randomLeft, randomRight, timeout);
                    if (returnValue == SCALE_RESPONSE_ERROR) {
                        return returnValue;
                    } else {
                        commandNow = CMD_WEIGHT;
                        sendAgain = true;
                    }
                    break;
                case CMD_GETSTATUS:
                    trace(TRACE_PREFIX, "Get scale status");
                    String sendBuffer = new String();
                    byte[] receiveBuffer = null;
                    startTime = System.currentTimeMillis();

                    sendBuffer += EOT;

                    sendBuffer += EOT;

                    sendBuffer += STX;

                    sendBuffer += '0';

                    sendBuffer += '8';

                    sendBuffer += ETX;

                    consumeUnwantedData();
                    if (writeCommand(sendBuffer) != 0) {
                        return SCALE_XMIT;
                    }
                    //Sending was successful at this point.
                    if ((receiveBuffer = readResponse(1500, delimiters)) != null) {

                        if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '2'
                                && receiveBuffer[5] == '1' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_REMOVE_WEIGHT");
                            returnValue = SCALE_REMOVE_WEIGHT;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '1'
                                && receiveBuffer[5] == '1' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_INVALID_UNITPRICE");
                            returnValue = SCALE_INVALID_UNITPRICE;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '1'
                                && receiveBuffer[5] == '2' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_INVALID_TARE");
                            returnValue = SCALE_INVALID_TARE;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '1'
                                && receiveBuffer[5] == '3' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_INVALID_TEXT");
                            returnValue = SCALE_INVALID_TEXT;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '3'
                                && receiveBuffer[5] == '0' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_WEIGHT_LOW");
                            returnValue = SCALE_WEIGHT_LOW;
                            justEnquireCommand = false;
                            sendAgain = true;
                            if (lastGetStatus) {
                                sendAgain = false;
                                break;
                            }
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '3'
                                && receiveBuffer[5] == '1' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_LESS_ZERO");
                            returnValue = SCALE_LESS_ZERO;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '2'
                                && receiveBuffer[5] == '0' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_IN_MOTION");
                            returnValue = SCALE_IN_MOTION;
                            justEnquireCommand = true;
                            sendAgain = true;
                            if (lastGetStatus) {
                                sendAgain = false;
                                break;
                            }
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '2'
                                && receiveBuffer[5] == '2' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_MEASUREMENT_NOT_FINISHED");
                            returnValue = SCALE_MEASUREMENT_NOT_FINISHED;
                            justEnquireCommand = true;
                            sendAgain = true;
                            if (lastGetStatus) {
                                sendAgain = false;
                                break;
                            }
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '3'
                                && receiveBuffer[5] == '2' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_OVER_WEIGHT");
                            returnValue = SCALE_OVER_WEIGHT;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '0'
                                && receiveBuffer[5] == '3' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_ERROR_LOAD_CELL status");
                            returnValue = SCALE_ERROR_LOAD_CELL;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '3'
                                && receiveBuffer[5] == '3' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_INVALID_WEIGHT status");
                            returnValue = SCALE_INVALID_WEIGHT;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '3'
                                && receiveBuffer[5] == '4' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive SCALE_PRICE_HIGH status");
                            returnValue = SCALE_PRICE_HIGH;
                            break;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[4] == '0'
                                && receiveBuffer[5] == '0' && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX, "Receive NO_ERROR status");
                            returnValue = SCALE_NODATA;
                            //NO_ERROR is not perceived as an error by parent logic, therefore send again!
                            sendAgain = true;
                        } else if (receiveBuffer.length == 7 && receiveBuffer[0] == 2 && receiveBuffer[1] == '0'
                                && receiveBuffer[2] == '9' && receiveBuffer[3] == 27 && receiveBuffer[6] == 3) {
                            trace(TRACE_PREFIX,
                                    "Receive scale status code: "
                                        + receiveBuffer[4] + receiveBuffer[5]);
                            returnValue = SCALE_ERROR;
                            break;
                        } else {
                            returnValue = SCALE_PROTOCOL_ERROR;
                            break;
                        }
                        try {
                            Thread.sleep(sleeptime);
                        } catch (Exception e) {
                        }
                        commandNow = CMD_WEIGHT;
                        consumedTime += System.currentTimeMillis() - startTime;
                        if (consumedTime >= timeout) {
                            timeoutOccured = true;
                            sendAgain = false;
                        } // End if "(consumedTime += System.currentTimeMillis() - startTime) >= timeout"                
                    } else { // No response to the status request
                        returnValue = SCALE_NODATA;
                    } // End if "(receiveBuffer != null)"
                    break;
                default:
                    break;
            } // End switch(command)
        } while (sendAgain);
        return returnValue;
    } // end readWeight

    @Override
    public void setDeviceEnabled(boolean state) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->setDeviceEnabled]";
        if (state) {
            trace(TRACE_PREFIX, "Set device enable");
            deviceEnabled = true;
        } else {
            trace(TRACE_PREFIX, "Set device disable");
            deviceEnabled = false;
        }
    }

    @Override
    public int zeroScale() {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->zeroScale]";
        if (!deviceEnabled) {
            return SCALE_DISABLE;
        }
        long startTime = 0;
        int returnValue = 0;
        long localReadTimeout = 0;

        localReadTimeout = 1500L;
        String sendBuffer = new String();
        byte[] receiveBuffer = null;

        sendBuffer += EOT;

        sendBuffer += STX;

        sendBuffer += '4';
        sendBuffer += '0';
        sendBuffer += ETX;

        returnValue = 0;
        consumeUnwantedData();
        startTime = System.currentTimeMillis();
        trace(TRACE_PREFIX, "Start zeroScale sequence at timestamp: " + startTime);
        if (writeCommand(sendBuffer) != 0) {
            return SCALE_XMIT;
        }
        //Sending was successful at this point.
        receiveBuffer = readResponse((int) localReadTimeout, delimiters);
        if (receiveBuffer != null) {
            trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
            for (int i = 0; i < receiveBuffer.length; i++) {
                trace(TRACE_PREFIX, "Response[" + i + "] = " + Integer.toHexString(receiveBuffer[i]));
            }
            if (receiveBuffer.length == 10 && receiveBuffer[0] == 2) { //zero scale was successfully set
                returnValue = 0;
            } else if (receiveBuffer.length == 1 && receiveBuffer[0] == 21) {
                returnValue = SCALE_NO_ACK;
            } else {
                trace(TRACE_PREFIX, "Received unexpected response");
                returnValue = SCALE_PROTOCOL_ERROR;
            }
        }
        if (returnValue != 0) { // the first command failed: the second is not sent
            return returnValue;
        }

        sendBuffer = new String();
        receiveBuffer = null;

        sendBuffer += EOT;

        sendBuffer += STX;

        sendBuffer += '4';
        sendBuffer += '3';
        sendBuffer += ESC;
        sendBuffer += 2;
        sendBuffer += ETX;

        returnValue = 0;
        consumeUnwantedData();
        startTime = System.currentTimeMillis();
        trace(TRACE_PREFIX, "Start zeroScale sequence at timestamp: " + startTime);
        if (writeCommand(sendBuffer) != 0) {
            return SCALE_XMIT;
        }
        //Sending was successful at this point.
        receiveBuffer = readResponse((int) localReadTimeout, delimiters);
        if (receiveBuffer != null) {
            trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
            for (int i = 0; i < receiveBuffer.length; i++) {
                trace(TRACE_PREFIX, "Response[" + i + "] = " + Integer.toHexString(receiveBuffer[i]));
            }
            if ((receiveBuffer.length == 1 || receiveBuffer.length == 7) && receiveBuffer[0] == 6) {
                returnValue = 0;
            } else if (receiveBuffer.length == 1 && receiveBuffer[0] == 21) {
                returnValue = SCALE_NO_ACK;
            } else {
                trace(TRACE_PREFIX, "Received unexpected response");
                returnValue = SCALE_PROTOCOL_ERROR;
            }
        } else { //No response
            trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
            returnValue = SCALE_NODATA;
        }
        return returnValue;
    }

    @Override
    public void setTracerInstance(Tracer tracer) {
        this.tracer = tracer;
        communicationInstance.setTracer(tracer);
    }

    @Override
    public int showVersion(boolean state) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->showVersion]";
        String sendScaleBuffer = new String();
        byte[] receiveScaleBuffer = null;

        int returnValue = 0;

        //Construct command
        sendScaleBuffer += EOT;

        sendScaleBuffer += EOT;

        sendScaleBuffer += STX;

        sendScaleBuffer += '2';

        sendScaleBuffer += '0';

        sendScaleBuffer += ESC;

        if (state == true) {
            sendScaleBuffer += '1';
        } else {
            sendScaleBuffer += '0';
        }

        sendScaleBuffer += ETX;

        /* send SCALE_SHOWVERSION_GET command   */
        consumeUnwantedData();
        if (writeCommand(sendScaleBuffer) != 0) {
            return SCALE_XMIT;
        }

        long startTime = System.currentTimeMillis();
        // Sending was successful at this point. Wait for ACK.
        while (System.currentTimeMillis() - startTime < 2000L) {
            if ((receiveScaleBuffer = readResponse(1500, delimiters)) != null) {
                if (receiveScaleBuffer[0] == 6) {
                    returnValue = 0;
                    trace(TRACE_PREFIX, "Receive ACK");
                    break;
                } else if (receiveScaleBuffer[0] == 21) {
                    trace(TRACE_PREFIX, "Receive NAK. Send again");
                    consumeUnwantedData();
                    if (writeCommand(sendScaleBuffer) != 0) {
                        return SCALE_XMIT;
                    }
                    returnValue = SCALE_NO_ACK;
                } else {
                    trace(TRACE_PREFIX, "No response");
                    returnValue = SCALE_RESPONSE_ERROR;
                }
            } else { // No response
                returnValue = SCALE_NODATA;
            }
        }
        return returnValue;
    }

    private void trace(String prefix, String text) {
        if (tracer == null) {
            return;
        }
        tracer.write(prefix, text);

    }

    private void debug(String prefix, String text) {
        if (tracer == null) {
            return;
        }
        tracer.debug(prefix, text);
    }

    private int writeCommand(String command) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->writeCommand]";
        //debug
        String buf = "[";
        String tmp = "";
        for (int i = 0; i < command.length(); i++) {
            tmp = Integer.toHexString(command.charAt(i) & 0x0000FF);
            debug(TRACE_PREFIX, " Command [ " + i + " ] = " + tmp);
            buf += tmp + ", ";
        }
        //tracer: command
        trace(TRACE_PREFIX, "Command hex: " + buf.substring(0, buf.length() - 2) + "]");
        trace(TRACE_PREFIX, "Command dec: " + Arrays.toString(command.getBytes()));
        trace(TRACE_PREFIX, "Command : " + ScaleMessageFormatter.format(command.getBytes()));

        try {
            setWaitForData(true);
            if (communicationInstance.writeContent(command.getBytes()) != 0) {  // Send the command to the scale.
                trace(TRACE_PREFIX, "Send with error");
                return SCALE_XMIT;
            }
        } catch (IOException e) {
            trace(TRACE_PREFIX, "Send with error (" + e + ")");
            return SCALE_XMIT;
        }
        trace(TRACE_PREFIX, "Send with success");
        return 0;
    }

    @Override
    public int writeToScaleDisplay(String text) {
        if (!deviceEnabled) {
            return SCALE_DISABLE;
        }
        String sendScaleBuffer = new String();
        byte[] receiveScaleBuffer = null;

        long startTime = 0;
        int returnValue = 0;

        sendScaleBuffer += EOT;

        sendScaleBuffer += STX;

        sendScaleBuffer += '8';

        if (text == null) {
            sendScaleBuffer += '1';
        } else {
            sendScaleBuffer += '0';
            // Start the text with an ESC to signal the message
            sendScaleBuffer += ESC;
            // length limitation
            sendScaleBuffer += formatASCII(text, 21);

            sendScaleBuffer += ESC;

            sendScaleBuffer += "      ";

            sendScaleBuffer += ESC;

            sendScaleBuffer += "        ";
        }
        // Add ETX.
        sendScaleBuffer += ETX;

        consumeUnwantedData();
        /* send SCALE_DISPLAY_TEXT_SEND command   */
        if (writeCommand(sendScaleBuffer) != 0) {
            return SCALE_XMIT;
        }
        //Sending was successful at this point. Wait for any response.
        startTime = System.currentTimeMillis();
        while ((System.currentTimeMillis() - startTime) < 2000L) {
            if ((receiveScaleBuffer = readResponse(1500, delimiters)) != null) {
                returnValue = 0;
                break;
            } else { // No response
                returnValue = SCALE_NODATA;
            }
        }
        return returnValue;
    }

    private void consumeUnwantedData() {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->consumeUnwantedData]";
        // isDataAvailable tells whether there is unread data to discard
        // before we attempt to send some data
        if (getIsDataAvailable()) {
            //Clear receive buffer
            if (communicationInstance != null) {
                try {
                	byte[] tempBuff = communicationInstance.readContent();
                	debug(TRACE_PREFIX, "Data : " + Arrays.toString(tempBuff));
                } catch (IOException ioEx) {
                    trace(TRACE_PREFIX, "IOException occured: " + ioEx.getMessage());
                }
                trace(TRACE_PREFIX, "Consumed unwanted data from port");
                setIsDataAvailable(false);
            }
        }
    }
    
    private synchronized boolean getWaitForData() {
        return waitForData;
    }

    private synchronized void setWaitForData(boolean flag) {
        waitForData = flag;
    }

    private synchronized void setIsDataAvailable(boolean flag) {
        isDataAvailable = flag;
    }
    
    private synchronized boolean getIsDataAvailable() {
        return isDataAvailable;
    }

	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent event) {
        String TRACE_PREFIX = "[MettlerScaleD06Imp->fireBasePipeEvent]";
        long timestamp = System.currentTimeMillis();
        if (event.getEventType() == BasePipeEvent.DATA_AVAILABLE) {
            trace(TRACE_PREFIX, "New data is available at timestamp = " + timestamp
            		+ "-"
                    + DateFormat.getTimeInstance().format(timestamp));
            setWaitForData(false);
            setIsDataAvailable(true);
        }
	}


}
