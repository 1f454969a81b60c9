/*
 * Subscribes a connection to a queue as a pop-queue delivery, and later removes it. addUser looks
 * up the channel, checks the caller's permission and applies any selector as a filter. It then
 * acknowledges the request, builds an async delivery through schedulePopForLater and starts
 * recovery if the channel already holds events. delUser takes the connection off the channel,
 * rolls back any transactional delivery, stops recovery and sends a connection update to the
 * channel's listeners. Registering and removing both run while holding the channel object's
 * monitor.
 */
package com.zalvavio.nirvana.server.cluster.handler.utilities;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.fanout.nAsyncQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;

public final class nQueueSubscriber extends nHandler
{
	/**
	 * The body is empty, so this handler registers nothing with the dispatcher; its work happens
	 * only through the static methods.
	 */
	public void registerForEvents(nEventDispatcher dispatcher)
    {
    }

    /**
     * Returns the scheduled delivery, or null when the channel is unknown, permission is denied or
     * the first write of the reply fails.
     */
    public static nConnectionDelivery addUser(nRequestHandler rh, fBaseConnection myDispatcher, nUserSubscribe sub,
                         nPopQueue q, fSubject mySubject)
    {
        q.setMaintainPriority(sub.isMaintainPriority());

        // The reply starts as the subscribe request itself, echoed back. Each failure branch
        // replaces it with nSecurity or nExceptionEvent so the single write at the end sends the
        // right answer.
        nSynchronous event=sub;
        int requestId = sub.getRequestId();
        long channelAttributesId = sub.getChannelAttributesId();
        cChannelList channel = aTlr.get_nChannel(channelAttributesId);
        nConnectionDelivery qdQueueDelivery=null;
        if (channel != null)
        {
            String filter = sub.getSelector();
            // The permission check uses the subject of the request handler's connection; mySubject
            // only appears in the log and reply text.
            if (channel.check(rh.getConnection().getSubject(), 1024L, false))
            {
            	// A null or blank selector means no filter, for example "  " trims to length 0 and
            	// setFilter is skipped.
            	if( filter != null && filter.trim().length() > 0)
            	{
	            	try
	            	{
	            		// A selector that fails to parse is logged, setFilter is not called and
	            		// the subscription carries on.
	            		q.setFilter(new MessageFilter(filter).createFilter());
	            	}catch(Exception e)
	            	{
	            		fLogger.log.report(fLogger.sFailure, e);
	            	}
            	}
            	try
                {
                    // If this write fails, the connection is closed and null is returned before
                    // anything is registered with the channel.
                    rh.getConnection().write(event);
                } catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFailure, e);
                    rh.getConnection().close();
                    return null;
                }
            	qdQueueDelivery = schedulePopForLater(rh, myDispatcher, channel, q, sub.getEID());
                // A non-zero stored event count starts recovery from position 0, so events already
                // in the channel are replayed to the new delivery.
                long firstOutstanding = channel.getEventManager().getNoEvents();
                if (firstOutstanding != 0) // We need to replay messages to this
                {
                    cRecoveryDaemon.getDaemon().startRecovery(0, qdQueueDelivery, channel, null);
                }
            } else
            {
                fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:"+mySubject.toString()+" Operation : Subscribe <" + channel.getName() + ">");
                event = new nSecurity("SECURITY: No privilege for attempted operation:"+mySubject.toString()+" Operation : Subscribe", requestId);
            }
        } else
        {
            // An unknown channel attributes id gets an exception event carrying the request id; no
            // delivery is created.
            event = new nExceptionEvent(0,"pop queue", sub.getRequestId());
        }
        try
        {
            // Write errors here are ignored, and the returned delivery does not depend on this
            // write.
            rh.getConnection().write(event);
        } catch (Exception e)
        {
        }
        return qdQueueDelivery;
    }
    
    /**
     * Sets both the timeout and the absolute time to Long.MAX_VALUE. An eid of 0 picks
     * nAsyncQueueDelivery; any other value picks the transactional delivery with eid cast to int.
     */
    private static nConnectionDelivery schedulePopForLater(nRequestHandler rh, fBaseConnection myDispatcher, cChannelList channel, nPopQueue q, long eid)
    {
        q.setTimeout(Long.MAX_VALUE);
        q.setConnection(myDispatcher);
        q.setAbsoluteTime(Long.MAX_VALUE);
        nQueueDelivery qdQueueDelivery = null;
        if (eid == 0)
            qdQueueDelivery = new nAsyncQueueDelivery(channel, myDispatcher, q);
        else
            qdQueueDelivery = new nAsyncTransactionQueueDelivery(rh, channel, myDispatcher, q, (int) eid, q.isInfiniteWindow());
        // Registered while holding the channel's monitor, the same lock delUser takes when
        // removing.
        synchronized (channel)
        {
            channel.addQueueRequest(qdQueueDelivery);
        }
        return qdQueueDelivery;
    }

    public static void delUser(fBaseConnection myDispatcher, nRemoveSub sub)
    {
        long channelAttributesId = sub.getChannelAttributesId();
        cChannelList channel = aTlr.get_nChannel(channelAttributesId);

        if (channel != null)
        {
            synchronized (channel)
            {
                // The first connection update goes out only when this connection was registered on
                // the channel.
                if (channel.containsConnection(myDispatcher))
                {
                    channel.deleteConnection(myDispatcher);
                    fBaseConnection[] conns = channel.getConnectionListeners();
                    if (conns != null && conns.length > 0)
                    {
                        nEventFactory nef = (nEventFactory) nEventFactory.getDefault();
                        com.zalvavio.nirvana.base.events.nConnection ev = nef.getConnectionUpdate(channel.getAttributes(),
                                myDispatcher.getID(), false);
                        nHandler.broadcastEvent(ev, conns);
                    }
                }
                // Only a transactional delivery is closed here, then removed from the channel and
                // rolled back with -1; other delivery kinds are handled by stopRecovery alone.
                if (channel.getRecoveryConnection(myDispatcher) != null)
                {
                    Object o = channel.getRecoveryConnection(myDispatcher);
                    if(o instanceof nAsyncTransactionQueueDelivery)
                    {
	                    nAsyncTransactionQueueDelivery qd = (nAsyncTransactionQueueDelivery) o;
	                    qd.close();
	                    channel.removeRecoveryConnection(qd);
	                    qd.rollback(-1);
                    }
                }
                boolean allDone = cRecoveryDaemon.getDaemon().stopRecovery(myDispatcher, channel);

                // When stopRecovery reports true, listeners are sent the same false connection
                // update for this connection id.
                if (allDone)
                {
                    fBaseConnection[] conns = channel.getConnectionListeners();
                    if (conns != null && conns.length > 0)
                    {
                        nEventFactory nef = (nEventFactory) nEventFactory.getDefault();
                        com.zalvavio.nirvana.base.events.nConnection ev = nef.getConnectionUpdate(channel.getAttributes(),
                                myDispatcher.getID(), false);
                        nHandler.broadcastEvent(ev, conns);
                    }
                }
            }
        } else
        {
            // An unknown channel produces only a warning; nothing else changes.
            fLogger.log.report(fLogger.sWarning, ("Connection : " + myDispatcher.getID()
                    + " not popping from Queue"));
        }
    }
}
