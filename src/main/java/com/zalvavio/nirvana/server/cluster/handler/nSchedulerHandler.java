/*
 * Sends scheduler requests marked cluster wide through the cluster manager after waiting for
 * cluster state, and hands all others to the wrapped local handler.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nSchedulerRequest;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

final class nSchedulerHandler extends nBaseClusterHandler
{
    nSchedulerHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering Queue event handler");
        // Besides logging, registers this handler with the dispatcher under event id 103, with a
        // text describing the requests it takes.
        dispatch.addEventHandler(103, this, "Handle scheduler requests to add/del and get");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // The request's own cluster-wide flag decides the route. A failed cluster-state wait
        // returns false, and a forwarded request returns true.
        if(((nSchedulerRequest)event).isClusterWide())
        {
            if (!waitForClusterState(handler)) return false;
            nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
            return true;
        }
        return myHandler.handleEvent(handler, event, timeout);
    }
}
