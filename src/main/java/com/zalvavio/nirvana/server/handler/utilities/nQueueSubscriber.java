/*
 * Handles queue consumers: addUser checks pop permission on the queue found by the event's
 * attributes id, compiles any selector, acknowledges the subscribe, then builds an nPopQueue and a
 * delivery object and either starts recovery, defers it until the client reconnects, or registers
 * the delivery directly. delUser undoes this by removing the connection, stopping recovery,
 * closing and rolling back transactional deliveries, and notifying connection listeners. Both
 * methods share state only through the cChannelList returned by aTlr, and delUser changes it while
 * holding the channel's monitor. The nPopQueue built by addUser is returned so the caller can use
 * the delivery id and filter recorded in it.
 */
package com.zalvavio.nirvana.server.handler.utilities;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.fanout.nAsyncQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cClientReconnectionHandler;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

/**
 * nQueueSubscribe helper for queue specific subscribe behaviour
 */
public final class nQueueSubscriber extends nHandler
{
    /**
     * ctor
     */
    public nQueueSubscriber()
    {
        super();
    }

    /**
     * Registers nothing with the dispatcher; work enters through the static methods.
     */
    public void registerForEvents(nEventDispatcher dispatcher)
    {
        // no op
    }

    /**
     * Adds a user to a queue channel.
     * 
     * @param handler the calling handler in case we need to send back an exception
     * @param c the connection we are adding the user to
     * @param ev the event defining the user to add too.
     * @param s the subject used in the security report when the action is refused.
     */
    public static nPopQueue addUser(nRequestHandler handler, fBaseConnection c, nUserSubscribe ev, fSubject s)
    {
        // Default form: recovery runs after the consumer is added, and this is not a merge join,
        // so an EID of 0 stays 0.
        return addUser(handler, c, ev, s, true, false);
    }
    
    /**
     * Adds a user to a queue channel.
     * 
     * @param handler the calling handler in case we need to send back an exception
     * @param c the connection we are adding the user to
     * @param ev the event defining the user to add too.
     * @param s the subject used in the security report when the action is refused.
     * @param doRecovery Whether to trigger a recovery after adding comsumer
     * @param isMergeJoin Whether to use the cluster client queue window when no EID is given
     */
    public static nPopQueue addUser(nRequestHandler handler, fBaseConnection c, nUserSubscribe ev, fSubject s, boolean doRecovery, boolean isMergeJoin)
    {
        // dead starts as the subscribe event itself, so a deferred reply simply echoes it; it is
        // replaced only by a security or channel-not-found exception.
        nSynchronous dead = ev;
        int id = ev.getRequestId();
        nPopQueue pop = null;

        //Was the subscribe reply written?
        boolean replied = false;
        //Is the client still expecting a reply?
        boolean wait = true;

        // When the channel is unknown, pop stays null, dead becomes nChannelNotFound and it is
        // written at the end because wait is still true.
        cChannelList nC = aTlr.get_nChannel(ev.getChannelAttributesId());
        if (nC != null)
        {
            pop = new nPopQueue(nC.getAttributes(), ev.getSelector());
            pop.setMaintainPriority(ev.isMaintainPriority());
            String selector = ev.getSelector();

            boolean canEnter = nC.check(c.getSubject(), nChannelList.CHANNEL_POP, false);
            if (canEnter)
            {
                fFilter filt = null;
                // A null, empty or whitespace-only selector means no filter, so the delivery sees
                // every event on the queue.
                if (selector != null && selector.trim().length() > 0)
                {
                    try
                    {
                        MessageFilter brokerFilter = new MessageFilter(selector);
                        filt = brokerFilter.createFilter();
                        pop.setFilter(filt);
                    }
                    catch (Throwable t)
                    {
                        // On a bad selector the parser exception is written straight to the client
                        // and null is returned, so nothing is registered and no acknowledgement or
                        // connection update is sent.
                        fLogger.log.report(fLogger.sFailure, t);
                        nExceptionEvent reBuiltEvent = new nExceptionEvent(nExceptionFactory.nSelectorParser, t.getMessage(), ev.getRequestId());
                        try
                        {
                            c.write(reBuiltEvent);
                        }
                        catch (Exception e1)
                        {
                        }
                        return(null);
                    }
                }

                try
                {
                    // If the outbound queue is full, replied and wait stay true and false
                    // respectively unchanged, so the final block retries writing dead (still ev)
                    // and no connection update is sent; any other failure closes the connection
                    // and abandons the subscribe.
                    c.write(ev);
                    replied = true;
                    wait = false;
                }
                catch (fQueueFullException eq)
                {
                }
                catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFailure, e);
                    c.close();
                    return(null);
                }

                // Timeout and absolute time are set to Long.MAX_VALUE so the pop request does not
                // expire while the consumer stays attached.
                pop.setTimeout(Long.MAX_VALUE);
                pop.setConnection(c);
                pop.setAbsoluteTime(Long.MAX_VALUE);

                // For a merge join with no EID the EID becomes the negated cluster client queue
                // window, e.g. a window of 50 gives -50, which makes the branch below choose the
                // transactional delivery.
                if(isMergeJoin && ev.getEID()==0)
                {
                    ev.setEID(nClusterConfig.sClientQueueWindow * -1);
                }
                
                // From here on c refers to the filtering wrapper, including in the final reply
                // write and in sendConnectionUpdate, while the acknowledgement above went to the
                // raw connection.
                if (filt != null)
                {
                    //Always use the filter connection if present!
                    c = new fFilterConnection(c, filt, selector);
                }

                nConnectionDelivery del = null;
                // An EID of 0 selects plain asynchronous delivery; any other value, negative ones
                // included, selects transactional delivery with the EID cast to int as its window.
                if(ev.getEID()==0)
                {
                    del = new nAsyncQueueDelivery(nC, c, pop);
                }
                else
                {
                    del = new nAsyncTransactionQueueDelivery(handler, nC, c, pop, (int)ev.getEID(), ev.isInfiniteWindow());
                }
                // The delivery id is stored in the pop request so it can be matched to this
                // delivery later.
                pop.setDeliveryId(del.getId());
                
                // Without doRecovery and without a merge join, the delivery is not registered by
                // this method at all.
                if(doRecovery)
                {
                    // An empty event store needs no recovery, so the delivery is added to the
                    // queue's deliveries immediately.
                    if(nC.getEventManager().getNoEvents()!=0)
                    {
                        // A connection that would block gets a reconnection handler that starts
                        // delivery later, and any recovery already running for it is paused rather
                        // than left to write into the blocked connection.
                        if(c.wouldBlock())
                        {
                            //Connection is blocked, so start delivery once it reconnects
                            cClientReconnectionHandler handler2 = new cClientReconnectionHandler(del, nC);
                            if(cRecoveryDaemon.getDaemon().inRecovery(c, nC))
                            {
                                cRecoveryDaemon.getDaemon().pauseRecovery(c, nC); 
                            }                            
                            
                            c.addReconnectionHandler(handler2);
                        }
                        else
                        {                                                
                            // Recovery starts from EID 0 with the delivery as its target.
                            cRecoveryDaemon.getDaemon().startRecovery(0L, del, nC, null);
                        }                        
                    }
                    else
                    {
                        nC.addQueueDelivery(del);                        
                    }
                }
                else if(isMergeJoin)
                {
                    nC.addQueueDelivery(del);
                }
                
                // Listeners hear about the new consumer only after the acknowledgement was
                // written, so a full queue suppresses the update.
                if (replied)
                {
                    sendConnectionUpdate(nC, true, c, handler, selector, "");
                }                
            }
            else
            {
                fLogger.log.report(fLogger.sSecurity,    
                        "SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Pop <" + nC.getName() + ">");
                // dead becomes the security event; wait is still true, so it is written by the
                // final block.
                dead = new nSecurity("SECURITY: No privilege for attempted operation:" + s.toString() + " Operation : Pop", id);
            }
        }
        else
        {
            dead = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "pop queue", ev.getRequestId());
        }

        try
        {
            // wait is false only after a successful acknowledgement, so exactly one reply path
            // writes to the client.
            if (wait)
            {
                c.write(dead);
            }
        }
        catch (Exception e1)
        {
        }

        return pop;
    }

    /**
     * Removes a user from a named queue
     * 
     * @param c the connection we are going to remove
     * @param ev the event specifying what to remove
     * @param handler the calling handler incase a reply is needed
     */
    public static void delUser(fBaseConnection c, nRemoveSub ev,nRequestHandler handler)
    {
        // On success the remove event itself is echoed back as the reply.
        nSynchronous dead = ev;
        long chanId = ev.getChannelAttributesId();
        cChannelList nC = aTlr.get_nChannel(chanId);

        // notify means listeners get a connection update; stay false suppresses the reply when the
        // subscription existed only in the recovery daemon.
        boolean notify = false;
        boolean stay = true;
        nQueueCommitManager del =null;
        if (nC != null)
        {
            synchronized (nC)
            {
                // A direct subscriber is removed and any recovery still running for it is stopped.
                if (nC.containsConnection(c))
                {
                    nC.deleteConnection(c);
                    notify = true;

                    if(cRecoveryDaemon.getDaemon().inRecovery(c, nC))
                    {
                        cRecoveryDaemon.getDaemon().stopRecovery(c,nC);                        
                    }
                }

                Object o = nC.getRecoveryConnection(c);

                if (o != null)
                {
                    // A transactional delivery held as the recovery connection is unregistered,
                    // closed and rolled back with -1, and its recovery stopped.
                    if (o instanceof nAsyncTransactionQueueDelivery)
                    {
                        nAsyncTransactionQueueDelivery nq = (nAsyncTransactionQueueDelivery) o;

                        nC.removeRecoveryConnection(nq);

                        nq.close();
                        nq.rollback(-1);
                        
                        cRecoveryDaemon.getDaemon().stopRecovery(c,nC);
                    }
                }
                else
                {
                    // No recovery record and no direct subscription means the client was not
                    // subscribed; if stopping recovery succeeds, the subscription lived only
                    // there.
                    if (!cRecoveryDaemon.getDaemon().stopRecovery(c,nC))
                    {
                        if (!notify)
                        {
                            dead = new nExceptionEvent(nExceptionFactory.nUserNotSubscribed, "RemoveSubscribe", ev.getRequestId());                            
                        }
                    }
                    else
                    {
                        notify = true;
                        stay = false;
                    }                    

                }

                nQueueDelivery nConnectionQueue = (nQueueDelivery) nC.findQueueDelivery(c);
                if (nConnectionQueue != null)
                {
                    nQueueCommitManager commitManager = nC.getCommitManager(c);
                    // The queue delivery is closed and rolled back only when its connection id
                    // matches c case-insensitively and a commit manager exists for c.
                    if(nConnectionQueue.getConnection().getID().equalsIgnoreCase(c.getID()) && commitManager!=null)
                    {
                        nConnectionQueue.close();
                        commitManager.rollback(-1);  
                    }
                }
            }
            // Listeners are notified outside the channel lock, with the closed flag taken from
            // handler.wasClosedByClient().
            if (notify)
            {
                fBaseConnection[] listeners = nC.getConnectionListeners();
                if (listeners != null && listeners.length > 0)
                {
                    nEvent newEvent = ((nEventFactory)nEventFactory.getDefault()).getConnectionUpdate(nC.getAttributes(), c.getID(), handler.wasClosedByClient());
                    nHandler.broadcastEvent(newEvent, listeners);
                }
            }
        }
        else
        {
            // A missing channel is logged as a warning and answered with nChannelNotFound.
            fLogger.log.report(fLogger.sWarning,    
                    "Connection : " + c.getID() + " not popping from Queue");
            dead = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "Remove Async Reader", ev.getRequestId());
        }

        
        try
        {
            if (stay)
            {
                if(del!=null)
                {
                    while(del.isRepublishing())
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    while(del.getRepublisherStoreSize()>0)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                // The reply goes only to a live connection, the callback receiving the same event
                // first; any exception while replying is swallowed.
                if (c.isAlive())
                {
                    if(ev.getCallback() != null)
                    {
                        ev.getCallback().response(ev, dead);
                    }                
                    nHandler.sendReply(c,dead);
                }
            }
        }
        catch (Exception e1)
        {
        }
    }


}
