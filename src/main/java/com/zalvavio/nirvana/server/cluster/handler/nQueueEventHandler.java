/*
 * Routes queue pop and queue transaction events through the cluster when the target store is
 * cluster wide, and otherwise to the wrapped local handler. The store is looked up from the
 * event's channel attributes id, and the base-class isClusterWide check picks the route. Before
 * forwarding to the cluster, it waits for cluster state and records the client's interest in the
 * store. Both routes return false.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

final class nQueueEventHandler extends nBaseClusterHandler
{
    nQueueEventHandler(nHandler h)
    {
        myHandler = h;
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        int key = event.getId();
        boolean clusterRouted = false;
        cChannelList channelList = null;
        switch(key)
        {
            case nEventFactory.QUEUE_POP:
                channelList = server.get_nChannel(((nPopQueue)event).getChannelAttributesId());
                // channelList is passed to the check as found, including null when no store
                // matches the id.
                clusterRouted = isClusterWide(channelList);
                break;
            case nEventFactory.QUEUE_TRANSACTION:
                nQueueTransactionStatus status = (nQueueTransactionStatus)event;
                channelList = server.get_nChannel(status.getChannelAttributesId());
                clusterRouted = isClusterWide(channelList);
                if (clusterRouted) {
                    // Cluster-routed statuses are forced synchronous. clusterRouted is always true at
                    // this point, so setSync receives true.
                    if(!status.isSynchronous()) { //If the status is not synchronous we make it synchronous
                        status.setSync(clusterRouted);
                    }
                }
                break;
            default:
                // Unrecognised ids leave clusterRouted false, so the event still reaches the local
                // handler.
                fLogger.log.report(fLogger.sFatal, "nQueueEventHandler invoked for event unable to be handled "+event.getKey());
                break;
        }

        if (clusterRouted)
        {
            if (!waitForClusterState(handler)) return false;
            // Interest is registered only for cUserRequestHandler clients with a known store, and
            // only after the cluster-state wait succeeds. A failed wait therefore leaves no
            // mapping behind.
            if ( handler != null && channelList != null ) {
                if ( handler instanceof cUserRequestHandler ) {
                    ((cUserRequestHandler) handler).getClientStoreMapping().registerInterest(channelList);
                }
            }
            // Transaction statuses reach the cluster already switched to synchronous, because
            // setSync changed the event in place above.
            nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler);
        } else {
            myHandler.handleEvent(handler, event, timeout);
        }
        // Both routes end here with false, and the local handler's result is discarded.
        return false;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering User event handler");
    }

}
