/*
 * Routes named-subscriber management and acknowledgement events either through the cluster or to
 * the wrapped local handler. For each event it looks up the store by channel attributes id and
 * then the named subscriber, and routes through the cluster only when both are cluster wide.
 * Otherwise it clears stale cluster-wide flags. Before routing it may replace the event with a
 * rebuilt copy carrying the subscriber's stored name. For shared subscribers it first dispatches a
 * queue transaction status for the acknowledged events. Every path returns false.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;

final class nNamedObjectHandler extends nBaseClusterHandler
{
    nNamedObjectHandler(nHandler h)
    {
        myHandler = h;
    }

    public void registerForEvents(nEventDispatcher dispatch)
    {
        nClusterLogger.println(fLogger.sSuccess, "Registering User Named Object event handler");
    }

    public boolean handleEvent(nRequestHandler handler, nEvent event, long timeout)
    {
        // Stays false when the store is missing or the event id is unrecognised, which sends the
        // event to the local handler.
        boolean clusterRouted = false;
        // e is what is finally forwarded. It starts as the incoming event and is swapped only for
        // the rebuilt events below.
        nEvent e = event;
        int key = event.getId();
        switch(key)
        {
            case nEventFactory.MGR_NAMEDSUB:
                nManageNamedSub sub = (nManageNamedSub)event;
                cChannelList cl = server.get_nChannel(sub.getChannelAttributesId());
                if (cl != null)
                {
                    // Looks up by numeric name id first and falls back to the name string, so a
                    // request that carries only a name still matches.
                    nNamedSubscriber ns = cl.getNamedManager().find( sub.getNameId() );
                    if ( ns == null )
                    {
                        ns = cl.getNamedManager().find( sub.getName() );
                    }
                    if ( ns != null )
                    {
                        // Both the stored subscriber and the store must be cluster wide. A
                        // cluster-wide subscriber on a store that is not cluster wide stays local.
                        clusterRouted = ns.isClusterWide() && cl.getAttributes().isClusterWide();
                        if (clusterRouted) {
                            sub.setClusterWide(true);
                            // Treats null and empty names alike: a null name gives true here, and
                            // a non-null one is rechecked by length, so "" also gives true.
                            boolean nullName = sub.getName() == null;
                            if (sub.getName() != null)
                            {
                                nullName = sub.getName().length() < 1;
                            }
                            // A request without a name, other than sGet, is rebuilt from the store
                            // attributes and the subscriber's stored name and unique id. It keeps
                            // the original name id and request id, so the cluster receives the
                            // resolved name instead of an empty one.
                            if (nullName && sub.getCommand() != nManageNamedSub.sGet)
                            {
                                e = new com.zalvavio.nirvana.base.events.nManageNamedSub(cl.getAttributes(),
                                                                                       sub.getCommand(),
                                                                                       ns.getName(),
                                                                                       ns.getUniqueId(),
                                                                                       sub.isPersistant(),
                                                                                       true,
                                                                                       sub.getEID(),
                                                                                       sub.isPriorityEnabled(),
                                                                                       sub.isShared());
                                ((com.zalvavio.nirvana.base.events.nManageNamedSub)e).setNameId(((com.zalvavio.nirvana.base.events.nManageNamedSub)event).getNameId());
                                ((com.zalvavio.nirvana.base.events.nManageNamedSub)e).setRequestId(sub.getRequestId());
                            }
                        } else {
                            // Clears a cluster-wide flag set on the request when the subscriber or
                            // store is not cluster wide, so the local handler sees a local
                            // request.
                            if (sub.isClusterWide())
                            {
                                sub.setClusterWide(false);
                            }
                        }
                    }
                    else
                    {
                        // With no subscriber found under either key, the request's own flag
                        // decides. It is still gated on the store being cluster wide.
                        clusterRouted = sub.isClusterWide() && cl.getAttributes().isClusterWide();
                        if (!clusterRouted && sub.isClusterWide())
                        {
                            sub.setClusterWide(false);
                        }
                    }
                }
                break;
            case nEventFactory.ACK_NAMEDSUB:
                nAckEvent ack = (nAckEvent)event;
                cChannelList channelList = server.get_nChannel(ack.getChannelAttributesId());
                if (channelList != null)
                {
                    // Acks are matched only by name id, with no fallback to the name string.
                    nNamedSubscriber ns = channelList.getNamedManager().find(ack.getNameId());
                    if (ns != null )
                    {
                        clusterRouted = ns.isClusterWide() && channelList.getAttributes().isClusterWide();
                        if (clusterRouted) {
                            // Stamps the stored name onto the incoming ack. This is the ack that
                            // is forwarded if an exception stops the rebuild below before e is
                            // reassigned.
                            ack.setName(ns.getName());
                            if ( ns.isShared() ) {
                                // A shared queue id of -1 is only logged. The status is still
                                // built and dispatched with that id.
                                if ( ns.getSharedQueueID() == -1)  {
                                    fLogger.println(fLogger.sLog, "shared queue attributes ID not found");
                                }
                                try
                                {
                                    nQueueTransactionStatus status;
                                    // A batch ack carries an EID list and uses the five-argument
                                    // status with the ack-individual flag. A single ack uses only
                                    // its EID and commit flag.
                                    if ( ((nAckEvent)event).getEIDs()!= null ) {
                                        status = new nQueueTransactionStatus(ns.getSharedQueueID(),
                                                ((nAckEvent)event).getEIDs(),
                                                ((nAckEvent)event).isCommit(),
                                                true,
                                                ((nAckEvent)event).isAckIndividual());
                                    } else {
                                        status = new nQueueTransactionStatus(ns.getSharedQueueID(),
                                                ((nAckEvent)event).getEID(),
                                                ((nAckEvent)event).isCommit());
                                    }
                                    // The status goes through the event dispatcher before the ack
                                    // itself is forwarded to the cluster.
                                    nEventDispatcher.getInstance().dispachEvent(handler, status, timeout);
                                    // The forwarded ack is rebuilt around the store attributes and
                                    // their unique id. It copies the EIDs, ack-individual and
                                    // commit flags, name and request id from the incoming ack.
                                    e = new nAckEvent(channelList.getAttributes(),
                                            ack.getEID(),
                                            channelList.getAttributes().getUniqueId(),
                                            ack.getEIDs(),
                                            ack.isAckIndividual(),
                                            ack.isCommit());
                                    ((nAckEvent) e).setName(ack.getName());
                                    ((nAckEvent) e).setRequestId(((nAckEvent)event).getRequestId());
                                }catch(Exception ex) {
                                    // Any exception is logged and handling continues. e keeps
                                    // whatever was last assigned to it and is still routed through
                                    // the cluster.
                                    fLogger.println(ex);
                                }
                            }
                        } else {
                            // Unlike the management case, this clears the flag on the stored
                            // subscriber itself, not on the event.
                            if ( ns.isClusterWide() ) {
                                ns.setClusterWide(false);
                            }
                        }
                    }
                }
                break;
            default:
                // Unrecognised ids are logged and, with clusterRouted false, still passed
                // unchanged to the local handler.
                nClusterLogger.println(fLogger.sFatal, "nUserEventHandler invoked for event unable to be handled "+event.getKey());
                break;
        }

        if (clusterRouted)
        {
            // A failed wait for cluster state drops the event without local handling.
            if (!waitForClusterState(handler)) return false;
            nClusterManager.getInstance().userRequest(handler, e, timeout, myHandler);
        } else {
            myHandler.handleEvent(handler, e, timeout);
        }
        return false;
    }
}
