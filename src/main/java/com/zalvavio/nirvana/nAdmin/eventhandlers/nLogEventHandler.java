/*
 * Forwards every server-originating event it receives straight to the admin push target, with no
 * cast or unwrapping.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nLogEventHandler extends ClientEventHandler
{
    private final nAdminPushInterface  myQueue;

    nLogEventHandler(ClientEventDispatcher dispatcher, nAdminPushInterface queue)
    {
        super(77, dispatcher);
        myQueue = queue;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent event)
    {
        // Nothing here copies or filters the event, so the push target gets the same object.
        myQueue.push(event);
    }
}
