/*
 * Extends the base event handler setup for an admin client: after the inherited setup runs, it
 * builds five more handlers on the same dispatcher. Each holds the admin push target given at
 * construction and hands the events it receives to that target.
 */
package com.zalvavio.nirvana.nAdmin.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.ClientEventDispatcher;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.EventHandlerInitialiser;
import com.zalvavio.nirvana.nAdmin.nAdminPushInterface;

public class EventHandlerInitialiserAdmin extends EventHandlerInitialiser
{
    private final nAdminPushInterface myAdminPush;

    public EventHandlerInitialiserAdmin(nAdminPushInterface adminPush)
    {
        this.myAdminPush = adminPush;
    }

    @Override
    public void initialiseEventHandlers(ClientEventDispatcher eventDispatcher, ClientConnectionManagerImpl connection)
    {
        super.initialiseEventHandlers(eventDispatcher, connection);
        // With a null push target only the inherited setup runs. The handler objects are not kept
        // here, so the dispatcher passed to each constructor is their only link.
        if(myAdminPush !=null)
        {
            new nAdminContainerHandler(eventDispatcher, myAdminPush);
            new nLogEventHandler(eventDispatcher, myAdminPush);
            new nAuditEventHandler(eventDispatcher, myAdminPush);
            new nConfigurationHandler(eventDispatcher, myAdminPush);
            new nConnectionUpdateHandler(eventDispatcher, myAdminPush);
        }
    }
}
