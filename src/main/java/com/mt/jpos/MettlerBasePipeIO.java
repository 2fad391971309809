package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pipes input stream version of <I>MettlerBaseIO</I>.
 */
public class MettlerBasePipeIO implements MettlerBaseCommunication, MettlerScaleConst
{
 /**
  * Thread waiting for data
  */
  protected class PipeEventThread extends Thread
  {
    boolean bIsAlive = true;
    boolean bIsSuspended = false;
    boolean bIsRunning = true;
    long    waitingtime = 100;

    /**
     * The thread starts itself on construction and keeps polling until kill is called.
     */
    PipeEventThread( )  { start( );     }
    synchronized void startThread( ) { bIsSuspended = false; }
    synchronized void stopThread( ){ bIsSuspended = true; } 
    public synchronized void kill( ) { bIsRunning = false; }
    /**
     * Polls every waitingtime ms. While communication is disallowed, pending input is read and
     * dropped. Otherwise the thread suspends itself before firing, so only one DATA_AVAILABLE is
     * raised per batch until readContent resumes it.
     */
    public void run( )
    {
      while( bIsRunning )
      {
        try
        {
          if( bIsSuspended== false )  // normal working 
          {
            // Until a stream exists, each pass waits about 1100 ms: 1000 here plus the 100 ms
            // sleep below.
            if( inStream == null )
              Thread.sleep(1000);
            else
            {  
              int receiveLength = inStream.available( ); 
              if( communicationState == false && receiveLength > 0 )
              {
                byte[] receiveBuffer = new byte[receiveLength]; 
                inStream.read( receiveBuffer, 0, receiveBuffer.length );
              }
              else if( receiveLength > 0 && callbackLink != null )
              {
                stopThread( );
                callbackLink.fireBasePipeEvent( 
                      new BasePipeEvent( this, BasePipeEvent.DATA_AVAILABLE ) );
                yield( );
              }
            }
          }
          // Exceptions are swallowed, so the loop ends only through kill; an interrupt just cuts a
          // sleep short.
          sleep(waitingtime); // check the event every 100ms
        }
        catch( java.lang.InterruptedException e)
        {}
        catch (Exception e)
        { }
      }
    }
  }
  
  // internal local variables
	private boolean communicationState;        // true if communication is allowed
  private String  strPipeInputFile;
  private String  strPipeOutputFile;
  private InputStream  inStream;
  private OutputStream  outStream;
  private String  ownerName = null;
  private PipeEventThread pipeEventThread =  null;
  private boolean isOpen;
  private BaseCommunicationEventCallback callbackLink;

  public MettlerBasePipeIO( )
  {
    isOpen = false;
    callbackLink = null;
    communicationState = true;
    strPipeInputFile = null;
    strPipeOutputFile = null;
    inStream = null;
    outStream = null;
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
  * Open Pipe to readfrom and write.
  * @param ownerName - name for assignment pipe object
  * @param timeout   - must not be negative
  * @param link      - callbacklink for event firing
  * @return success when opened.
  * @see #closeConnection
  * @see #setConnectionParameters
  */
  public int openConnection( String ownerName, int timeout, BaseCommunicationEventCallback link )
  {
    // Returns -4 on bad arguments, -1 if this owner already holds it, 4 when a pipe file is
    // missing, and -5 on other failures such as unset paths.
    if( ownerName == null ||
		  timeout < 0 ||
			link == null )
			return( ERR_INVALID_PARAMETER );
			
		// already opened by the same owner
		if( isOpen && this.ownerName != null && this.ownerName.equals(ownerName) )
			return( ERR_CONN_ALREADY_OPEN );
			
		// Closed first (streams still held for another owner too) so that a failed open leaves the
		// object closed.
		closeConnection( );
		callbackLink = link;
		
    try 
    { 
      this.ownerName = ownerName; 
      // Paths come from setConnectionParameters, which must be called before opening.
      inStream = new FileInputStream( new File( strPipeInputFile ) );
      outStream = new FileOutputStream( new File( strPipeOutputFile ) );
    } catch( FileNotFoundException e)
    { 
      // the input file may have been opened already
      try { if( inStream != null ) inStream.close( ); } catch( IOException ex ) { }
      inStream = null;
      return( ERR_INVALID_FILE );
    } catch( Exception e)
    { 
      return( ERR_GENERIC );
    } 

    isOpen = true;
    communicationState = true;
    // The polling thread is created only after both streams exist.
    pipeEventThread = new PipeEventThread(); 
		return( 0 );
  }

 /**
  * Closes Pipe connection.
  * @return success when done.
  * @see #openConnection
  */
  public int closeConnection( )
	{
    // check port state
    if( isOpen == false )
    return( ERR_CONN_CLOSED );
		
    try
    {
      isOpen = false;
      // close thread
      if( pipeEventThread != null )
      {
        try
        {
          // Kill, interrupt and join run in that order so the thread has stopped before the
          // streams below are closed.
          pipeEventThread.kill( ); // end the internal thread
          if( pipeEventThread.isAlive( ) )
          pipeEventThread.interrupt( );
          pipeEventThread.join( );
          pipeEventThread = null;
        }
        catch( java.lang.InterruptedException e)
        { }
        catch( Exception e)
        { }
      } 

      // close pipe
      inStream.close( );
      outStream.close( );
      inStream = null;
      outStream = null;

		} 
    catch (Exception e)
		{
		  // isOpen is already false here, so a failed close returns 1 if called again.
		  return( ERR_GENERIC );
		}
    return( 0 );
  }

 /**
  * Nothing to refresh for pipes.
  * @return success.
  */
  public int refreshConnection( )
  {
    
    return( 0 );
  }

 /**
  * Reads data from Pipe.
  * @return byte array with the data
  * @throws IOException
  * @see #writeContent
  * @see #openConnection
  */
  synchronized public byte[] readContent( )
    throws IOException
	{
    // Stays null when the pipe is closed, communication is disallowed or nothing is pending.
    byte[] receiveBuffer = null; 

		// looking for port 
		if( isOpen == false )
			return( receiveBuffer );
    
    // read content only when communications are allowd 
    if( communicationState == false )
      return( receiveBuffer );

    int receiveLength = inStream.available( ); 
    
    if( receiveLength > 0 )   
    {
      receiveBuffer = new byte[receiveLength]; 
      inStream.read( receiveBuffer, 0, receiveBuffer.length );
    }
    
    // resumes the event thread
    pipeEventThread.startThread();
		return( receiveBuffer );
  }

 /**
  * Writes to Pipe.
  * @param data Data bytes to be sent
  * @return returns success.
  * @throws IOException
  * @see #readContent
  * @see #openConnection
  */
  synchronized public int writeContent( byte[] data )
    throws IOException
	{
    // verify if pipe is open
    if(isOpen==false)
    {
      // Returns 1 when closed, 3 when disallowed and 0 once written.
      return ERR_CONN_CLOSED;
    }

    // check if communication is allowed
    if( communicationState == false )
      return( ERR_CONN_DISABLED );

    // send now the data
    outStream.write( data );

    return 0;
  }

  /**
    * Sets communication state (true=communication allowed if false no data 
    * sending).
    * @param state - desired state
    */
  public void setCommunicationState( boolean state )
  {
    // Only the flag changes; the streams stay open and the polling thread discards input while it
    // is false.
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
    * Update the neccessary configuration parameters.
    * @param configParams configuration parameters
    * @return returns success.
    * @see #openConnection
    */  
  public int setConnectionParameters( MettlerScaleParams configParams )
  { 
    // Stored only; the new paths take effect at the next openConnection.
    strPipeInputFile = configParams.strPipeInputFile; 
    strPipeOutputFile = configParams.strPipeOutputFile; 

	  return( 0 );     
	}

  /**
   * Tracing is not used for pipes, so the instance is ignored.
   */
  public void setTracer(Tracer tracer) {
  }
  
}
