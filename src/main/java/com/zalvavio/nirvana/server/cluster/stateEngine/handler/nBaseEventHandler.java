/*
 * Gives the default cluster handling for an event, split by node role and by where the event came
 * from. On the master, a client event is broadcast to slaves before it is applied locally. An
 * event from another member is dispatched locally and, only if the dispatch succeeds, handed to
 * the engine's three-argument broadcast together with an ack response. On a slave, a client event
 * is first sent to the master and then applied locally, while an event from the cluster is
 * dispatched and then acked. Subclasses override single paths and reuse broadcastToSlaves,
 * handleNormalRequests and sendAck.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nBaseEventHandler implements nEventStateHandler
{
    @Override
    public void handleMasterUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
    {
        // Slaves are sent the event before the local handler runs; false means no connection id is
        // attached.
        broadcastToSlaves(aEngine, anEvent, aHandler, false);
        aReal.handleEvent(aHandler, anEvent, aReqId);
    }

    @Override
    public void handleMasterClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
    {

        nEvent anEvent = clRequest.getEvent();
        // Durable-subscriber creation (MGR_NAMEDSUB) changes what the ack response below wraps.
        boolean isDurable = anEvent.getId() == nEventFactory.MGR_NAMEDSUB ? true : false;

        nClusterEventHandler handler = new nClusterEventHandler(aId, clRequest);
        // The event reference is kept from before dispatch so that the check after dispatch can
        // detect a swapped event.
        nEvent theDispatchEvent = null;
        if (clRequest.getEvent() != null)
            theDispatchEvent = clRequest.getEvent();

        // When dispatch returns false, nothing is broadcast and no ack is sent.
        if (aEngine.dispatchEvent(handler, anEvent, 0L))
        {
            // This is a reference comparison: if dispatch replaced the event inside clRequest, a
            // copy of the request that carries the pre-dispatch event is broadcast instead.
            if (clRequest.getEvent() != theDispatchEvent)
            {
                clRequest = new nClusterEvent(clRequest);
                clRequest.setEvent(theDispatchEvent);
            }
            clRequest.setBcast(true);

            if (theDispatchEvent != null)
            {
                // The request is a state event only when forced node sync is on and the event is
                // not an unsubscribe; with no event it is always a state event.
                clRequest.setStateEvent(nClusterConfig.sForceNodeSync && (theDispatchEvent.getId() != nEventFactory.USER_UNSUBSCRIBE));
            }
            else
                clRequest.setStateEvent(true);

            // For durable events the response wraps the bare event instead of the cluster request
            nClusterEvent theResponse;
            if (!isDurable)
                theResponse = new nClusterEvent(nClusterEvent.sAck, clRequest);
            else
                theResponse = new nClusterEvent(nClusterEvent.sAck, anEvent);

            // The cluster request's id is the default, but a synchronous inner event overrides it
            // with its own request id.
            theResponse.setRequestId(clRequest.getRequestId());
            if(clRequest.getEvent() != null && clRequest.getEvent() instanceof nSynchronous) 
            {
                theResponse.setRequestId(((nSynchronous) clRequest.getEvent()).getRequestId());
            }
            aEngine.broadcast(clRequest, aId, theResponse);
        }
    }

    @Override
    public boolean handleSlaveUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
    {
        // No connection id and no completion task are passed, and the master's reply is not
        // inspected.
        handleNormalRequests(aHandler, anEvent, false, null, aEngine);
        aReal.handleEvent(aHandler, anEvent, aReqId);
        return false;
    }

    @Override
    public void handleSlaveClusterRequest(String aId, nClusterEvent anEvent, nEngine aEngine)
    {
        nEvent theEvent = anEvent.getEvent();
        // The dispatch result is ignored, so an ack is sent either way.
        aEngine.dispatchEvent(new nClusterEventHandler(aId, anEvent), theEvent, 0l);
        sendAck(aId, anEvent, aEngine);
    }

    /**
     * Wraps the event as a data request carrying the client's subject and optional connection id,
     * then returns what sendToMaster returns, or null when anything throws; the exception is
     * logged as fatal.
     */
    public nClusterEvent handleNormalRequests(nRequestHandler aHandler, nEvent anEvent, boolean useRemoteId, nRequestCompletionTask aTask, nEngine aEngine)
    {
        try
        {
            nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, anEvent);
            
            theRequest.setSubject(aHandler.getConnection().getSubject());

            if (useRemoteId)
                theRequest.setRemoteId(aHandler.getConnection().getID());

            return aEngine.sendToMaster(theRequest,aTask);

        }
        catch (Exception e)
        {
            nClusterLogger.println(fLogger.sFatal, e);
        }
        return null;
    }

    protected void broadcastToSlaves(nEngine aEngine, nEvent anEvent, nRequestHandler aHandler, boolean useRemoteId)
    {
        nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, anEvent);

        // A channel deletion is always marked as a state event.
        if (anEvent.getId() == nEventFactory.DEL_CHANNEL) theRequest.setStateEvent(true);
        
        theRequest.setSubject(aHandler.getConnection().getSubject());
        theRequest.setIgnoreACL(anEvent.getIgnoreACL());

        // In this branch sForceNodeSync is false, so setSynchronous receives true; otherwise a
        // synchronous event gets the state flag equal to sForceNodeSync.
        if (anEvent instanceof nAckEvent && !nClusterConfig.sForceNodeSync)
        {
            theRequest.setSynchronous(!nClusterConfig.sForceNodeSync);
        }
        else
        {
            if (anEvent.isSynchronous())
                theRequest.setStateEvent(nClusterConfig.sForceNodeSync);
        }

        if (useRemoteId)
            theRequest.setRemoteId(aHandler.getConnection().getID());

        aEngine.broadcast(theRequest);
    }

    public void sendAck(String aId, nClusterEvent anEvent, nEngine aEngine)
    {
        nState.sendAck(aId, anEvent, aEngine);
    }
}
