package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;

/**
 * Installs the handlers for events a single connection receives without asking. The replies to
 * requests and the session's own events (published events, connection updates, purges, time-out
 * updates, redirects) are handled by the session itself, so the base set is empty; subclasses
 * (the admin API) add their own handlers.
 */
public class EventHandlerInitialiser
{
    public void initialiseEventHandlers(ClientEventDispatcher eventDispatcher, ClientConnectionManagerImpl connection)
    {
    }
}
