/*
 * Routes each event to a handler chosen by the event's id, in both directions: outbound events
 * arrive bare and leave wrapped, while inbound ones arrive wrapped and leave bare. Every slot
 * starts with a no-op handler that throws, so only ids that have had a handler registered can be
 * processed. Null input gives null output.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.List;

public class EventProcessor
{
    private final EventHandler[] myEventHandlers;
    private final List<ClientConnectionManager> clientConnectionsState;
    private boolean isClosed = false;

    public EventProcessor(int eventType, boolean debugMode, List<ClientConnectionManager> clientConnectionsState)
    {
        this.clientConnectionsState = clientConnectionsState;
        // eventType is the number of slots, so valid ids run from 0 to eventType - 1, and an id
        // outside that range fails on the array access.
        myEventHandlers = new EventHandler[eventType];
        for ( int i = 0; i < eventType; i++)
        {
            myEventHandlers[i] =  new NoOperationHandler(i, this, debugMode);
        }
    }

    void registerHandler(int eventId, EventHandler handler)
    {
        if(handler == null)
            throw new IllegalStateException("Cannot pass a null client event handler");

        // Replaces whatever the slot held, including the default no-op handler, so a later
        // registration for the same id wins.
        myEventHandlers[eventId] = handler;
    }

    /**
     * Process an event being sent
     * @param evt the event
     * @return the processed event
     */
    public OutgoingEventMultiplexWrapper processEventOutbound(nEvent evt)
    {
        if (!isClosed && evt != null)
        {
            return myEventHandlers[evt.getId()].processEventOutbound(evt);
        }
        return null;
    }

    /**
     * Process an event being received
     * @param evtWrapper the event wrapper
     * @return the processed event
     */
    public nEvent processEventInbound(OutgoingEventMultiplexWrapper evtWrapper)
    {
        if (isClosed || evtWrapper == null)
        {
            return null;
        }
        return myEventHandlers[evtWrapper.getOriginalEvent().getId()].processEventInbound(evtWrapper);
    }

    public int getCountOfConnections()
    {
        return this.clientConnectionsState.size();
    }

    public List<ClientConnectionManager> getClientConnectionsHidden()
    {
        return this.clientConnectionsState;
    }
}
