/*
 * Handles channel-iterate requests on shared queued durables so that every server applies the
 * selector filter from the request. On the master, a client request is wrapped in a cluster event
 * stamped with the connection's subject and id, then broadcast and handled locally. A
 * cluster-forwarded request arriving at the master resets the filter, is rebroadcast and is
 * acknowledged. On a slave, client requests pass through only when the durable has joined the
 * queue and is cluster wide, and forwarded requests reset the filter and are acknowledged. Master
 * paths hold the channel list's monitor, while slave paths hold its write lock through
 * requestWriteLock and releaseWriteLock.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.durables;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nBaseEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.io.IOException;

public class nSharedQueuedIteratorHandler extends nDurableIteratorHandler
{
    public nSharedQueuedIteratorHandler(nBaseEventHandler registeredHandler)
    {
        super(registeredHandler);
    }
    
    /**
     * This handler is responsible for the handling the nChannelIterate event on
     * the master server.
     */
    public void handleMasterUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl sub, cChannelList cl, nHandler h, nEngine nitroClusterEngine, long sequenceNumber)
    {
        nClusterEvent clusterEvent = new nClusterEvent(nClusterEvent.sData,ce);
        clusterEvent.setSubject(requestHandler.getConnection().getSubject());
        clusterEvent.setRemoteId(requestHandler.getConnection().getID());
        // If the client connection is no longer alive, nothing is broadcast or handled and the
        // request is dropped without a reply.
        if (requestHandler.getConnection().isAlive())
        {
            // Broadcasting and handling inside one monitor keeps the broadcast order aligned with
            // the local handling order for other code synchronizing on this channel list.
            synchronized (cl)
            {
                nitroClusterEngine.broadcast(clusterEvent);
                h.handleEvent(requestHandler, ce, sequenceNumber);                
            }
        }
    }

    public void handleMasterClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine)
    {
        synchronized (cl)
        {
            manageFilter(ce.getSelector(), cl, dimpl);
            // The master rebroadcasts the original iterate, without the subject or remote id that
            // a user request carries, before acknowledging the origin.
            nitroClusterEngine.broadcast(new nClusterEvent(nClusterEvent.sData,ce));
            sendAck(originalId, originEvent, nitroClusterEngine);
        }
    }

    public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl sub, cChannelList cl, nHandler h, nEngine nitroClusterEngine, long sequenceNumber) throws IOException
    {
        try
        {
            // The lock is taken inside the try, so the finally block releases it even if the join
            // check or either handler throws.
            cl.requestWriteLock();
            // Only allow these requests through if we have joined the queue
            if (sub.isJoinedQueue() && sub.isClusterWide())
            {
                // The counter is not incremented here, unlike the indexed handler's slave path.
                handleNormalRequests(requestHandler, ce, false, null, nitroClusterEngine);
                h.handleEvent(requestHandler, ce, sequenceNumber);
            }
        }
        finally
        {
            cl.releaseWriteLock();
        }
        // Returns false whether or not the request passed the join check, so callers never see the
        // local handler's result.
        return false;
    }

    public void handleSlaveClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine)
    {
        try
        {
            cl.requestWriteLock();
            manageFilter(ce.getSelector(), cl, dimpl);
            sendAck(originalId, originEvent, nitroClusterEngine);
        }
        finally
        {
            cl.releaseWriteLock();
        }
    }
    
    /**
     * A null selector passes a null filter and a null selector to setFilter. Any other selector
     * becomes a single-rule composite filter.
     */
    private void manageFilter(String selector, cChannelList cl, nDurableImpl dimpl)
    {
        try
        {
            fFilter filter = null;
            if (selector != null)
            {
                filter = new fFilter("Composite Filter");
                filter.addRule(new MessageFilter(selector).createFilter(), 3);
            }
            dimpl.setFilter(filter, selector, cl, null);
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed, so both callers still send their ack even when
            // the filter could not be set.
            nConstants.logger.error("Error SharedNamedSubscriber [" + dimpl.getName() + "] - Could not set filter on join to be '" + selector + "' because " + e.getMessage());
        }
    }
}
