package com.mt.jpos;

import java.util.EventObject;

/**
 * Event class for pipes.
 */
public class BasePipeEvent extends EventObject
	{
	/** Unknows event */
	public static final int UNKNOWN = 0;
   /** Event to signal new data available. */
	public static final int DATA_AVAILABLE = 1;
   /** Event to signal pipe status change. */
	public static final int PIPE_STATUS_CHANGED = 2;
	
	private int    eventType;
	protected Object source;

   /** 
    * Create a new pipe event object.
    * @param source      instance of the object which creating this event
    * @param eventType   type of the event to be generated
    */
	public BasePipeEvent( Object source, int eventType )
		{
	    super( source );
		 // Only 0 to 2 are accepted, so a new event type must also raise this upper bound.
		 if( eventType < UNKNOWN || eventType > PIPE_STATUS_CHANGED )
		 	throw new IllegalArgumentException( "invalid type" );
		 this.eventType = eventType;
		 // Kept in its own field so that getSource returns it; super has already rejected a null
		 // source.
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
