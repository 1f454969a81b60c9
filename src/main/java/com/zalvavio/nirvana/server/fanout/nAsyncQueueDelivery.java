/*
 * Delivers events one at a time to a single queue subscriber connection. Outside auto-ack mode, it
 * moves itself to the back of the channel's request list when other requests are waiting, so
 * deliveries rotate among consumers unless queue priority is maintained.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

public final class nAsyncQueueDelivery extends nQueueDelivery
{

	public nAsyncQueueDelivery(final cChannelList chan, final fBaseConnection con, final nEvent req)
	{
		super(chan,con,req);
	}
	
	public int write(final nPublished event, final nFilterEvent filterEvent, final int window)
	{
		int ret = 0;
		try
		{
			if ( event != null && canSend(event, filterEvent) )
			{
				ret = send(myConnection, event);
				if ( cConstants.debug && event.getDictionary() != null)
				{
					fLogger.println("QAsyncDelivery:Writing event EID:"	+ event.getEID() + " "
							+ event.getDictionary().toString()+ " for store " + myChannel.getName() + " to "
							+ myConnection.getSubject().toString());
				}
				// A negative window marks auto-ack, which skips the rotation.
				if ( window >=0 ) //not autoack
				{	
					if ( myChannel.getQueueRequestsSize() > 1 )
					{	
						boolean requeue = true;
						if ( nRuntime.sSupportQueuePriority )
						{
							final nEvent n = getRequest();
							if ( n instanceof nPopQueue )
							{
								// With priority support on, a pop request that maintains priority
								// keeps its place instead of rotating.
								requeue = !((nPopQueue)n).isMaintainPriority();
							}
						}
						if ( requeue )
						{
							// Deleting and then re-adding places this delivery behind the other
							// waiting requests.
							myChannel.delQueueDelivery(this);
							myChannel.addQueueRequest(this);
						}
					}
				}
			}
		}
		catch (fQueueFullException fe)
		{
			// Counted as delivered, with queueFull handling the full connection.
			ret++;
			queueFull(window);
		}
		catch (Exception e)
		{
			handleDisconnect(myChannel, myConnection);
		}
		return ret;
	}
	
	/**
	 * Returns 1 if the write succeeded and 0 otherwise. It rethrows queue-full so write can count
	 * it, and disconnects on any other failure.
	 */
	private int send(final fBaseConnection connection, final nEvent event) throws fQueueFullException
	{
		int ret = 0;
		try
		{
			if ( connection.write(event, false) )
				ret++;
		}
		catch (fQueueFullException ae)
		{
			throw ae;
		}
		catch (Exception ex)
		{
			handleDisconnect(myChannel, connection);
		}
		return ret;
	}
}
