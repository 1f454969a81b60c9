/*
 * Passes server connection update events to the admin push target, typed as nConnectionUpdate.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventHandler;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

class nConnectionUpdateHandler extends ClientEventHandler
{
    private final nAdminPushInterface  myQueue;

    nConnectionUpdateHandler(ClientEventDispatcher dispatcher, nAdminPushInterface queue)
    {
        super(76, dispatcher);
        myQueue = queue;
    }

    @Override
    protected void handleServerOriginatingEvent(nEvent event)
    {
        // The cast rejects any event that is not an nConnectionUpdate with a ClassCastException.
        // As a result, nothing of another type reaches the push target through this handler.
        nConnectionUpdate mpndUpdate = (nConnectionUpdate)event;
        myQueue.push(mpndUpdate);
    }
}
