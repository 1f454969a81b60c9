package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This object acts as a base for all nEvents that require an unique request ID so that the client can
 * match up a request to a response in asynchronous mode.
 */
public abstract class nSynchronous extends nEvent
{
    /** The class version */
    static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.13 $";

    /**
     * One counter shared by every subclass. Both generating constructors update it under sMutex.
     */
    private static int sMyUniqueGenerator = 0;

    private static Object sMutex = new Object();

    /**
     * This value gets set internally to true if the client API was called in synchronous mode and false
     * if in asynchronous mode.
     * Synchronous mode means the client API blocks waiting for a response from the server.
     * Asynchronous mode means the client API simply posts the event and has a server side event handler
     * for events of the returned type from the server.
     */
    protected boolean isSync = true;

    /**
     * When posting an asynchronous request, the server must return this id back to the client so that the
     * client
     * can discern which outstanding requests have received server responses
     */
    protected int myUniqueRequestId;

    /**
     * The default constructor used when marshalling this object using reflection
     */
    public nSynchronous()
    {
        // Every instance takes a new id, including those built by createInstance for reading.
        // performRead then overwrites it with the received id.
        synchronized (sMutex)
        {
            // The counter is a plain int, so after Integer.MAX_VALUE increments it wraps to
            // negative values.
            sMyUniqueGenerator ++;
            myUniqueRequestId = sMyUniqueGenerator;
        }
    }

    /**
     * The event constructor used when running in client API in asynchronous mode
     *
     * @param eventType the event type
     */
    public nSynchronous(int eventType)
    {
        super(eventType);
        synchronized (sMutex)
        {
            sMyUniqueGenerator ++;
            myUniqueRequestId = sMyUniqueGenerator;
        }
    }

    /**
     * The event constructor used when running in client API in asynchronous mode
     *
     * @param eventType the event type
     * @param requestId the request Id to be used
     */
    public nSynchronous(int eventType, int requestId)
    {
        // Uses the caller's id and leaves the shared counter untouched.
        super(eventType);
        this.myUniqueRequestId = requestId;
    }

    /**
     * Returns the synchronous state of this nEvent.
     * @return the isSync
     */
    public boolean isSynchronous()
    {
        return isSync;
    }

    /**
     * Sets the synchronous state of this nEvent.
     * @param isSync the isSync to set
     */
    public void setSynchronous(boolean isSync)
    {
        this.isSync = isSync;
    }

    /**
     * Obtains the unique request id of this event
     * @return the request Id
     */
    public int getRequestId()
    {
        return myUniqueRequestId;
    }

    /**
     * Sets the request Id for this event.
     * @param myUniqueRequestId the request Id to set
     */
    public void setRequestId(int myUniqueRequestId)
    {
        this.myUniqueRequestId = myUniqueRequestId;
    }
    /**
     * @param str get the data from the stream
     * @throws IOException errr
     * @throws ClassNotFoundException error
     */
    protected void performRead(fEventInputStream str)
        throws IOException,
               ClassNotFoundException
    {
        // The request id is the first field on the wire for every subclass that calls super.
        myUniqueRequestId = str.readInt();
    }
    /**
     * @param str  write the object tothe stream
     * @throws IOException error
     */
    protected void performWrite(fEventOutputStream str)
        throws IOException
    {
        str.writeInt(myUniqueRequestId);
    }


	public static void setBaseId(int id) {
		// The next generated id will be id + 1. For example, setBaseId(100) makes the next
		// instance get 101.
		synchronized (sMutex)
		{
			nSynchronous.sMyUniqueGenerator = id;
		}
	}
	
	@Override
	public String toString()
	{
		return this.getClass().toString() + " RequestID:" + myUniqueRequestId;
	}
}
