/*
 * Routes subscribe and unsubscribe requests for a store either through the cluster or to the
 * wrapped local handler, based on the store's attributes. Requests for unknown stores, or stores
 * that are not cluster wide, are handled locally. For cluster-wide queues it converts versioned
 * requests to their base forms, records the client's interest and always forwards through the
 * cluster. For cluster-wide channels it forwards only requests for qualifying named subscribers
 * and handles the rest locally.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nCachedChannelAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nRemoveSubV4;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.events.nUserSubscribeV2;
import com.zalvavio.nirvana.base.events.nUserSubscribeV4;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.foundation.logger.fLogger;

final class nSubscriberHandler extends nBaseClusterHandler
{
    nSubscriberHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering User event handler");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // Every event reaching this handler must implement nCachedChannelAttributes, or the cast
        // throws.
        cChannelList cl = server.get_nChannel(((nCachedChannelAttributes)event).getChannelAttributesId());

        boolean queueMode = false;
        boolean clusterWide = false;
        // A store not found here leaves both flags false, so the request goes to the local handler
        // unchanged.
        if (cl != null) {
            queueMode = (cl.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE);
            clusterWide = cl.getAttributes().isClusterWide();
        }
        if (clusterWide) {
            // On a non-master member of a started cluster, a store still recovering delays the
            // request. It polls every 100 ms for up to 300 counted sleeps, about 30 s, and stops
            // early if the member becomes slave, the store recovers or the thread is interrupted.
            // The request then proceeds even if recovery is unfinished.
            if (!cl.isRecovered() && nClusterManager.isStarted() && !nClusterManager.getInstance().isMaster())
            {
                nClusterLogger.println(fLogger.sInformative,"Delaying client connection to store "+cl.getName()+" since store is not fully recovered from the master");
                int cnt = 0;
                while(!nClusterManager.getInstance().isSlave() && !cl.isRecovered() && cnt < 300) { // Waits for up to 30 secs
                    try
                    {
                        Thread.sleep(100);
                        cnt++;
                    } catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (!cl.isRecovered()) {
                    nClusterLogger.println(fLogger.sInformative,"Store "+cl.getName()+" still not fully recovered from master, releasing client");
                }
            }
            if (queueMode) {
                nEvent e = event;
                // Versioned subscribes are copied into a base nUserSubscribe. A plain
                // nUserSubscribe is not copied, so the EID change below alters the caller's event.
                if (event instanceof nUserSubscribe) {
                    nUserSubscribe subscribe = (nUserSubscribe)event;
                    if (subscribe instanceof nUserSubscribeV4) {
                        subscribe = new nUserSubscribe(subscribe);
                    } else if (subscribe instanceof nUserSubscribeV2) {
                        subscribe = new nUserSubscribe(subscribe);
                    }
                    // An EID of 0 becomes the negated client queue window; with a window of 5 it
                    // becomes -5. Other EIDs pass through unchanged.
                    if (subscribe.getEID() == 0) {
                        subscribe.setEID(nClusterConfig.sClientQueueWindow * -1);
                    }
                    e = subscribe;
                } else if (event instanceof nRemoveSub) {
                    nRemoveSub rs = (nRemoveSub)event;
                    // Only V4 removals are copied into a base nRemoveSub; other removals are
                    // forwarded as received.
                    if (rs instanceof nRemoveSubV4) {
                        e = new nRemoveSub(rs);
                    }
                }

                // cl is non-null here, because clusterWide is only set from an existing store.
                if ( handler != null && cl != null) {
                    if ( handler instanceof cUserRequestHandler ) {
                        ((cUserRequestHandler) handler).getClientStoreMapping().registerInterest(cl);
                    }
                }
                // Queue requests skip the cluster-state wait and end with false after forwarding.
                nClusterManager.getInstance().userRequest(handler, e, timeout, myHandler);
            } else {
                boolean waitForClusterState = false;
                if (handler instanceof cUserRequestHandler) {
                    // Removals, clients with a close already queued, and handlers that are not
                    // cUserRequestHandler all skip the cluster-state wait.
                    waitForClusterState = !((cUserRequestHandler)handler).isCloseQueued() && !(event instanceof nRemoveSub);
                }
                if (waitForClusterState) {
                    if (!waitForClusterState(handler))
                    {
                        return false;
                    }
                }

                // Cluster wide named subscribers that are priority enabled, or shared with bound filters,
                // are routed through the cluster; everything else is handled locally.
                long nameId = -1;
                if (event instanceof nUserSubscribe) {
                    nameId = ((nUserSubscribe)event).getNameId();
                } else if (event instanceof nRemoveSub) {
                    nameId = ((nRemoveSub)event).getNameId();
                }
                // A name id of 0 or less, or a store with no named subscribers, is handled
                // locally.
                if (nameId > 0 && cl.hasNamedSubscribers()) {
                    nNamedSubscriber ns = cl.getNamedManager().find( nameId );
                    // A name id that matches no subscriber ends handling with false, without
                    // passing the event anywhere.
                    if ( ns == null ) { return false; }
                    if (ns.isClusterWide() && (ns.isPriorityEnabled() || (ns.isShared() && cConstants.isSharedDurableFilterBound && event instanceof nUserSubscribe) ) ) {
                        // The subscriber's priority flag is passed to the cluster manager as an
                        // extra argument. The method then falls through to return false.
                        nClusterManager.getInstance().userRequest(handler, event, timeout, myHandler, ns.isPriorityEnabled());
                    } else {
                        return myHandler.handleEvent(handler, event, timeout);
                    }
                } else {
                    return myHandler.handleEvent(handler, event, timeout);
                }
            }
        } else {
            return myHandler.handleEvent(handler, event, timeout);
        }
        return false;
    }
}
