/*
 * A reusable delivery task that carries one event to either an array of connections or a single
 * connection, handing each delivery to nParallelChannelFanout.fanOut. One of the two set methods
 * loads it and stamps age with the current time, and reset drops all references and sets age to
 * -1. The executor asks getTargetListSize for the element count, then calls run once per index in
 * that range.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.base.events.nPublished;

/**
 * Generic task to deliver to a group of clients
 *
 */
public final class nChannelTask implements FanOutTask
{
	private nParallelChannelFanout myEngine;
	private nPublished myEvent;
	private fBaseConnection[] myConnections;
	private fBaseConnection myConnection;
	private nFilterEvent myFilterEvent;
	private boolean doFilter;
	
    private long age;
	
	/**
	 * Class constructor
	 */
	public nChannelTask() {}

    /**
     * Clearing myConnection here means getTargetListSize and run take the array path.
     */
    public void set(nParallelChannelFanout engine, nPublished event, fBaseConnection[] list, nFilterEvent filterEvent, boolean filtering)
    {
        myEvent = event;

        myConnections= list;
        myConnection = null;
        myEngine = engine;
        myFilterEvent = filterEvent;
        doFilter = filtering;
        age = fTimer.currentTimeMillis();
    }
    
    /**
     * Clearing the array makes run ignore elementId and always deliver to this one connection.
     */
    public void set(nParallelChannelFanout engine,nPublished event, fBaseConnection conn, nFilterEvent filterEvent, boolean filtering)
    {
        myEvent = event;
        myConnections = null;
        myConnection = conn;
        myEngine = engine;
        myFilterEvent = filterEvent;
        doFilter = filtering;
        age = fTimer.currentTimeMillis();        
    }

    public void reset()
    {
        myEngine = null;
        myEvent = null;
        myConnections = null;
        myConnection = null;
        myFilterEvent = null;
        // doFilter is left as it was; only the references and age are cleared.
        age = -1;
    }
    
    @Override
    public long age()
    {
        return age;
    }

	@Override
	public int getTargetListSize() 
	{
		if (myConnection != null)
		{
			return 1;
		}
		else if (myConnections != null)
		{
			return myConnections.length;
		}
		return 0;
	}

	@Override
	public void run(int elementId) 
	{
		if (myConnections != null)
		{
			// elementId must lie in 0 to myConnections.length - 1, as reported by
			// getTargetListSize.
			myEngine.fanOut(myConnections[elementId], myEvent, myFilterEvent,doFilter);
		}
		else
		{
			myEngine.fanOut(myConnection, myEvent, myFilterEvent,doFilter);
		}
		
	}
}
