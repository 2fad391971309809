package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.TooManyListenersException;

/**
 * This class manages the serial interface and provides functionallity for 
 * sending/recieving data.
 * The methods provides also the open/close operations for the interface. 
 */
public class MettlerBaseSerialIO implements MettlerBaseCommunication, SerialPortEventListener, MettlerScaleConst
{
  // serial comunication parameters
  private int baudrate;         // current comport baudrate
  private int dataBits;         // current comport data bits
  private int stopBits;         // current comport stopbits
  private int parity;           // current comport parity
  private int flowControlMode;  // current comport flow control mode

  // general internal variables
  private String     ownerName  = null;         // string with assigned owner  
  private String     portName  = null;          // string with port name e.g. COM1
  private boolean    isOpen   = false;         // result of open port

  private int     receiveTimeout; // in ms

  private boolean communicationState = true;        // true if communication is allowed
  private CommPortIdentifier      portIdentifier = null;
  private RXTXPort                     rxtxPort = null;
  private BaseCommunicationEventCallback callbackLink = null;
  private OutputStream            outputStream = null;
  private InputStream             inputStream = null;
  private String             strCOMPort;  
  private long               refreshInterval;
  /**
   * Time of the last open or refresh, not of the last write.
   */
  private long               lastCommTimestamp; // for refresh after specified period of time  
  private Tracer tracer = null;

  public MettlerBaseSerialIO( )
  {
    // assign default values
    ownerName = null;
    portName  = null;
    isOpen   = false;
    callbackLink = null;
    communicationState = true;
    receiveTimeout = 1000;
    portIdentifier = null;
    rxtxPort = null; 
    outputStream = null;
    inputStream = null;

    // These defaults apply until setConnectionParameters succeeds.
    setDefaultConnectionParameters( );
  } 
  
  /**
   * Returns 1 if not open and -5 if any close step throws; isOpen is cleared first either way.
   */
  public int closeConnection( )
  {
    // verify if serial port is open
    if(isOpen==false)
      return( ERR_CONN_CLOSED );

    try 
    {
      isOpen = false;
      portIdentifier = null;
      // close buffers
      inputStream.close();
      outputStream.close();
      // close serial port and remove listener
      rxtxPort.notifyOnDataAvailable( false );
      rxtxPort.notifyOnDSR( false );
      rxtxPort.removeEventListener();
      rxtxPort.close();
      rxtxPort = null;
    }
    catch (Exception e)
    {
      traceDebug("closeConnection","Error colsing connection:"+e.getMessage());
      return( ERR_GENERIC );
    }

    return( 0 );
  } 

  @Override
  public void finalize( )
  {
    closeConnection( );
  }

  /**
    * Retrieves which state the communication connection has.
    * @return Returns true when communication is selected or false if not.
    */
  public boolean getCommunicationState( )
  {
    return( communicationState );
  } 

  /**
   * Returns -4 on bad arguments, -1 if this owner already holds the port, -3 if the name is
   * unknown or not a serial port, -2 if the port is in use, and -5 otherwise.
   */
  public int openConnection( String ownerName, int timeout, BaseCommunicationEventCallback link )
  {
    if( ownerName == null ||
	strCOMPort == null ||
	timeout < 0 ||
	link == null )
      return( ERR_INVALID_PARAMETER ); 
			
    // already opened by the same owner
    if( isOpen && this.ownerName != null && this.ownerName.equals(ownerName) ) 
      return( ERR_CONN_ALREADY_OPEN ); 
			
    // a port still held for another owner is closed, not just forgotten
    closeConnection( );
    callbackLink = link; 
    try 
    { 
      this.ownerName = ownerName; 
      portName = strCOMPort;
      portIdentifier = CommPortIdentifier.getPortIdentifier( portName );
      // check if it is a serialport
      if( portIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL )
      {
	portIdentifier = null;
	return( ERR_INVALID_PORT );
      }

      // trying to open comport 
      rxtxPort = portIdentifier.open( this.ownerName, timeout );
      rxtxPort.addEventListener( this );
      rxtxPort.setSerialPortParams( 
		baudrate, dataBits, 
		stopBits, parity );
      rxtxPort.setFlowControlMode( flowControlMode );

      // Bounds blocking reads in readContent to receiveTimeout ms.
      rxtxPort.enableReceiveTimeout( receiveTimeout );
      rxtxPort.notifyOnDataAvailable( true );
      rxtxPort.notifyOnDSR( true );

      // get input/output stream
      inputStream = rxtxPort.getInputStream( );
      outputStream = rxtxPort.getOutputStream( );

    } catch( NoSuchPortException e)
    {
      return( ERR_INVALID_PORT );
    } catch( PortInUseException e)
    {
      portIdentifier = null;
      return( ERR_PORT_IN_USE );
    } catch( TooManyListenersException e)
    {
      rxtxPort.close( );
      portIdentifier = null;
      return( ERR_GENERIC );
    } catch( UnsupportedCommOperationException e)
    {
      rxtxPort.close( );
      portIdentifier = null;
      return( ERR_GENERIC ); 
    } catch( Exception e) {
      rxtxPort.close( );
      portIdentifier = null;
      return( ERR_GENERIC ); 
    } 

    isOpen = true;
    communicationState = true;
    // Initialize the refresh timestamp
    lastCommTimestamp = System.currentTimeMillis();
    return( 0 );
  }


  /**
    * Closes and reopens the port connection.
    * @return Returns JPOS_SUCCESS when success or appropriate error
    */
  public int refreshConnection( )
  {
    traceInfo("[MettlerBaseSerialIO->refreshConnection]", "RefreshConnection at "+DateFormat.getTimeInstance().format(System.currentTimeMillis()));
    int ret = closeConnection();
    if ( ret == 0 )
    {
      // Reopens using receiveTimeout as the open wait, not the timeout given originally. A failed
      // close returns its code without reopening.
      ret = openConnection(ownerName, receiveTimeout, callbackLink);
    }
    return ret;
  }

  /**
    * Reads all data currently available from the serial port.
    * @return the bytes read, or null when the port is closed, communication
    * is not allowed or no data is available.
   */
  synchronized public byte[] readContent( ) 
    throws IOException
  {
    byte[] receiveBuffer = null; 
    // check if communication is open
    if( isOpen == false ) 
      return( receiveBuffer );

    // check if communication is allowed 
    if( communicationState == false ) 
      return( receiveBuffer );

    // read the data 
    int receiveLength = inputStream.available( );

    if( receiveLength > 0 )   
    {
      // Reads exactly the count that available() reported, one byte at a time.
      receiveBuffer = new byte[receiveLength]; 
      for( int i = 0; i < receiveLength; i++ )
        receiveBuffer[i] = (byte) inputStream.read( );
      return( receiveBuffer );
    }

    return( receiveBuffer );
  } 

  /**
   * Called on the driver's event thread, not the caller's.
   */
  public void serialEvent( SerialPortEvent ev )
  {
      String TRACE_PREFIX = "[MettlerBaseSerialIO->fireBaseSerialEvent]";
      int evType = ev.getEventType( );

    traceInfo(TRACE_PREFIX, "Received serial event of type "+evType);
    switch( evType )
    {
      case SerialPortEvent.DATA_AVAILABLE:
	// When communication is disallowed, logEvent drains the pending bytes, so they are discarded
	// rather than left for readContent.
	if( communicationState == false )
	{
            logEvent(TRACE_PREFIX, "CommunicationState=false Data available but ignored : ", inputStream);
	}
      	else if( callbackLink != null )
        {
        	callbackLink.fireBaseSerialEvent( new BaseSerialEvent( this, BaseSerialEvent.DATA_AVAILABLE ) );
          }
	break;
    case SerialPortEvent.DSR:
        if( callbackLink != null )
        {
                callbackLink.fireBaseSerialEvent( new BaseSerialEvent( this, BaseSerialEvent.SERIAL_STATUS_CHANGE ) );
        }
	// Printed to the console, not to the tracer.
	System.out.println( "DSR is "+rxtxPort.isDSR() );
        break;
	case SerialPortEvent.BI:
	case SerialPortEvent.CD:
	case SerialPortEvent.CTS:
	case SerialPortEvent.FE:
        case SerialPortEvent.OE:
	case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
	case SerialPortEvent.PE:
	case SerialPortEvent.RI:
           // logEvent also consumes pending input here, so bytes waiting when one of these events
           // arrives never reach readContent.
           logEvent(TRACE_PREFIX, "Event ["+evType+"] ignored : ", inputStream);
	   break;
    default:
    break;    
    }
  } 

  public void setCommunicationState( boolean state )
  {
    if( state == true )
    {
      if( communicationState == true )
        return;

      communicationState = true;
    }
    else
    {
      communicationState = false;
    }
  } 

  /**
    * This method is used to configure the serial communication connection.
	* 	@param configParams MettlerScale configuration parameters
    * @return Returns JPOS_SUCCESS when success or appropriate error
	 *  @see com.mt.jpos.MettlerScaleParams
   */
  public int setConnectionParameters( MettlerScaleParams configParams )
  {
    // verify the member
    switch (configParams.baudRate)
    {
      // Any value outside these lists returns 2 before any field changes, so a rejected call keeps
      // the old settings.
      case 110:
      case 300: 
      case 600:
      case 1200:
      case 2400:
      case 4800:
      case 9600:
      case 14400:
      case 19200:
      case 38400:
      case 56000:
      case 57600:
      case 115200:
      case 128000:
      case 256000:
      break;    
      default:
      return( ERR_UNSUPORTED_PARAM );
    }
    switch (configParams.dataBits)
    {
      case 5:
      case 6:
      case 7:
      case 8:
      break;    
      default:
      return( ERR_UNSUPORTED_PARAM );
    }
    switch (configParams.parity)
    {
      // Accepted values match the SerialPort PARITY_ constants 0 to 4; stop bits 1 to 3 likewise
      // match the STOPBITS_ constants.
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      break;    
      default:
      return( ERR_UNSUPORTED_PARAM );
    }
    switch (configParams.stopBits)
    {
      case 1:
      case 2:
      case 3:
      break;    
      default:
      return( ERR_UNSUPORTED_PARAM );
    }

    // verify flow-control mode
    int mask = 0;
    mask |= RXTXPort.FLOWCONTROL_NONE;
    mask |= RXTXPort.FLOWCONTROL_XONXOFF_OUT; 
    mask |= RXTXPort.FLOWCONTROL_XONXOFF_IN;
    mask |= RXTXPort.FLOWCONTROL_RTSCTS_OUT;
    mask |= RXTXPort.FLOWCONTROL_RTSCTS_IN;
    // Any bit outside the five flow-control flags rejects the mode; the flags themselves may be
    // combined.
    if((configParams.flowControlMode & ~mask) != 0)
      return( ERR_UNSUPORTED_PARAM );

    baudrate = configParams.baudRate;
    dataBits = configParams.dataBits;
    stopBits = configParams.stopBits;
    parity = configParams.parity;
    flowControlMode = configParams.flowControlMode;
    // A new port name takes effect only at the next openConnection.
    strCOMPort = configParams.strCOMPort;
    // Converts minutes to ms, so 5 gives 300000; 0 disables the periodic refresh.
    refreshInterval = configParams.refreshInterval*60*1000;

    // While the port is open, the new line settings apply at once. If this returns -5, the fields
    // above already hold the new values.
    if( isOpen == true )
    {
      try
      {
        rxtxPort.setSerialPortParams(
            configParams.baudRate, 
            configParams.dataBits,
            configParams.stopBits, 
            configParams.parity );
        rxtxPort.setFlowControlMode( configParams.flowControlMode );
      }
      catch( UnsupportedCommOperationException e) 
      {
        return(ERR_GENERIC);
      }
    }

    return( 0 );
  }

  private void setDefaultConnectionParameters( )
  {
    baudrate = 9600;
    dataBits = 8;
    stopBits = 1;
    parity = 0;
    // Must stay within the flow-control mask checked in setConnectionParameters.
    flowControlMode = 3;
    strCOMPort = "COM1";
    refreshInterval = 0L;
    lastCommTimestamp = 0L;
  }

  /**
    * This method set the receive timeout.
	* @param receiveTimeout timeout to be applied
	* @return Returns JPOS_SUCCESS when success or appropriate error
	*  @see com.mt.jpos.MettlerScaleParams
   */
  public int setReceiveTimeout( int receiveTimeout )
  {
    // The value is always stored and is used both for reads and as the open wait in
    // refreshConnection; the port itself is updated only while open.
    try
    {
      // assign new receiveTimeout
      this.receiveTimeout = receiveTimeout;
      // assign to comport
      if( isOpen )
      {
          traceDebug("[MettlerBaseSerialIO->setReceiveTimeout]", "Receive Timeout set to "+receiveTimeout);
        rxtxPort.enableReceiveTimeout( receiveTimeout );
      }
      return( 0 );
    } catch( Exception e){
      return( ERR_GENERIC );
    }
  }

  synchronized public int writeContent( byte[] data )
  throws IOException
  {
    // verify if serial port is open
    if( isOpen == false )
    { 
      return( ERR_CONN_CLOSED );
    }

    // check if communication is allowed 
    if( communicationState == false )
      return( ERR_CONN_DISABLED );

    // The port is reopened once per interval regardless of traffic. With 300000 ms, a write more
    // than 5 minutes after the last open or refresh reconnects before sending.
    if( refreshInterval > 0 )
    {
      long crtTimestamp = System.currentTimeMillis();
      if (crtTimestamp > (lastCommTimestamp + refreshInterval))
      {
        // We reached the proposed refreshing time.
        refreshConnection();
        lastCommTimestamp = crtTimestamp;
      }
    }

    outputStream.write( data );

    return 0;
  }

  private void logEvent(String prefix, String optText, InputStream is)
  {
      byte[] receiveBuffer; 
      try
      {
          // Reads and discards whatever is pending. Read errors are ignored, and the bytes appear
          // only at debug level.
          int receiveLength = is.available( );
          receiveBuffer = new byte[receiveLength]; 
          is.read( receiveBuffer, 0, receiveBuffer.length );

          traceDebug(prefix, optText + Arrays.toString(receiveBuffer));
      } 
      catch (IOException ioEx) 
      {
      }
  }

    public void setTracer( Tracer tracerInstance ){
        this.tracer = tracerInstance;
    }

    private void traceInfo(String prefix, String message) {
        // Without a tracer, tracing does nothing.
        if ( tracer == null ) return;
        tracer.info(prefix, message);
    }

    private void traceDebug(String prefix, String message) {
        if ( tracer == null ) return;
        tracer.debug(prefix, message);
    }
}
