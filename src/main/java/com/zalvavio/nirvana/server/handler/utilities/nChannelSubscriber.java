package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.cStatusUpdate;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nMulticastProxyConnection;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * nChannelSubscribe helper for pub/sub specific subscribe behaviour
 */
public final class nChannelSubscriber extends nHandler
{

    /**
     * ctor
     */
    public nChannelSubscriber()
    {
        super();
    }

    public void registerForEvents(nEventDispatcher dispatcher)
    {
        // no op
    }
    
    /**
     * adds a user to the channel.
     * 
     * @param handler the handler calling the method. Used to send back the reply
     * @param c the connection the handler is associated with. the user is added this connection
     * @param ev the user subscribe event instructing what to add the user to.
     * @param s the subject used to authorize the action
     */
    public static void addUser(nRequestHandler handler, fBaseConnection c, nUserSubscribe ev, fSubject s)
    {
        nEvent reBuiltEvent = null;
        int id = ev.getRequestId();
        cChannelList nC = aTlr.get_nChannel(ev.getChannelAttributesId());
        fBaseConnection c2 = c;
        String selector = ev.getSelector();

        // Null and empty selectors both end up as null, so only a non-empty selector builds a
        // filter. A whitespace-only selector still reaches MessageFilter.
        if (selector == null)
        {
            selector = "";
        }
        if (selector.length() == 0)
        {
            selector = null;
        }


        try
        {
            fFilter filt = null;
            if (selector != null)
            {
                if (filt == null)
                {
                    filt = new fFilter("Composite Filter");
                }
                MessageFilter brokerFilter = new MessageFilter(selector);
                filt.addRule(brokerFilter.createFilter(), 3);
            }

            if (filt != null)
            {
                // Delivery for this subscriber goes through the filtering wrapper in c2, while
                // every reply in this method is still sent on c.
                c2 = new fFilterConnection((fConnection)c2, filt, selector);
            }
        }
        catch (Throwable t)
        {
            // Any failure building the filter, such as a selector that does not parse, is reported
            // to the callback and the client, and no subscription is attempted. Errors while
            // replying are ignored.
            reBuiltEvent = new nExceptionEvent(nExceptionFactory.nSelectorParser, t.getMessage(), ev.getRequestId());
            try
            {
                if(ev.getCallback() != null)
                {
                    ev.getCallback().response(ev, reBuiltEvent);
                }
                nHandler.sendReply(c, reBuiltEvent);
            }
            catch (Exception e1)
            {
            }
            return;
        }

        if (nC != null)
        {
            // If the subject cannot enter a hidden channel directly, it may still enter when the
            // local realm node grants it.
            boolean canEnter = nC.check(c.getSubject(), nChannelList.CHANNEL_SUB, false);
            if (!canEnter && nC.isHidden())
            {
                canEnter = aTlr.getLocalRealmNode().check(c.getSubject(), 8L);
            }

            if (canEnter)
            {
                // A null result means addUserSubscription already sent the reply.
                reBuiltEvent = addUserSubscription(handler, nC, c, c2, ev.getEID(), ev, s, selector, true, ev.sendPurge());
                
                // Subscribers to the status channel get the current status straight away. The name
                // is compared without regard to case.
                if(nC.getName().equalsIgnoreCase("/RealmSpecific/NirvanaStatusChannel"))
                {
                    cStatusUpdate.getInstance().sendInitialStatus(handler.getStreamId());
                }
                
            }
            else
            {
                fAudit.log.audit(s.toString(), nC.getName() + " subscribe", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                fLogger.log.report(fLogger.sSecurity,    
                        "SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Subscribe <" + nC.getName() + ">");
                nEvent nse = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Subscribe",  id);
                reBuiltEvent = nse;
            }
        }
        else
        {
            // The channel id in the request matched no channel.
            reBuiltEvent = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "subscribe", ev.getRequestId());
        }

        if (reBuiltEvent != null)
        {
            try
            {
                nHandler.sendReply(c, reBuiltEvent);
            }
            catch (Exception e1)
            {
            }
        }
    }

    /**
     * Removes a user from a channel.
     * 
     * @param c the connection to remove
     * @param ev the event itself.
     */
    public static void delUser(fBaseConnection c, nRemoveSub ev)
    {
        nSynchronous dead = ev;
        long chanId = ev.getChannelAttributesId();
        cChannelList nC = aTlr.get_nChannel(chanId);
        if (nC != null)
        {

            // This locks the same object as addUserSubscription, so the membership test, removal
            // and counts cannot interleave with a subscribe on this channel.
            synchronized (nC)
            {
                // The purge listener is removed on every path, whether or not a subscription is
                // found.
                nC.delPurgeListener(c);
                if (nC.containsConnection(c) && !nC.inRecovery(c))
                {
                    nC.deleteConnection(c);
                    // This balances incrementCounts in addUserSubscription, which counts live and
                    // recovering subscribers alike.
                    nC.decrementCounts();

                    nC.testForInterest(false);
                    
                    fBaseConnection[] listeners = nC.getConnectionListeners();
                    if (listeners != null && listeners.length > 0)
                    {
                        nEvent newEvent = ((nEventFactory)nEventFactory.getDefault()).getConnectionUpdate(nC.getAttributes(), c.getID(), true);
                        nHandler.broadcastEvent(newEvent, listeners);
                    }
                }
                else //connection not subscribed directly, or still in recovery
                {
                    if(!cRecoveryDaemon.getDaemon().stopRecovery(c, nC)) //not in recovery either, so there is no subscription to remove
                    {
                        // The acknowledgement is replaced by an error reply, because nothing was
                        // subscribed under this connection.
                        dead = new nExceptionEvent(nExceptionFactory.nUserNotSubscribed, "RemoveSubscribe", ev.getRequestId());
                        nC.testForInterest(false);
                    }
                    else //unregistered from recovery, notify listeners
                    {
                        fBaseConnection[] listeners = nC.getConnectionListeners();
                        if (listeners != null && listeners.length > 0)
                        {
                            nEvent newEvent = ((nEventFactory)nEventFactory.getDefault()).getConnectionUpdate(nC.getAttributes(), c.getID(), true);
                            nHandler.broadcastEvent(newEvent, listeners);
                        }                            
                        // A subscriber stopped while still in recovery was counted when it was
                        // added, so it is decremented here as well.
                        nC.decrementCounts();
                        nC.testForInterest(false);
                    }
                }
            }            
        }
        else
        {
            dead = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "RemoveSubscribe",ev.getRequestId());
        }
        
        // On success the request itself is echoed as the acknowledgement. No reply is attempted
        // once the connection is dead, and reply errors are ignored.
        try
        {
            if (c.isAlive())
            {
                if(ev.getCallback() != null)
                {
                    ev.getCallback().response(ev, dead);
                }                
                nHandler.sendReply(c,dead);
            }
        }
        catch (Exception e1)
        {

        }
    }

    /**
     * The form the durable helpers call: aTakeOver is true when a waiting subscriber takes over a
     * durable its previous holder released. The subscription is added the same way in both cases.
     */
    public static nEvent addUserSubscription(nRequestHandler handler, cChannelList nC, fBaseConnection c, fBaseConnection c2, long eid, nUserSubscribe ev,
                                        fSubject subject, String selector, boolean sendConnectionEvent, boolean replaySync, boolean aTakeOver)
    {
        return addUserSubscription(handler, nC, c, c2, eid, ev, subject, selector, sendConnectionEvent, replaySync);
    }

    /**
     * adds the connection to the channel as a subscriber. Returns the event still to be sent as a reply, or null
     * if the reply has already been sent.
     * 
     * @param handler the calling handler in case we need to send back an exception
     * @param nC the channel
     * @param c the connection
     * @param c2 the connection we actually write the event too. This will either be the same as c or a filtering connection
     * @param eid the EID at which to restore client from
     * @param ev the original event.
     * @param subject the subject used for auditing
     * @param selector the subscription selector
     * @param sendConnectionEvent Whether or not to send the connection state change event
     * @param replaySync Whether to register the connection as a purge listener
     */
    public static nEvent addUserSubscription(nRequestHandler handler, cChannelList nC, fBaseConnection c, fBaseConnection c2, long eid, nUserSubscribe ev,
                                        fSubject subject, String selector, boolean sendConnectionEvent, boolean replaySync)
    {
        nSynchronous dead = null;

        // The duplicate check and the add happen under one channel lock, so two subscribes from
        // one connection cannot both pass the check.
        synchronized (nC)
        {
            if (fAudit.log.willAudit(fAudit.sChannelSuccess))
            {
                fAudit.log.audit(subject.toString(), nC.getName() + " subscribe", fAudit.sChannelSuccess, fAudit.sAccess, 0L);
            }

            // wildcard EID: update an existing subscription instead of adding a new one
            if (eid == -9L)
            {
                //Look for the old connection
                fBaseConnection old = nC.findConnection(c.getID());
                // The connection already has a live subscription, so it is updated rather than
                // added again.
                if (old != null)
                {
                    // A filtered subscription has its filter swapped in place. A new request
                    // without a selector clears it with a null filter and an empty selector.
                    if (old instanceof fFilterConnection)
                    {
                        fFilterConnection fil = (fFilterConnection) old;
                        if (c2 instanceof fFilterConnection)
                        {
                            fFilterConnection tmp = (fFilterConnection) c2;
                            fil.setFilter(tmp.getFilter(), tmp.getSelector());
                        }
                        else
                        {
                            fil.setFilter(null, "");
                        }
                    }
                    else
                    {
                        // The existing connection object stays registered unless c2 carries a new filter.
                        nC.deleteConnection(old);
                        nC.addConnection(c2 instanceof fFilterConnection ? c2 : old);
                    }
                }
                else
                {                    
                    // There is no live subscription, but the connection may still be replaying.
                    // Its recovery entry is updated the same way.
                    Object o = nC.getRecoveryConnection(c);
                    if(o instanceof fBaseConnection)
                    {
                        old = (fBaseConnection) o;
                        if (old != null)
                        {
                            if (old instanceof fFilterConnection)
                            {
                                fFilterConnection fil = (fFilterConnection) old;
                                if (c2 instanceof fFilterConnection)
                                {
                                    fFilterConnection tmp = (fFilterConnection) c2;
                                    fil.setFilter(tmp.getFilter(), tmp.getSelector());
                                }
                                else
                                {
                                    fil.setFilter(null, "");
                                }
                            }
                            else
                            {
                                cRecoveryDaemon.getDaemon().replaceRecoveryConnection(c, nC);
                            }                                                        
                        }                        
                    }                    
                }

                try
                {
                    // On this path the request itself is the acknowledgement given to the callback
                    // and the client.
                    dead = ev;
                    if(ev.getCallback() != null)
                    {
                        ev.getCallback().response(ev, dead);
                    }                
                    nHandler.sendReply(c,ev);
                }
                catch (Exception e1)
                {
                }
            }
            else if(cRecoveryDaemon.getDaemon().inRecovery(c, nC) || (nC.containsConnection(c)))
            {
                // The connection is already subscribed, either live or in recovery, so a second
                // subscription is refused.
                dead = new nExceptionEvent(nExceptionFactory.nUserAlreadySubscribed, "subscribe", ev.getRequestId());
            }
            else
            {
                try
                {
                    // The acknowledgement goes out before the subscription is registered. dead is
                    // reset to null only when the write succeeds, so after a failed write the
                    // caller sends it again.
                    dead = ev;
                    nHandler.sendReply(c,ev);
                    dead = null;
                }
                catch (Exception e1)
                {
                }

                // Multicast needs support from the handler, a request from the client and a
                // channel that enables it, all three together.
                boolean useMulticast = handler.isMulticastSupported() && ev.isUseMulticast() && nC.isMulticastEnabled();
                
                // Filtered subscriptions keep their filter connection and therefore never use
                // multicast. The proxy wraps c, not c2.
                if (useMulticast && !(c2 instanceof fFilterConnection))
                {
                    c2 = new nMulticastProxyConnection(c);
                }

                // An EID inside the stored range of a non-empty channel starts a replay from that
                // EID through the recovery daemon instead of a direct add. For example, with
                // lastEID 100, an eid of 40 replays, while an eid of 101 or -1 joins live.
                if (eid >= 0 && eid <= nC.getLastEID() && nC.getNumberOfEvents() > 0)
                {
                    cRecoveryDaemon.getDaemon().startRecovery(eid, c2, nC);
                }
                else
                {
                    nC.addConnection(c2);                    
                }
                if(replaySync)
                {
                    nC.addPurgeListener(c2);
                }
                // This runs for both live and recovering joins. delUser decrements in both cases.
                nC.incrementCounts();
            }
        }

        // This is sent outside the channel lock, and on every path here, including a refused
        // duplicate.
        if(sendConnectionEvent)
        {
            sendConnectionUpdate(nC, true, c, handler, selector, "");
        }
        
        return dead;
    }    
}
