package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the events a connection receives without asking to the handler registered for their
 * event id. Registering an id again replaces the earlier handler.
 */
public class ClientEventDispatcher
{
    private final Map<Integer, ClientEventHandler> myHandlers = new HashMap<Integer, ClientEventHandler>();

    void registerHandler(int eventId, ClientEventHandler handler)
    {
        if (handler == null)
        {
            throw new IllegalStateException("Cannot pass a null client event handler");
        }
        synchronized (myHandlers)
        {
            myHandlers.put(eventId, handler);
        }
    }

    public boolean hasHandler(int eventId)
    {
        synchronized (myHandlers)
        {
            return myHandlers.containsKey(eventId);
        }
    }

    /**
     * Returns false when no handler is registered for the event's id. A handler that throws is
     * logged and the event still counts as handled.
     */
    public boolean dispatch(nEvent event)
    {
        if (event == null)
        {
            return false;
        }
        ClientEventHandler handler;
        synchronized (myHandlers)
        {
            handler = myHandlers.get(event.getId());
        }
        if (handler == null)
        {
            return false;
        }
        try
        {
            handler.handleServerOriginatingEvent(event);
        }
        catch (RuntimeException e)
        {
            fLogger.println(fLogger.sFailure, "Event handler for id " + event.getId() + " failed: " + e);
        }
        return true;
    }
}
