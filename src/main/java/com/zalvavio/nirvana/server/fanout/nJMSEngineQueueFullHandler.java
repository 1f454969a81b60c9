package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.recovery.nRecoveryData;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;

/**
 * The Class nJMSEngineQueueFullHandler.
 */
public class nJMSEngineQueueFullHandler implements nQueueFullHandler
{
	/** Multiplier of the HW mark above which a full queue counts double */
	static public float sMyHWWeight = 1.5f;
	/** How many multiples of the HW mark a queue must reach before an endpoint is removed */
	static public int sMyMaxMultiplier = 10;
	
	/** The channel that is being distributed on */
	protected final cChannelList myChannel;
	/** How many times has the queue got full */
	protected int myQueueFullCount;
	/**
	 * Instantiates a new JMS engine queue full handler.
	 *
	 * @param aChannel the channel
	 */
	public nJMSEngineQueueFullHandler(cChannelList aChannel)
	{
		myChannel = aChannel;
	}

	/**
	 * This is called when the queue is full and we are about to place the event on it
	 * 
	 * The queue full count is recorded, and if the queue size gets too high the connection
	 * is removed from the channel and put into reconnect mode, or its recovery position is advanced.
	 * 
	 * @param aConn the connection
	 * @param anEvent the event
	 */
	public void handleQueueFull(fBaseConnection aConn, nPublished anEvent)
	{
		// With HW mark 100, a queue of 120 adds 1 to the count. A queue of 200 adds 3 (2 here plus
		// 1 below). A queue of 1200 adds 2 and takes the removal path.
		if (aConn.getQueueSize() > (fConnectionSettings.getHWMark() * sMyHWWeight))
		{
			myQueueFullCount += 2;
		}
		if (aConn.getQueueSize() > (fConnectionSettings.getHWMark() * sMyMaxMultiplier))
		{
			boolean removed = false;
			// The check and the delete share the channel lock, so only one thread removes the
			// connection and attaches a single reconnection handler resuming after this event's
			// EID.
			synchronized(myChannel)
			{
				removed = myChannel.containsConnection(aConn);
				if(removed)
				{
					aConn.addReconnectionHandler(new cClientReconnectionHandler(myChannel, anEvent.getEID() + 1, aConn));
					myChannel.deleteConnection(aConn,true,true);
				}
			}
			// The connection is already off the channel. Its recovery, or any pending reconnection
			// handler for this channel, is moved on past this event instead.
			if(!removed)
			{
				nRecoveryData rd = cRecoveryDaemon.getDaemon().findRecovery(aConn, myChannel);
				if(rd != null)
				{
					// Recovery is advanced only when it sits exactly at this event.
					if (rd.getEid() == anEvent.getEID())
					{
						rd.setEid(rd.getEid() + 1);
					}
				}
				else
				{
					if(aConn instanceof fConnection)
					{
						Vector disconnected = ((fConnection)aConn).getDisconnectedList();
						synchronized(disconnected)
						{
							for(int i = 0; i < disconnected.size(); i++)
							{
								if(disconnected.elementAt(i) instanceof cClientReconnectionHandler)
								{
									cClientReconnectionHandler hand = (cClientReconnectionHandler)disconnected.elementAt(i);
									if(hand.getChannelList().equals(myChannel))
									{
										hand.updateEID(anEvent.getEID());
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			myQueueFullCount++;
		}
	}
}
