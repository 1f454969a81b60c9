package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Handler;

/**
 * Passes every Proton event on to the handlers added to it, in the order they were added.
 */
public class aRouterHandler extends BaseHandler
{
    private final CopyOnWriteArrayList<Handler> myRoutes = new CopyOnWriteArrayList<Handler>();

    public void addRoute(Handler aHandler)
    {
        myRoutes.add(aHandler);
    }

    public void removeRoute(Handler aHandler)
    {
        myRoutes.remove(aHandler);
    }

    @Override
    public void onUnhandled(Event anEvent)
    {
        for (Handler route : myRoutes)
        {
            anEvent.dispatch(route);
        }
    }
}
