/*
 * Handles the second step of a transactional publish: a commit request for events already named by
 * a transaction id. After a publish-pause check and a channel lookup, it checks the subject's
 * permission unless the request says to ignore ACLs. It then takes one of two paths. One is an
 * immediate commit that assigns a contiguous event-id range under the channel's lock and replies
 * at once. The other is a delayed publish that wraps the events into the transaction manager's
 * delay channel and schedules their release. The local e holds whatever reply is still owed, and
 * one block at the end delivers it by callback or by writing to the connection.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;

import java.util.Date;

/**
 * The handler for when a Transactional Atomic publish commit comes its in.
 * 
 * 
 */
public class nUserPublishCommitHandler extends nTransactionHandler
{
    /**
     * Constructs a nUserPublishCommitHandler
     */
    public nUserPublishCommitHandler()
    {
        super();
    }

    /**
     * Register Event
     * 
     * @param aD a dispatcher to register the events with
     */
    public void registerForEvents(nEventDispatcher aD)
    {
        nConstants.logger.debug("Registering User Transactional Atomic publish commit handler");
        aD.addEventHandler(nEventFactory.USER_TX_PUBLISH_COMMIT,this,"User Atomic Transaction request");
    }

    /**
     * Process Event
     *
     * @param aConnection a request handler.
     * @param anEvent the event.
     * @param aWaitingTime the time waited before this was received.
     * @return false always.
     */
    public boolean handleEvent(nRequestHandler aConnection, nEvent anEvent, long aWaitingTime)
    {
        nSynchronous e;
        // The cast relies on registration routing only commit events here; any other event type
        // would fail with a ClassCastException.
        nTXPublishCommit pub = (nTXPublishCommit) anEvent;
        
        fBaseConnection baseConn = aConnection.getConnection();
        // When the paused check returns true the handler ends at once, sending no reply of its
        // own.
        if (nHandler.checkPublishPaused(baseConn, 
                                        "Publishing paused, cannot make transactional publishes", 
                                        pub.getRequestId()))
        {
            return false;
        }
        
        // A null store means the channel id is unknown; that case falls through to the
        // channel-not-found reply near the end.
        cChannelList store = aTlr.get_nChannel(pub.getChannelAttributesId());
        if (store != null)
        {
            // Default priorities are applied to the batch before the permission check, so they are
            // set even when the commit is then refused.
            store.checkAndSetDefaultEventPriority(pub.getEvents());
            // The ignore-ACL flag on the request skips the permission check entirely. Otherwise
            // the subject is checked against the store with the mask 32L, and a refusal is
            // audited, logged and answered with an nSecurity event carrying the request id.
            if (!pub.getIgnoreACL() && !store.check(baseConn.getSubject(), 
                           32L, 
                           false))
            {
                fAudit.log.audit(baseConn.getSubject().toString(), store.getName() + " Transaction Publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                nConstants.logger.log("SECURITY: No privilege for attempted operation:"
                                      + baseConn.getSubject().toString() + " Operation : Channel Publish <"
                                      + store.getName() + ">");
                nSecurity sec = new nSecurity("SECURITY: No privilege for attempted Operation : Channel Publish",
                                              pub.getRequestId());
                e = sec;
            } 
            else
            {
                if (sDebug)
                {
                    nConstants.logger.info("Starting TX_Publish_Commit tx id "+pub.getTXId()+" processing for store "+store.getName());
                }
                nChannelQueueTask.checkRestarted(store);
                // A publish time of zero or less means commit now; a positive time takes the
                // delayed-publish path below.
                if(pub.getPublishTime() <=0)
                {
                    boolean canStore = store.canStore();
                    if (sDebug)
                    {
                        nConstants.logger.info("nUserTXEventHandler TX_Publish_Commit tx id "+pub.getTXId() 
                                               + " canStore = "+canStore);
                    }
                    
                    // When the store is at capacity and delaying is configured, the thread sleeps
                    // once for the configured delay and checks capacity once more. There is no
                    // further retry, and an interrupt just ends the sleep early.
                    if (!canStore && cConstants.sDelayPublishOnCapacity)
                    {
                        if (sDebug)
                        {
                            nConstants.logger.info("nUserTXEventHandler TX_Publish_Commit tx id "+pub.getTXId() 
                                                   + " delaying publish for "+cConstants.myPublishDelay);
                        }
                        
                        try
                        {
                            Thread.sleep(cConstants.myPublishDelay);
                        }
                        catch (InterruptedException e1)
                        {
                        }
                        canStore = store.canStore();
                        if (sDebug)
                        {
                            nConstants.logger.info("nUserTXEventHandler TX_Publish_Commit tx id "+pub.getTXId() 
                                                   + " after delay canStore = "+canStore);
                        }
                    }
                    
                    if (canStore)
                    {
                        // On this path the commit reply is written directly after the locked
                        // block, so e is cleared to keep the final block from sending a second
                        // reply.
                        e = null;
                        nTXCommit reply = new nTXCommit(pub.getChannelAttributesId(),
                                                        pub.getTXId(),
                                                        pub.getRequestId(),
                                                        pub.getTTL(), -1);
                        long startEid;
                    
                        // Holding the store's monitor keeps reading the last event id, sending the
                        // events and committing together, so another thread synchronizing on the
                        // same store cannot slip events between them. If the store is closed
                        // nothing is committed, yet the reply is still sent without any event ids
                        // set by this code.
                        synchronized (store)
                        {
                            if (!store.isClosed())
                            {
                                if (pub.isRepublish())
                                {
                                    boolean isClusterWide = store.getAttributes().isClusterWide();
                                    // For a republish whose rollback id is no longer valid, the
                                    // handler returns without committing, replying or releasing
                                    // the id.
                                    if (!cUnCommittedEventManager.getInstance(isClusterWide).isStillValid(pub.getRollbackID()))
                                    {
                                        if (sDebug)
                                        {
                                            nConstants.logger.info("nUserTXEventHandler TX_Publish_Commit tx id "+pub.getKey() 
                                                                   + " skipping publish for event "+pub.getRollbackID()+" since it is no longer valid");
                                        }
                                        
                                        return false;
                                    }
                                }
                                // The range starts one past the store's last event id and spans
                                // one id per event. With a last id of 41 and three events, start
                                // is 42 and end is 42 + 3 - 1 = 44; an empty batch gives an end
                                // one below the start.
                                startEid = store.getLastEID();
                                startEid++;
                                reply.setStartEID(startEid);
                                reply.setEndEID(startEid+pub.getEvents().size()-1);
    
                                // The boolean from sending the events is passed to the transaction
                                // manager as its sync flag, together with the id range and channel
                                // name.
                                boolean sync = sendCommittedVector(store,pub.getEvents(),baseConn,pub.getIgnoreACL());
            
                                store.getTransactionManager().commitPublish(pub.getTXId(),
                                                                            pub.getTTL(),
                                                                            sync, reply.getStartEID(),reply.getEndEID(),store.getName());
                            }
                        }
                        
                        try
                        {
                            // A failed reply write closes the connection instead of propagating,
                            // and nothing here undoes the commit already made.
                            sendReply(baseConn,reply);
                        }
                        catch (Exception e2)
                        {
                            baseConn.close();
                        }
                    
                        // After replying, the publisher's thread is slowed by the fanout engine's
                        // delay time when that is positive and the store does not honour effective
                        // capacity; the client already has its reply by then.
                        long delayTime = store.getFanoutEngine().getDelayTime();
                        if( delayTime > 0 && !store.getEffectiveCapacityHonoring())
                        {
                            try
                            {
                                if (sDebug)
                                {
                                    nConstants.logger.log("Delaying publisher since clients unable to maintain rate, delay : "+delayTime+"ms");
                                }
                                Thread.sleep(delayTime);
                            }
                            catch (InterruptedException e1)
                            {
                            }
                        }
                    }
                    else
                    {
                        // If capacity is still lacking after any delay, the refusal is audited and
                        // logged, and an exceeded-limit exception event goes back with the request
                        // id.
                        fAudit.log.audit(baseConn.getSubject().toString(), store.getName() + " publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                        nConstants.logger.log("Channel is full :"
                                              + baseConn.getSubject().toString() + " Operation : Publish <"
                                              + store.getName() + "> not permitted");
                        e = new nExceptionEvent(nExceptionFactory.nExceededLimit,
                                                "Channel is full :"
                                                + baseConn.getSubject().toString() + " Operation : Publish <"
                                                + store.getName() + "> not permitted",
                                                pub.getRequestId());
                    }
                }
                else
                {
                    /*
                     * This is a delayed publish not a commit
                     */
                    

                    nTXCommit reply = new nTXCommit(pub.getChannelAttributesId(),
                                                    pub.getTXId(),
                                                    pub.getRequestId(),
                                                    pub.getTTL(), pub.getPublishTime());
                    /*
                     * Set -1 for EID as no transactional gaurantees on delayed commit
                     * Therefore no valid EID numbers can be sent back
                     */
                    reply.setStartEID(-1);
                    reply.setEndEID(-1);
                    
                    // The delayed path owes the client this reply, so it is left in e for the
                    // final block to deliver.
                    e = reply;
                    
                    // startEid is read under the delay channel's monitor, as are the event stores
                    // that follow, and is then passed with the event count to the scheduler.
                    cChannelList delayStore = store.getTransactionManager().getDelayChannel();
                    
                    synchronized (delayStore)
                    {
                    Vector events = pub.getEvents();
                    long startEid = delayStore.getLastEID()+1;
                    boolean isFirst = false;
                    
                    for (int i=0;i<events.size();i++)
                    {
                        nPublished event = (nPublished) events.elementAt(i);
                        fEventDictionary subDict = new fEventDictionary();
                        // Publisher host and user are stamped into the header only when the
                        // channel stamps dictionaries, the matching server flag is set and ACLs
                        // are not ignored; a missing header is created first.
                        if (store.getStampDictionary())
                        {
                            // Stamp the publishing host and user on the header
                            nHeader head = event.getHeader();
                            if (head == null)
                            {
                                head = new nHeader();
                                event.setHeader(head);
                            }
                            if (cConstants.sStampHost && !pub.getIgnoreACL())
                            {
                                head.setPubHost(baseConn.getSubject().getHostByte()); 
                            }
                            if (cConstants.sStampUser && !pub.getIgnoreACL())
                            {
                                head.setPubName(baseConn.getSubject().getUserByte()); 
                            }
                        }
                        // Each event's own dictionary, when present, is nested under the original
                        // key of a new dictionary that also records the event's TTL and
                        // persistence.
                        if (event.getDictionary() != null)
                        {
                            subDict.put(cConstants.original,event.getDictionary());
                        }
                        
                        
                        subDict.put(cConstants.ttl, event.getTTL());
                        subDict.put(cConstants.Persistance, event.isPersistant());

                        // isFirst flips on the first event, so only that one carries the channel
                        // name, the batch size and, unless ACLs are ignored, the publish time.
                        if (!isFirst)
                        {
                            isFirst = true;
                            subDict.put(cConstants.ChannelName,store.getName());
                            subDict.put(cConstants.NoEvents,events.size());
                            if (!pub.getIgnoreACL())
                            {
                                subDict.put(cConstants.PubTime,pub.getPublishTime());
                            }
                        }
                        
                        event.setDictionary(subDict);
                        // The event stored in the delay channel gets that channel's id and a key
                        // allocated there, and keeps the header and persistence flag of the event
                        // it was built from.
                        nPublished delayEvent = new nPublished(event);
                        delayEvent.setChannelAttributesId(delayStore.getAttributes().getUniqueId());
                        delayEvent.setKey(delayStore.allocateEventKey());
                        delayEvent.setHeader(event.getHeader());
                        delayEvent.setPersistant(event.isPersistant());
                        delayStore.storeEvent(delayEvent);
                    }
                    
                    Date d = new Date();
                    // The wait is the publish time minus now in milliseconds, clamped to at least
                    // 1: a time 5000 ms ahead waits 5000, and a time already past waits 1.
                    long timeToWait = pub.getPublishTime()-d.getTime();
                    if (timeToWait <=0)
                    {
                        timeToWait = 1;
                    }
                    
                    scheduleDelayedPublishing(delayStore,store.getName(),startEid,events.size(),timeToWait);
                    }
                }
                // A republish releases its rollback id once its events have been committed or
                // scheduled, while a channel-full refusal leaves the id held.
                if (pub.isRepublish() && !(e instanceof nExceptionEvent))
                {
                    boolean isClusterWide = store.getAttributes().isClusterWide();
                    long channelId = store.getAttributes().getUniqueId();
                    cUnCommittedEventManager.getInstance(isClusterWide).releaseEvent(pub.getRollbackID(),channelId);
                }
                if (sDebug)
                {
                    nConstants.logger.info("Completed TX_Publish_Commit tx id "+pub.getTXId()+" processing for store "+store.getName());
                }
            }
        } 
        else
        {
            // An unknown channel id yields a channel-not-found event from the factory, labelled
            // with the TX-Commit operation and the request id.
            e = nChannelNotFoundExceptionEventFactory.getEvent(baseConn, pub.getChannelAttributesId(),
                                                               "TX-Commit", pub.getRequestId());
        }
        // Whatever reply e still holds goes to the event's callback if it has one. Otherwise it is
        // written to the connection, and a write failure closes that connection.
        if (e != null)
        {
            if (anEvent.getCallback() != null)
            {
                anEvent.getCallback().response(anEvent, e);
            } else
            {
                try
                {
                    sendReply(baseConn,e);
                }
                catch (Exception e1)
                {
                    baseConn.close();
                }
            }
        }
        return false;
    }
}
