package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.LinkedList;

/**
 * Decides when stream events arriving over multicast and over TCP are in sync,
 * queueing multicast events that arrive before the transition is complete.
 *
 */
public class nMulticastStreamTransitionManager
{

    private final String myName;
    private final long myId;
	private final LinkedList<nPublished> myUnprocessed;
	private final nMulticastInSyncCallback mySyncCallback;
	/**
	 * myTCPID and myMulticastId hold -1 until an event arrives on that path.
	 */
	private long myTCPID;
	private long myMulticastId;
	private boolean inSync;
	private long TCPEventTime;
	
	/**
	 * Constructs the nMulticastStreamTransitionManager
	 * @param id the internal id of the stream
	 * @param name the name of the stream
	 * @param callback the nMulticastInSyncCallback triggered once we have processed all our unprocessed Published Events
	 */
	public nMulticastStreamTransitionManager(long id,String name,nMulticastInSyncCallback callback)
	{
	    myUnprocessed = new LinkedList<nPublished>();
	    mySyncCallback = callback;
	    myId = id;
	    myTCPID = -1;
	    myMulticastId = -1;
	    myName = name;
	    inSync = false;
	}
	
	/**
	 * Returns the name of the channel we're attached to 
	 */
	public String getName()
	{
	    return myName;
	}
	/**
	 * Returns the size of the messages we have yet to process
	 * @return the number of queued events
	 */
	public int size()
	{
	    return myUnprocessed.size();
	}
	
	/**
	 * Sets the current state to in-sync
	 */
	public void setInsync()
	{
		// Takes effect only if no TCP event has been seen yet and the manager is not already in
		// sync, or if the multicast id directly follows the TCP id. It then hands the queued
		// events to the callback in arrival order.
		if ((!inSync && myTCPID == -1) || ((myTCPID+1) == myMulticastId))
		{
			inSync = true;
			TCPEventTime = fTimer.currentTimeMillis();
			while(myUnprocessed.size()!=0)
			{
			    mySyncCallback.processEvent(myUnprocessed.removeFirst());
			}
		}
	}

	/**
	 * Returns status on whether or not the transition is completed
	 * @return true if it is, false if not
	 */
	public boolean inSync()
	{
	    // Reading the state also drains any events queued since sync, in order.
	    if (inSync)
	    {
	        while(myUnprocessed.size()!=0)
	        {
	            mySyncCallback.processEvent(myUnprocessed.removeFirst());
	        }
	    }
		return inSync;
	}
	
	
	/**
	 * Returns the next nPublished on the Queue
	 * @return the next nPublished
	 */
	public nPublished getNext()
	{
	    // LinkedList.removeFirst throws NoSuchElementException when the queue is empty.
	    return myUnprocessed.removeFirst();
	}
	
	/**
	 * Processes an event through this Manager.
	 *
	 * @param event the nPublished we are attempting to process
	 * @return true if the event can be processed now, false if not
	 */
	public boolean process(nPublished event)
	{
		if (!inSync == true)
		{
			// Before sync, TCP events are always deliverable. The first one discards queued
			// multicast events that it already covers.
			if (!event.isMulticastDelivered())
			{
				if (myTCPID == -1)
				{
					myTCPID = event.getEID();
					alignUndeliveredQueue();
				}
				else
				{
					myTCPID = event.getEID();
				}
				if (myMulticastId != -1)
				{
					if (event.getEID() == myMulticastId)
					{
						inSync = true;
						TCPEventTime = fTimer.currentTimeMillis();
						alignUndeliveredQueue();
					}
				}
				
				return true;
			}
			else
			{
				// Example: with myTCPID 10, multicast event 10 switches to sync but returns false,
				// because TCP already delivered it. Multicast event 11 switches to sync and
				// returns true.
				if (myTCPID != -1 && (myTCPID == event.getEID() || (myTCPID+1) == event.getEID()))
				{
					inSync = true;
					TCPEventTime = fTimer.currentTimeMillis();
					alignUndeliveredQueue();
					myMulticastId = event.getEID();
					if (myTCPID+1 == event.getEID())
					{
						return true;
					}
				}
				else
				{
					// Multicast events ahead of TCP are queued, and older ones are discarded. The
					// first queued event sets myMulticastId.
					if (event.getEID() > myTCPID)
					{
						if (myMulticastId == -1 && myUnprocessed.size()==0)
						{
							myMulticastId = event.getEID();
						}
						myUnprocessed.addLast(event);
					}
					
				}
				
				return false;
			}
		}
		else
		{
			// Once in sync, a newer multicast event is delivered directly only when the queue is
			// empty; otherwise it is queued. TCP events now only refresh TCPEventTime and return
			// false.
			if (event.isMulticastDelivered())
			{
				if (event.getEID() > myMulticastId && myUnprocessed.size()==0)
				{
					myMulticastId = event.getEID();
					return true;
				}
				else if (event.getEID() > myMulticastId)
				{
					myUnprocessed.addLast(event);
				}
			}
			else
			{
				TCPEventTime = fTimer.currentTimeMillis();
			}
			return false;
		}
	}
	
	
	/**
	 * Assumes the queue is in ascending EID order. It drops events at or below myTCPID, then
	 * points myMulticastId at the first one left.
	 */
	private void alignUndeliveredQueue()
	{
		while (myUnprocessed.size()>0 && myUnprocessed.getFirst().getEID() <= myTCPID)
		{
		    myUnprocessed.removeFirst();
		}
		if (myUnprocessed.size()>0)
		{
			myMulticastId = myUnprocessed.getFirst().getEID();
		}
	}
	/**
	 * Returns the time last message was received via a TCP stream
	 * @return time last TCP message was received
	 */
	public long lastTCPEventIn() 
	{
		return TCPEventTime;
	}
	/**
	 * Returns the nirvana internal id of the stream this manager is managing
	 * @return the stream id
	 */
	public long getId()
	{
	    return myId;
	}
}
