/*
 * Decides whether a data group request goes through the cluster or is served by this server alone,
 * wrapping the local handler held in myHandler. The five admin commands listed in the switch go
 * straight to the local handler. Every other event waits for cluster state and is passed to the
 * cluster manager with the local handler attached.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nDataGroupHandler extends nBaseClusterHandler
{
    nDataGroupHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering Data group event handler");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // Cluster routing is the default. Any event that is not an nDataGroupAdmin, or that
        // carries a command not listed below, goes through the cluster.
        boolean clusterRequest = true;
        if ( event instanceof nDataGroupAdmin ) {
            switch (((nDataGroupAdmin)event).getCommand()){
                case nDataGroupAdmin.sGetDefault:
                case nDataGroupAdmin.sGetAll:
                case nDataGroupAdmin.sRecoverClient:
                case nDataGroupAdmin.sGetPublishers:
                case nDataGroupAdmin.sAddListener:
                    clusterRequest = false;
                    break;
            }
        }
        if ( clusterRequest ) {
            // If the cluster-state wait fails, the event is dropped and is not handled locally
            // either.
            if (!waitForClusterState(handler)) return false;
            nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
        } else {
            return myHandler.handleEvent(handler, event, timeout);
        }
        // The cluster path returns false after forwarding. Only the local path returns the
        // handler's own result.
        return false;
    }
}
