/*
 * Handles channel-iterate commands for indexed durables by turning acknowledge, rollback and close
 * commands into nIndexManagementEvent messages keyed by topic id, durable id and session id. On
 * the master these events are broadcast as sData cluster events sourced from the local realm, and
 * then the command is handled locally. On a slave the events go through the normal request path
 * instead. A next command on a slave is gated by the session's remaining window: a positive value
 * registers the connection and issues an allocate event, zero sends the client an nSecurity error,
 * and a negative value is dropped. Cluster-forwarded requests are only acknowledged.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.durables;

import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.handler.nBaseEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.events.nIndexManagementEvent;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.Iterator;

public class nIndexedDurableIteratorHandler extends nDurableIteratorHandler
{
    public nIndexedDurableIteratorHandler(nBaseEventHandler registeredHandler)
    {
        super(registeredHandler);
    }

    /**
     * This handler is responsible for the handling the nChannelIterate event on
     * the master server.
     */
    public void handleMasterUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl sub, cChannelList cl, nHandler h, nEngine nitroClusterEngine,long sequence)
    {
        // The cast assumes callers only route indexed durables here; any other nDurableImpl would
        // throw ClassCastException.
        nIndexedDurableImpl isub = (nIndexedDurableImpl)sub;
        if (ce.getCommand() == nChannelIterate.sOpen)
        {
            h.handleEvent(requestHandler, ce, sequence);
        }
        else if (ce.getCommand() == nChannelIterate.sNext)
        {
            h.handleEvent(requestHandler, ce, sequence);
        }
        else if (ce.getCommand() == nChannelIterate.sClose)
        {
            // Broadcast a rollback of the pending events, then close locally
            nIndexManagementEvent ame = getCloseRollbackEvent(cl, isub, ce);
            // The rollback of every pending index for this session is broadcast before the local
            // close, so other servers receive it ahead of the local handling.
            nClusterEvent dclEvent = new nClusterEvent(nClusterEvent.sData, ame);
            dclEvent.setSource(tlr.getInstance().getLocalRealm());
            nitroClusterEngine.broadcast(dclEvent);

            h.handleEvent(requestHandler, ce, sequence);
        }
        else if (ce.getCommand() == 8 || ce.getCommand() == nChannelIterate.sAck)
        {
            nIndexManagementEvent ame;
            if (ce.getCommand() == nChannelIterate.sAck)
            {
                ame = new nIndexManagementEvent(nIndexManagementEvent.sAck);
            }
            else
            {
                ame = new nIndexManagementEvent(nIndexManagementEvent.sRollback);
            }
            ame.setTopicId(cl.getAttributes().getUniqueId());
            ame.setDurableId(isub.getUniqueId());
            ame.setConsumerId(ce.getSessionIdAsString());
            ame.setEvents(ce.getAckEvents());

            nClusterEvent dclEvent = new nClusterEvent(nClusterEvent.sData, ame);
            dclEvent.setSource(tlr.getInstance().getLocalRealm());
            nitroClusterEngine.broadcast(dclEvent);

            h.handleEvent(requestHandler, ce, sequence); // process acks/rollbacks locally
        }
        else
        {
            h.handleEvent(requestHandler, ce, sequence); // any other command is handled locally
        }

    }

    /**
     * This handler is responsible for the handling the nChannelIterate event on
     * a slave server.
     * 
     * @param nitroClusterEngine the engine on which to publish execution request
     * @param sequenceNumber the sequence number of the incoming event
     */
    public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nChannelIterate ce, nDurableImpl sub, cChannelList cl, nHandler h, nEngine nitroClusterEngine,long sequenceNumber) throws IOException
    {
        nIndexedDurableImpl isub = (nIndexedDurableImpl)sub;
        if (ce.getCommand() == nChannelIterate.sOpen)
        {
            h.handleEvent(requestHandler, ce, sequenceNumber);
        }
        else if (ce.getCommand() == nChannelIterate.sNext)
        {
            // Remaining window for this session. For example, 5 issues an allocate event with
            // window size 5, 0 sends the error below, and -1 returns false with nothing sent.
            int startiteratersize = isub.getRemainingWindowSize(ce.getSessionIdAsString());

            if (startiteratersize == 0){
                sendExceededWindowError(requestHandler, ce);
                return false; // Window size is exceeded client needs to acknowledge
            }
            else if (startiteratersize < 0){
                return false;
            }
            else
            {
                // The connection is registered against this iterate request before the allocate
                // event is issued.
                isub.registerConnection(requestHandler.getConnection(), ce);
                
                nIndexManagementEvent ame = new nIndexManagementEvent(nIndexManagementEvent.sAllocate);
                ame.setTopicId(cl.getAttributes().getUniqueId());
                ame.setDurableId(sub.getUniqueId());
                ame.setConsumerId(ce.getSessionIdAsString());
                ame.setTimeout(ce.getTimeout());
                ame.setWindowSize(startiteratersize);

                // The counter is incremented and no completion task is passed. Returning false
                // here means the local nHandler never sees a next command on a slave.
                handleNormalRequests(requestHandler, ame, true, null, nitroClusterEngine);
                return false;
            }
        }
        else if (ce.getCommand() == nChannelIterate.sClose)
        {
            // Unlike the master, the slave sends the rollback through the normal request path
            // rather than broadcasting it.
            nIndexManagementEvent ame = getCloseRollbackEvent(cl, isub, ce);
            if (ame != null)
            {
                handleNormalRequests(requestHandler, ame, true, null, nitroClusterEngine);
            }
        }
        else if (ce.getCommand() == 8 || ce.getCommand() == nChannelIterate.sAck)
        {
            nIndexManagementEvent ame;
            if (ce.getCommand() == nChannelIterate.sAck)
            {
                ame = new nIndexManagementEvent(nIndexManagementEvent.sAck);
            }
            else
            {
                ame = new nIndexManagementEvent(nIndexManagementEvent.sRollback);
            }
            ame.setTopicId(cl.getAttributes().getUniqueId());
            ame.setDurableId(isub.getUniqueId());
            ame.setConsumerId(ce.getSessionIdAsString());
            ame.setEvents(ce.getAckEvents());
            handleNormalRequests(requestHandler, ame, true, null, nitroClusterEngine);
        }
        // Reached for open, close, ack, command 8 and any other command other than next, and the
        // local handler's result becomes the return value.
        return h.handleEvent(requestHandler, ce, sequenceNumber);
    }

    public void handleMasterClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine)
    {
        // For indexed durables a cluster-forwarded iterate changes no local state here and is only
        // acknowledged back to its origin.
        sendAck(originalId, originEvent, nitroClusterEngine);
    }

    public void handleSlaveClusterRequest(String originalId, cChannelList cl, nDurableImpl dimpl, nClusterEvent originEvent, nChannelIterate ce, nEngine nitroClusterEngine)
    {
        sendAck(originalId, originEvent, nitroClusterEngine);
    }

    /**
     * Builds a rollback naming every pending index of the session. For example, a pending queue
     * holding three ids yields a three-element array in queue iteration order, and no queue yields
     * an empty array, so the result is never null.
     */
    private nIndexManagementEvent getCloseRollbackEvent(cChannelList cl, nIndexedDurableImpl isub, nChannelIterate ce)
    {
        nIndexManagementEvent ame = new nIndexManagementEvent(nIndexManagementEvent.sRollback);
        ame.setTopicId(cl.getAttributes().getUniqueId());
        ame.setDurableId(isub.getUniqueId());
        ame.setConsumerId(ce.getSessionIdAsString());
        fLongOrderedQueue queue = null;
        // Holding the channel list's monitor while sizing and copying the queue keeps the array
        // length and its contents from one snapshot, relative to other code that synchronizes on
        // the same channel list.
        synchronized (cl)
        {
            queue = isub.getPendingIndex(ce.getSessionIdAsString());
            if (queue != null)
            {
                Iterator i = queue.iterator();
                long numbers[] = new long[queue.size()];
                int loop = 0;
                while (i.hasNext()) 
                {
                    // Each element is unboxed as a Long; the array was sized from queue.size()
                    // just before iterating.
                    numbers[loop] = (Long) i.next();
                    loop++;
                }
                ame.setEvents(numbers);
            }
            else
            {
                ame.setEvents(new long[0]);
            }
        }
        return ame;
    }
    
    private void sendExceededWindowError(nRequestHandler handler,nChannelIterate ce)
    {
        try
        {
            nConstants.logger.info("Indexed Durable> Client " + handler.getConnection().getID() + " attempted channel iterate after exceeding window size");
            // The client's request id is carried in the error so the client can tie it to the
            // iterate that was refused.
            nSecurity secEvent = new nSecurity("Need to acknowledge/rollback outstanding events ID  : " + handler.getConnection().getID(), ce.getRequestId());
            handler.getConnection().write(secEvent);
        }
        catch (Exception ie)
        {
            nConstants.logger.info("Indexed Durable> Error delivering Security Event to " + handler.getConnection().getID() );
            // If the error cannot be written, the request handler is closed instead of being left
            // with an undelivered refusal.
            handler.close();
        }
        
    }
}
