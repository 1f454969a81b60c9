package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Handles one type of event that the realm sends without being asked. A handler registers itself
 * with the dispatcher for its event id when it is built.
 */
public abstract class ClientEventHandler
{
    private final int myEventId;

    protected ClientEventHandler(int eventId, ClientEventDispatcher dispatcher)
    {
        myEventId = eventId;
        dispatcher.registerHandler(eventId, this);
    }

    public int getEventId()
    {
        return myEventId;
    }

    /**
     * Called with every event of this handler's id that is no reply to a request.
     */
    protected abstract void handleServerOriginatingEvent(nEvent event);
}
