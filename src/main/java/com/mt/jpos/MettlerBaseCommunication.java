package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;

/**
 * General communication interface. This interface has to be implemented by
 * the PIPE and the COM classe.
 */
public interface MettlerBaseCommunication {


   /**
   * Open connection to scale:
   *  @param ownerName - name to reserve this interface
   *  @param timeout - ms to timeout
   *  @param link - notification object to be send when an event happens
   *  @return JPOS_SUCCESS when success or appropriate error
   */
  public int    openConnection( String ownerName, int timeout, BaseCommunicationEventCallback link );

  /**
    * Close connection.
    */
  public int    closeConnection( );

  /**
    * Set configuration parameters for this communication interface:
    *	@param configParams - connection parameters
    *  @return Returns JPOS_SUCCESS when success or appropriate error
    */
  public int setConnectionParameters( MettlerScaleParams configParams );

	
  /**
    * Write data to scale:
    * @param data - data bytes to be sent
    * @return Returns JPOS_SUCCESS when success or appropriate error
    * @throws IOException
    */
  public int writeContent( byte[] data )
	throws IOException;


  /**
    * Read data from scale.
    * @return byte array with the data read
    * @throws IOException
    */
  public byte[] readContent( )
	throws IOException;

  /**
    * Refreshes the connection.
    * @return Returns JPOS_SUCCESS when success or appropriate error
    */	
  public int refreshConnection( );

  /**
   * Sets tracer instance
   */
  public void setTracer(Tracer tracerInstance);

}
