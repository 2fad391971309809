package com.mt.jpos;

/**
 * This interface is used to implement event listeners
 */
public interface BaseSerialEventCallback {

  /**
   * This is a serial-only listener; MettlerBaseSerialIO reports through
   * BaseCommunicationEventCallback instead.
   */
  public void fireBaseSerialEvent( BaseSerialEvent ev );
	
}
