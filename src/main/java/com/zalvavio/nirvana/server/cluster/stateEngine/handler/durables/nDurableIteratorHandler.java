/*
 * Abstract base for handlers that process channel-iterate requests on a durable, with four entry
 * points split by server role (master or slave) and by origin (a client request or a request
 * forwarded through the cluster). Subclasses reach shared cluster behaviour only through the
 * nBaseEventHandler given at construction. sendAck and handleNormalRequests pass straight through
 * to that handler. Only the slave user entry point returns a result and may throw IOException.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.durables;

import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nBaseEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.io.IOException;

public abstract class nDurableIteratorHandler
{
    /**
     * Shared handler that every delegating helper below forwards to. It is fixed at construction
     * and used by all subclass instances.
     */
    protected final nBaseEventHandler myRegisteredHandler;

    public nDurableIteratorHandler(nBaseEventHandler registeredHandler)
    {
        myRegisteredHandler = registeredHandler;
    }
    
    public abstract void handleMasterUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl dimpl, cChannelList cl, nHandler h, nEngine nitroClusterEngine,long sequence);
    public abstract void handleMasterClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine);
    /**
     * The boolean is the subclass's verdict on the request, typically the local nHandler result or
     * false when the request is fully handled here.
     */
    public abstract boolean handleSlaveUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl dimpl, cChannelList cl, nHandler h, nEngine nitroClusterEngine,long sequence) throws IOException;
    public abstract void handleSlaveClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine);

    protected void sendAck(String originId, nClusterEvent originEvent, nEngine nitroClusterEngine)
    {
        myRegisteredHandler.sendAck(originId, originEvent, nitroClusterEngine);
    }
    
    /**
     * The caller chooses whether the request counter is incremented and may pass a null completion
     * task.
     */
    protected void handleNormalRequests(nRequestHandler requestHandler, nEvent ev, boolean incrementRequestCounter, nRequestCompletionTask requestCompletionTask, nEngine toUse) throws IOException
    {
        myRegisteredHandler.handleNormalRequests(requestHandler, ev, incrementRequestCounter, requestCompletionTask, toUse);
    }

}
