/*
 * Handles container events from the server by unwrapping them and pushing the inner event, not the
 * container, to the admin push target.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nAdminContainer;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nAdminContainerHandler extends ClientEventHandler
{
    private final nAdminPushInterface  myQueue;

    nAdminContainerHandler(ClientEventDispatcher dispatcher, nAdminPushInterface queue)
    {
        super(100, dispatcher);
        myQueue = queue;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent event)
    {
        // Assumes every event it is given is an nAdminContainer; any other type throws
        // ClassCastException before anything is pushed.
        myQueue.push(((nAdminContainer) event).getEvent());
    }
}
