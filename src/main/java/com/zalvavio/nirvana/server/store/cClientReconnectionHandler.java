package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;

/**
 * handles client reconnections
 */
public class cClientReconnectionHandler implements fReconnectionHandler
{
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.12 $"; //$NON-NLS-1$
	/**
	 * Volatile because getEID() reads it without the lock. Writes happen under the chanList lock.
	 */
	private volatile long eid;
	private final cChannelList chanList;
	private fBaseConnection myConnection;
	private boolean flowCtlOn;

	private nConnectionDelivery myQueueRequest;
	
	/**
	 * Creates a new cClientReconnectionHandler
	 * @param chanList 
	 * @param eid
	 * @param myConnection
	 */
	public cClientReconnectionHandler(cChannelList chanList, long eid, fBaseConnection myConnection)
	{
		flowCtlOn = false;
		this.eid = eid;
		this.chanList = chanList;
		this.myConnection = myConnection;
		this.chanList.putRecoveryConnection(myConnection);
	}
	
	/**
	 * Creates a new cClientReconnectionHandler
	 * @param qRequest the queue delivery to recover
	 * @param chanList 
	 */
	public cClientReconnectionHandler(nConnectionDelivery qRequest, cChannelList chanList)
	{
		flowCtlOn = false;
		this.myQueueRequest = qRequest;
		this.chanList = chanList;
		this.myConnection = qRequest.getConnection();
	}
	
	/**
	 * Set the flow control mode for the reconnection handler
	 * @param b
	 */
	public void setFlowCtl(boolean b)
	{
		synchronized(chanList)
		{
			flowCtlOn = b;
		}
	}
	
	/**
	 * Update's the EID in the reconnection handler
	 * @param peid
	 */
	public void updateEID(long peid)
	{
		synchronized(chanList)
		{
			// Advances only when peid matches the current eid, so stale or repeated updates move
			// it once. Example: eid 10, updateEID(10) gives 11; calling it again leaves 11.
			if (eid == peid)
			{
				eid++;
			}
		}
	}
	/**
	 * returns the EID for the reconnection handler
	 */
	public long getEID()
	{
		return eid;
	}

	/**
	 * get a handle on the channel list
	 * @return the channels channellist
	 */
	public cChannelList getChannelList()
	{
		return chanList;
	}

	/**
	 * see if this reconnection handler matches the specified
	 * channel list
	 * 
	 * @param o
	 *            the channel to compare
	 * @return true if the parameter matches
	 */
	public boolean isMatch(Object o)
	{
		return (o instanceof nChannelList) && chanList.isMatch(o);
	}

	/**
	 * See equals contract for sorted lists but throw away the eid
	 * 
	 * @param o
	 *            object to compare to
	 * @return true if passed in channel matches this channel
	 * @deprecated
	 */
	@Override
	@Deprecated
	public boolean equals(Object o)
	{
		return isMatch(o);
	}

	/**
	 * See hashCode contract for sorted lists
	 * 
	 * @see isMatch
	 */
	@Override
	public int hashCode()
	{
		return chanList == null ? 0 : chanList.hashCode();
	}

	/**
	 * Client has reconnected have a go at recovery
	 */
	public void reconnect(fBaseConnection newConnection)
	{
		synchronized (chanList)
		{
			// Deregisters from the new connection before recovery starts.
			newConnection.removeReconnectionHandler(this);

			if (chanList.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
			{
				if (!flowCtlOn)
				{
					// When the ids match, the original connection object is reused. Otherwise
					// recovery is bound to the new connection.
					if (myConnection.getID().equals(newConnection.getID()))
					{
						cRecoveryDaemon.getDaemon().startRecovery(eid, myConnection, chanList);
					}
					else
					{
						// different connection, use this one
						cRecoveryDaemon.getDaemon().startRecovery(eid, newConnection, chanList);
					}
				}
				else
				{
					// we are flow controlled start paused recovery
					if (myConnection.getID().equals(newConnection.getID()))
					{
						cRecoveryDaemon.getDaemon().startPausedRecovery(eid, myConnection, chanList);
					}
					else
					{
						// different connection, use this one
						cRecoveryDaemon.getDaemon().startPausedRecovery(eid, newConnection, chanList);
					}
				}
			}
			else
			{
				// A recovery already running for this connection is resumed rather than restarted.
				if (cRecoveryDaemon.getDaemon().inRecovery(myConnection, chanList))
				{
					// now resume flow to the client
					cRecoveryDaemon.getDaemon().resumeRecovery(myConnection, chanList);
				}
				else
				{
					// have events so start recovery
					if (chanList.getEventManager().getNoEvents() != 0)
					{
						cRecoveryDaemon.getDaemon().startRecovery(0, myQueueRequest, chanList, null);
					}
					else
					{
						chanList.addQueueDelivery(myQueueRequest);
						chanList.incrementSubscribedCount();
					}
				}
			}
		}
	}
}
