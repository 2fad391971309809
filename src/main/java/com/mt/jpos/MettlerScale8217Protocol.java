package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

/**
  * This interface describes the protocol functions of the MettlerScale-object
  * and defines the protocol libraries that must be implemented by the actual 
  * scale.
  */
public interface MettlerScale8217Protocol
{

  /**
    * This method initialize the connection with the scale and do the first 
	 * default configuration.
    *  @return Returns JPOS_SUCCESS when success or appropriate error
    * @param ownerName - name string for assignment of hardware
	 * @param timeout - maximum time to be used
	 * @param configParams - configuration parameters
    */
  public int open( String ownerName, int timeout, MettlerScaleParams configParams );

  /**
    * Closes the current interface connection for the MettlerScale-object 
	 * if it was opened.
	 * @return Returns JPOS_SUCCESS when success or appropriate error
    */
  public int close( );

  /**
    * Enable and disable this CDC communication layer.
	* @param bolState 
	*/
  public void setDeviceEnabled( boolean bolState );

  /**
    * Reads the weight data from the scale.
	* @return Returns JPOS_SUCCESS when success or appropriate error
	*/
  public int readWeight( long lngTimeout, MettlerScaleDataAnswer mettlerScaleDataAnswer );

  /**
    * Analyze the weight data string from the scale.
	 * @return Returns JPOS_SUCCESS when success or appropriate error
	 * @param mettlerScaleDataAnswer record data to be processed
	 */
  public int processWeigthRecord( MettlerScaleDataAnswer mettlerScaleDataAnswer );

  /**
    * Applies zero calibration over the scale.
	 * @return Returns JPOS_SUCCESS when success or appropriate error
    * @see #readWeight
    */
	public int zeroScale();

  /**
    * Applies automatic tare over the scale.
	 * @return Returns JPOS_SUCCESS when success or appropriate error
    * @see #setPresetTare
    * @see #clearTare
    */
	public int setAutomaticTare();

  /**
    * Applies preset tare of the scale.
	 * @param tareValue - tare value to be set
	 * @return Returns JPOS_SUCCESS when success or appropriate error
    * @see #setAutomaticTare
    * @see #clearTare
    */
	public int setPresetTare(int tareValue);

  /**
    * Clears (not change the weight to zero) the current preset tare or automatic tare
	* tare of the scale.
	* @return Returns JPOS_SUCCESS when success or appropriate error
    * @see #setPresetTare
    * @see #setAutomaticTare
    */
	public int clearTare( );

  /**
    * Start the confidence-test.
	* @return Returns JPOS_SUCCESS when success or appropriate error
    * @see #getConfidenceTestResult
    */
	public int startConfidenceTest ( );

  /** 
	 * Get the confidence-test results
	 * @return Returns JPOS_SUCCESS when success or appropriate error
	 * @see #startConfidenceTest
	 */
	public int getConfidenceTestResult ( );
	
	/**
	 * Set the tracer implementation object
	 */
	public void setTracerInstance(Tracer tracerInstance);
}
