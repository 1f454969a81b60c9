/*
 * Processes a named unsubscribe request using the same channel lookup and permission checks as the
 * subscribe path. It then finds the durable under the channel lock and releases the caller
 * according to the durable's type. Joined-queue durables forward a remove request to their shared
 * queue through the event dispatcher. Priority durables drop the caller's queue entries and, if it
 * held priority, bind the next live entry and start its delivery. Other durables are unbound, have
 * index-based consumer state cleared, and lose the connection's channel subscription. Errors go
 * back as exception events, and send failures are not propagated.
 */
package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nIndexManagementEvent;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nPriorityDurableImpl;
import com.zalvavio.nirvana.server.store.helper.nNamedConnection;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;

import java.util.Iterator;

public class nDurableUnSubscribeHelper extends nHandler
{
	/**
	 * Deletes a user from a priority like object. So named subscriber or shared queued subscriber
	 * 
	 * @param handler
	 * @param connection
	 * @param event
	 * @param subject
	 * @param eid
	 */
	public static void delUser(nRequestHandler handler, fBaseConnection connection, nRemoveSub event, fSubject subject, long eid)
	{
		int reqId = event.getRequestId();
		cChannelList chan = aTlr.get_nChannel(event.getChannelAttributesId());
		if (chan == null)
        {			if(nConstants.logger.canLog(fLogLevel.INFO))
						nConstants.logger.info("ChannelNamedSubscriber: Unable to unsubscribe user " + connection.getID() + " to from named object. The specified channel does not exist.");
			try
			{
				// The event goes to the callback, if one is set, and always to the connection, and
				// send failures are only logged at info.
				nChannelNotFoundExceptionEvent cnf = nChannelNotFoundExceptionEventFactory.getEvent(connection,event.getChannelAttributesId(),"Named UnSubscribe",event.getRequestId());
				if(event.getCallback() != null)
					event.getCallback().response(event, cnf);
                    sendReply(connection, cnf);
			}
			catch (Exception e)
			{ nConstants.logger.info(e); }
			return;
        }
			if(nConstants.logger.canLog(fLogLevel.INFO))
				nConstants.logger.info("ChannelNamedSubscriber: Unsubscribing user " + connection.getID() + " to from named object  " + chan.getName() + ".");
        // Uses the same permission rule as subscribing: both channel checks must pass, and hidden
        // channels fall back to a realm-node check.
        boolean read = chan.check(connection.getSubject(), ( long ) 0x0040,false);
        read = read && chan.check(connection.getSubject(), ( long ) 0x0800,false);
        if (!read && chan.isHidden())
        {
        	read = aTlr.getLocalRealmNode().check(connection.getSubject(),( long ) 0x0008 );
        }
        if (!read)
        {
			// A denial is audited and logged, a security event is sent back, and send failures are
			// ignored.
			fAudit.log.audit(subject.toString(), chan.getName() + " remove named subscribe:", 0xc, 0x3, 0);
			nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Release Named Subscribe <" + chan.getName() + ">");
			//Send the exception back
			try
            {
				nSecurity sec = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Release Named Subscribe",reqId);
				if(event.getCallback() != null)
					event.getCallback().response(event, sec);
				sendReply(connection, sec);
            }
            catch (Exception e)
            { }
			return;
        }
		boolean closed;
		nDurableImpl obj = null;
		// The closed flag and the durable lookup are read together under the channel lock, so the
		// lookup only runs if the channel was open at that moment.
		synchronized(chan)
		{
			closed = chan.isClosed();
			if(!closed)
			{
				obj = chan.getDurableManager().find(event.getNameId());
			}
		}
        if(closed)
        {
            try
            {
                // Closed-channel and missing-durable replies go to the request handler's
                // connection rather than the connection parameter, and no callback response is
                // made.
                sendReply(handler.getConnection(), nChannelNotFoundExceptionEventFactory.getEvent(handler.getConnection(),event.getChannelAttributesId(),"DurableClosed",event.getRequestId()));
            }
            catch (Exception e)
            { }
            return;
        }
		if (obj == null)
		{
			//Send the exception back
			try
            {
				sendReply(handler.getConnection(), new nExceptionEvent(nExceptionFactory.nNameDoesNotExist,  "",event.getRequestId()));
            }
            catch (Exception e)
            { }
			return;
		}
		// Joined-queue durables are released by a remove request on their shared queue id,
		// dispatched with the given eid. Cluster-wide ones are sent asynchronously with name id
		// -1, as on the subscribe path, and this path takes no channel lock.
		if(obj.isJoinedQueue())
		{
			nRemoveSub sub = new nRemoveSub(obj.getSharedQueueID(),obj.getUniqueId());
			sub.setRequestId(event.getRequestId());
			sub.setConnectionId(connection.getID());
			if(obj.isClusterWide())
			{
				sub.setSynchronous(false);
				sub.setNameId(-1);
			}
			
			nEventDispatcher.getInstance().dispachEvent(handler, sub, eid);
			sendConnectionUpdate(chan, false, connection, handler, obj.getSelector(), obj.getName());
			return;
		}
		// The rest of the release, including any priority hand-off, runs under the channel lock.
		synchronized(chan)
		{
			if(obj.isPriorityEnabled())
			{
				nPriorityDurableImpl priObj = (nPriorityDurableImpl)obj;
				boolean unsubFinished = true;
				// Entries are matched on connection id through each entry's request handler. i is
				// the entry's position, and position 0 is the current priority holder.
				Iterator iter = priObj.getPriorityQueueIterator();
				int i = 0;
				while(iter.hasNext())
				{
					nNamedQueueEntry next = (nNamedQueueEntry) iter.next();
					if(connection.getID().equals(next.getRequestHandler().getConnection().getID()))
					{
						try
						{
							// A waiting entry is simply removed. The holder is unbound, loses its
							// purge listener and channel subscription, and is removed from both
							// the priority queue and the removed list.
							if(i != 0)
								priObj.delPriority(next);
							else
							{
								if(obj.isBound())
								{
									obj.unBind();
									sendConnectionUpdate(chan, false, connection, handler, "", "");
								}
								chan.delPurgeListener(connection);
								nChannelSubscriber.delUser(connection,event);
								priObj.delPriority(next);
								priObj.getPriorityQueueRemoved().remove(next);
							}
						}
						catch (Exception e)
						{
							// A failure while removing is logged as fatal, but the loop continues
							// and the hand-off below still runs if the holder matched.
							nConstants.logger.report(fLogLevel.FATAL,"Named priority fail over may not occur");
							nConstants.logger.log(e);
						}
						// Set false when the holder was removed. If no entry matched it stays true and
						// the current holder is left bound.
						unsubFinished = (i != 0);
					}
					i++;
				}
				//If the removed connection held priority, hand it to the first live entry left in the queue
				while(!unsubFinished)
				{
					// Dead entries at the head, and entries that fail to bind, are discarded until a
					// live one is bound or the queue is empty.
					if(priObj.getPriorityQueue().size() == 0)
						unsubFinished = true;
					else
					{
						nNamedQueueEntry entry = priObj.getPriorityQueue().get(0);
						// A null head ends the hand-off and leaves the durable unbound.
						if(entry == null)
							unsubFinished = true;
						else
						{
							if(entry.getRequestHandler().getConnection().isAlive())
							{
								fBaseConnection conn = entry.getRequestHandler().getConnection();
								fBaseConnection options = conn;
								try
								{
									// The new holder gets the update and the binding first. It
									// then gets a subscription starting one past the durable's
									// last acknowledged event, using its original request, filter
									// and selector.
									sendConnectionUpdate(chan, true, conn, entry.getRequestHandler(), entry.getEvent().getSelector(), obj.getName());
									obj.bind(entry.getEvent().getSessionId(), entry.getFilter(),conn);
									long startSequence = obj.getLastAck() +1;
									// A filter connection is unwrapped for the raw connection
									// while options keeps the wrapper, and a plain connection with
									// a filter gets a new named connection as options. Example: a
									// plain connection with no filter serves as both.
									if(conn instanceof fFilterConnection)
										conn = ((fFilterConnection)conn).getConnection();
									else if(entry.getFilter() != null)
										options=new nNamedConnection(conn, chan, event.getNameId(),entry.getFilter(), entry.getEvent().getSelector());
									
									entry.getEvent().setMaintainPriority(true);
									// The final argument is true here, whereas the subscribe path
									// passes false.
									nChannelSubscriber.addUserSubscription(entry.getRequestHandler(), chan,conn,options,startSequence,entry.getEvent(),subject,entry.getEvent().getSelector(),false,entry.getEvent().sendPurge(),true);
									unsubFinished = true;
								}
								catch (Exception e)
								{ 
									// A failed hand-off drops that entry, and the loop tries the
									// new head.
									nConstants.logger.log(e);
									priObj.delPriority(entry);
								}
							}
							else
							{
								if(cConstants.sNamedPriorityDebug)
									nConstants.logger.info("NMDSUB> removing because dead : "+entry.getRequestHandler().getConnection().getID()+" chanContainsCon="+chan.containsConnection(entry.getRequestHandler().getConnection()));
								
								priObj.delPriority(entry);
							}
						}
					}
				}
			}
			else
			{
				// For non-priority durables, any binding is released whichever session held it.
				if(obj.isBound())
				{
					obj.unBind();
				}
				if(obj.isIndexBased())
				{
					// For index-based durables, the consumer's outstanding events are cleared and
					// returned. A non-empty result is sent to the cluster, with topic, durable and
					// consumer ids, only when the durable is cluster-wide and the cluster is
					// active.
					long[] events = obj.clearConsumer(connection.getID());
					if(events != null && events.length > 0)
					{
						if(obj.isClusterWide() && nClusterManager.isClusterActive())
						{
							nIndexManagementEvent imEvent = new nIndexManagementEvent((byte) 4);
							imEvent.setTopicId(chan.getAttributes().getUniqueId());
							imEvent.setDurableId(obj.getUniqueId());
							imEvent.setConsumerId(connection.getID());
							imEvent.setEvents(events);
							
							nClusterEvent cEvent = new nClusterEvent(5,imEvent);
							nClusterManager.getInstance().sendToCluster(cEvent);
						}
					}
				}
				// Only shared durables send a connection update, and every non-priority durable
				// then loses this connection's purge listener and channel subscription.
				if(obj.isShared())
					sendConnectionUpdate(chan, false, connection, handler, "", "");
				chan.delPurgeListener(connection);
				nChannelSubscriber.delUser(connection,event);
			}
		}
	}

	/**
	 * This helper registers nothing with the dispatcher.
	 */
	public void registerForEvents(nEventDispatcher ed)
	{
		
	}

}
