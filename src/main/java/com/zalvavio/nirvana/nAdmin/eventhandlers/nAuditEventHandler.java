/*
 * Forwards each server-originating event it receives, unchanged, to the admin push target supplied
 * by the initialiser.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nAuditEventHandler extends ClientEventHandler
{
    private final nAdminPushInterface  myQueue;

    nAuditEventHandler(ClientEventDispatcher dispatcher, nAdminPushInterface queue)
    {
        super(78, dispatcher);
        myQueue = queue;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent event)
    {
        // The cast to nEvent changes nothing at runtime, so the object the dispatcher delivered is
        // the one that gets pushed.
        myQueue.push(((nEvent) event));
    }
}
