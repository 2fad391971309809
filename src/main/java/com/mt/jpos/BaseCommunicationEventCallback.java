package com.mt.jpos;

/**
 * This interface is used to implement event listeners
 */
public interface BaseCommunicationEventCallback {

  /**
   * Receives events raised by MettlerBaseSerialIO.
   */
  public void fireBaseSerialEvent( BaseSerialEvent ev );
	
  /**
   * Receives events raised by the pipe polling thread.
   */
  public void fireBasePipeEvent( BasePipeEvent ev );
	
}
