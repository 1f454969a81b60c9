/*
 * Routes remote interest events by their command code. Codes 0 and 1 are forwarded to the cluster
 * manager and reported as handled, code 2 goes to the wrapped local handler, and any other code
 * falls back to the base class.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nRemoteInterestHandler extends nBaseClusterHandler
{
    nRemoteInterestHandler(nHandler h)
    {
        myHandler = h;
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // The cast requires every event reaching this handler to be an nRemoteInterestEvent;
        // anything else throws ClassCastException.
        switch (((nRemoteInterestEvent) event).getCommand())
        {
            case 0:
            case 1:
                // No cluster-state wait precedes forwarding on this path.
                nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
                return true;
            case 2:
                return myHandler.handleEvent(handler, event, timeout);
            default:
                return super.handleEvent(handler, event, timeout);
        }
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registered ClusterWide remote interest handler");
    }

}
