package com.zalvavio.nirvana.server.plugins.protocols.mqtt;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.util.ArrayList;

public class mMQTTKeepAliveTimeOut extends fScheduledTask
{
	private static final mMQTTKeepAliveTimeOut sMySinglton = new mMQTTKeepAliveTimeOut();
	/**
	 * List of driver that we need to check the timeout for
	 */
	private final ArrayList<mEventFactory> connectionList;
	
	/**
	 * Check every 10 seconds
	 */
	private static final long schedueTime = 10000;
	
	private mMQTTKeepAliveTimeOut()
	{
		connectionList = new ArrayList<mEventFactory>();
	}
	
	public static mMQTTKeepAliveTimeOut getInstance()
	{
		return(sMySinglton);
	}
	
	/**
	 * Adds a fDriver connection to the connectionList so it can be timed out if it has not read in data in the client keep alive time
	 * 
	 * @param context
	 */
	public void addConnection(mEventFactory context)
	{
		synchronized(connectionList)
		{
			// The task is registered with the scheduler only when the list goes from empty to one
			// entry. removeConnection unregisters it once the list is empty again.
			if(connectionList.size() == 0)
			{
				fThreadScheduler.getInstance().addReoccuringTask(this, schedueTime);
			}
			connectionList.add(context);
		}
	}
	
	/**
	 * Removes a fDriver connection from the connectionList if the connection is terminating
	 * 
	 * @param context - Connection to remove from the list
	 */
	public void removeConnection(mEventFactory context)
	{
		synchronized(connectionList)
		{
			connectionList.remove(context);
			if(connectionList.size() == 0)
			{
				fThreadScheduler.getInstance().delReoccuringTask(this);
			}
		}
	}

	public long reSchedule()
	{
		synchronized(connectionList)
		{
			if(this.connectionList.size() > 0)
			{
				return schedueTime;
			}
			// Returns -1 instead of the 10 second period once no connections remain.
			return(-1);
		}
	}

	public void execute()
	{
		ArrayList<mEventFactory> myConnections;
		synchronized(connectionList)
		{
			// Works on a copy so factory.close() runs outside the lock and can call
			// removeConnection without modifying the list being iterated.
			myConnections = new ArrayList<mEventFactory>(this.connectionList);
		}
		for(mEventFactory factory : myConnections)
		{
			// For example, with a last read of 1000 and a keep alive of 30000, the factory closes
			// on the first check after ticks pass 31000. A check can lag by up to one schedule
			// period.
			if((factory.getDriver().getLastRead() + factory.getKeepAliveTime()) < fTimer.getTicks())
			{
				factory.close();
			}
		}
	}
	

}
