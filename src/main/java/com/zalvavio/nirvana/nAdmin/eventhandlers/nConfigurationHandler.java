/*
 * Passes each server-originating event it receives straight to the admin push target, with no
 * filtering or conversion.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nConfigurationHandler extends ClientEventHandler
{
    private final nAdminPushInterface  myQueue;

    nConfigurationHandler(ClientEventDispatcher dispatcher, nAdminPushInterface queue)
    {
        super(53, dispatcher);
        myQueue = queue;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent event)
    {
        // Whatever event arrives is pushed as it is, so the push target sees the dispatcher's own
        // object.
        myQueue.push(((nEvent) event));
    }
}
