/*
 * Builds device service objects for the JavaPOS loader from the class named in the entry's
 * "serviceClass" property. The class is loaded by name and created through its public no-argument
 * constructor. A missing property, or any failure while loading, constructing or casting, is
 * reported as JPOS_E_NOSERVICE.
 */
package com.mt.jpos;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class MettlerScaleInstanceFactory implements JposServiceInstanceFactory
{
	    public jpos.loader.JposServiceInstance createInstance(String logicalName,JposEntry entry) throws JposException
	    {

	        // Get the device service class, must be present
	        if (!entry.hasPropertyWithName("serviceClass"))
	        {
	            throw new JposException(JposConst.JPOS_E_NOSERVICE,"JposEntry does not contain the mandatory 'serviceClass' property");
	        }

	        JposServiceInstance  serviceInstance=null;

	        try
	        {
	            String serviceClassName=(String)entry.getPropertyValue("serviceClass");
	            Class serviceClass=Class.forName(serviceClassName);
	            // The empty array serves as both the constructor's parameter types and its
	            // arguments, so only a public no-argument constructor matches.
	            Class[] params=new Class[0];
	            Constructor constructor=serviceClass.getConstructor(params);
	            serviceInstance =(JposServiceInstance)constructor.newInstance(params);

	        }catch(Exception genEx) {
	            // The original exception is dropped, so the cause of the failure is not passed on
	            // to the caller.
	            throw new JposException(JposConst.JPOS_E_NOSERVICE,"Unable to obtain the service instance");
	        }
	        return serviceInstance;
	    }
}
