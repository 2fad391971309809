package com.mt.jpos;

import java.util.EventObject;

/**
 * This class is used to indicate asynchronous processes within the serial 
 * port communication.
 */
public class BaseSerialEvent extends EventObject
	{
	/** Unknown serial events */
	public static final int UNKNOWN = 0;
   /** Event which indicate data available */
	public static final int DATA_AVAILABLE = 1;
   /** Event which indicates serial status change. */
	public static final int SERIAL_STATUS_CHANGE = 2;
	
	private int    eventType;
	protected Object source;

    /**
     * Create a new serial event object.
     * @param source the instance of the object which create this event
     * @param eventType the type of the event to be generated
     */
	public BaseSerialEvent( Object source, int eventType )
		{
	    super( source );
		 // Accepts UNKNOWN through SERIAL_STATUS_CHANGE only, so new types need this bound moved.
		 if( eventType < UNKNOWN || eventType > SERIAL_STATUS_CHANGE )
		 	throw new IllegalArgumentException( "invalid type" );
		 this.eventType = eventType;
		 // Also stored here for getSource; the EventObject constructor throws
		 // IllegalArgumentException on a null source before this line is reached.
		 this.source = source;
		}
	
	/**
	  * Get the event type of the object
	  */
	public int getEventType( )
		{
		return eventType;
		}
	
	/**
	  * Get reference to the object which created this event.
	  */
    @Override
    public Object getSource( )
      {
   	  return source;
      }

}
