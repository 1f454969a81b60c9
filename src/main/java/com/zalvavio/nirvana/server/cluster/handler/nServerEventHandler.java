/*
 * Decides whether channel join additions and removals go through the cluster or are applied on
 * this server only. For each join it looks up the source store by attributes id, the destination
 * store locally, and the destination realm, to see whether that realm names a remote cluster.
 * Joins between two cluster-wide stores inside a cluster realm have their destination realm
 * cleared and are routed through the cluster, as are joins aimed at remote clusters. Routed joins
 * return true; the others return the local handler's result.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nAddJoin;
import com.zalvavio.nirvana.base.events.nDelJoin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nServerEventHandler extends nBaseClusterHandler
{

    nServerEventHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering User event handler");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        boolean clusterRouted = false;
        if (event instanceof nAddJoin) {
            nAddJoin aj = (nAddJoin) event;
            nChannelList cl = server.get_nChannel(aj.getChannelAttributesId());
            nChannelList destCL = null;
            // Additions look up the destination by name, whereas removals below look it up by
            // unique id.
            destCL = server.get_nChannel(((nAddJoin) event).getDestination().getName());
            int remoteCluster = 0;
            if (((nAddJoin) event).getDestination().getRealm() != null) {
                // remoteCluster is 1 when the named realm reports a remote cluster name. The realm
                // must be known here, since the get_nRealm result is dereferenced directly.
                remoteCluster = server.get_nRealm(((nAddJoin) event).getDestination().getRealm().getName()).getRemoteClusterName() != null ? 1 : 0;
                // A join with a destination realm is routed through the cluster if the destination
                // store is not found here or the realm is remote, even when the source store is
                // absent.
                if (destCL == null || remoteCluster == 1) {
                    clusterRouted = true;
                }
            }

            if ((cl != null) && (destCL != null)) { //Bidirectional join
                boolean sourceClusterWide = cl.getAttributes().isClusterWide();
                boolean destClusterWide = destCL.getAttributes().isClusterWide();
                if (sourceClusterWide && destClusterWide && aj.getDestination().getRealm() != null && server.getClusterConfig().isClusterRealm(aj.getDestination().getRealm().getName())) {
                    // The destination realm is cleared on the event itself before it is forwarded.
                    aj.getDestination().setRealm(null);
                    clusterRouted=true;
                }
            } //Single sided join.
        } else if (event instanceof nDelJoin) {
            nDelJoin dj = (nDelJoin) event;
            nChannelList cl = server.get_nChannel(dj.getChannelAttributesId());
            nChannelList destCL = server.get_nChannel(dj.getDestinationAttributes().getUniqueId());
            // Unlike additions, the destination realm is read with no null check, so a removal
            // must name a realm known to this server.
            int remoteCluster = server.get_nRealm(((nDelJoin) event).getDestinationAttributes().getRealm().getName()).getRemoteClusterName() != null ? 1 : 0;
            if ((cl != null) && (destCL != null) && (remoteCluster == 0)) { //Bidirectional join
                boolean sourceClusterWide = cl.getAttributes().isClusterWide();
                boolean destClusterWide = destCL.getAttributes().isClusterWide();
                if (sourceClusterWide && destClusterWide && server.getClusterConfig().isClusterRealm(dj.getDestinationAttributes().getRealm().getName())) {
                    dj.getDestinationAttributes().setRealm(null);
                    clusterRouted=true;
                }
            } else if((cl != null) && remoteCluster == 1) { //Single sided join to remote cluster.
                if(cl.getAttributes().isClusterWide() && ((nDelJoin) event).getDestinationAttributes().isClusterWide()) {
                    clusterRouted = true;
                }
            }
        }

        if (clusterRouted) {
            if (!waitForClusterState(handler)) return false;
            nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
            return true;
        } else {
            return myHandler.handleEvent(handler, event, timeout);
        }

    }
}
