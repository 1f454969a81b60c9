package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fQueueHandler;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;

/**
 * plug-in Connection 
 */
public class mConnection extends fConnection implements fQueueHandler
{
	/**
	 * @param aDriver - plug-in Driver 
	 * @param aOut - plug-in OutputStream
	 * @param aIn - plug-in InputStream
	 * @param aFactory - plug-in Factory
	 * @param supportsPageDelete - Does this connection support page delete  
	 * @param supportsSubResync - Does this connection support sub resync 
	 */
	public mConnection(fDriver aDriver, fEventOutputStream aOut, fEventInputStream aIn, fBaseEventFactory aFactory, boolean supportsPageDelete, boolean supportsSubResync)
	{
		super(aDriver, aOut, aIn, aFactory, supportsPageDelete, supportsSubResync,1, false);
		// High water mark is 66560 and the low water mark is 20% of it, so (int)(66560 * 0.2) =
		// 13312.
		super.setHWM(66560);
		super.setLWM((int) (getHWM() *.2));
	}
	
	/**
	 * Uses the droppable write and turns a full-queue signal into success, so callers of this
	 * overload never see fQueueFullException.
	 */
	public boolean write(fBaseEvent anEvent, boolean checkBuffs) throws Exception
    {
    	try
    	{
    		return write(anEvent, checkBuffs, true);
    	}
    	catch(fQueueFullException e)
    	{
    		return(true);
    	}
    }
    @Override
	public boolean write(fBaseEvent anEvent, boolean checkBuffs, boolean canDrop) throws Exception
    {   
    	/*
    	 * We need to check if this is an event we have published to UM 
    	 * a plugin needs a reference of this so we send this to the Subscription Manager.
    	 * The MQTT Protocol will then create an mPublished event from this event. This 
    	 * has outstanding Ack support or non durable support.
    	 */
    	if(anEvent instanceof nPublished)
    	{
    		// The published event is replaced by whatever the subscription manager returns, and
    		// only that result is written and checked below.
    		anEvent = ((mEventFactory)getFactory()).getContext().getSubscriptionManager().handlePublishedEvent((nPublished)anEvent);
    	}
      
    	// The event is handed to the parent before the high water check, so a full-queue exception
    	// comes after the write has been made.
    	boolean aResult = super.write(anEvent, checkBuffs, canDrop);
    	
    	if(anEvent instanceof mPublished)
		{
    		// The high water state is read while holding the queue lock, so queue writes under the
    		// same lock cannot interleave with the check.
    		synchronized(queue)
			{
    			if(((mEventFactory)getFactory()).getContext().reachedHighWater())
    			{
    				throw new fQueueFullException("Full Queue");
    			}
			}
		}
        return aResult;
    }
    @Override
	public boolean write(fBaseEvent anEvent) throws Exception
    {
    	
    	/*
    	 * We need to check if this is an event we have published to UM 
    	 * a plugin needs a reference of this so we send this to the Subscription Manager.
    	 * The MQTT Protocol will then create an mPublished event from this event. This 
    	 * has outstanding Ack support or non durable support.
    	 */
    	if(anEvent instanceof nPublished)
    	{
    		anEvent = ((mEventFactory)getFactory()).getContext().getSubscriptionManager().handlePublishedEvent((nPublished)anEvent);
    	}
    	// Unlike the three-argument write, this path never checks the context high water mark.
    	return super.write(anEvent);
    }
    /**
     * processObject stub method
     */
	public void processObject(Object anObject, long aKey, boolean aTransactional) throws IOException
	{
		//Not used
	}
	/**
	 * Log that we have reached our high water mark 
	 */
	public void reachedHWM()
	{
		fLogger.log.report(fLogger.sInformative, "MQTT Connection reached HWM " + getHWM() + " ID: " + getID());
		// Logging comes first, then the write handler is told.
		myWriteHandler.reachedHWM();

	}
	/**
	 * Log that we have reached our low water mark 
	 */
	public void reachedLWM()
	{
		fLogger.log.report(fLogger.sInformative, "MQTT Connection reached LWM " + getLWM() + " ID: " + getID());
		// Logging comes first, then the write handler is told.
		myWriteHandler.reachedLWM();

	}
}
