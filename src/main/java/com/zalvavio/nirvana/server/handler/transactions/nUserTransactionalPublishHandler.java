/*
 * Handles the first step of a transactional publish: a request that hands the server a batch of
 * events under a transaction id to hold until committed. After the publish-pause check it looks up
 * the channel and checks the subject's publish permission. It then sets up the transaction and
 * inserts the events through doTXpub while holding the channel's monitor. Refusals and an unknown
 * channel are answered both to any callback and to the connection. Any exception from the whole
 * path is logged and swallowed, so handleEvent returns false in every case.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * The handler for when a Transactional publish request comes its in.
 * 
 */
public class nUserTransactionalPublishHandler extends nTransactionHandler
{

    /**
     * Constructs a nUserTransactionalPublishHandler
     */
    public nUserTransactionalPublishHandler()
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
        nConstants.logger.debug("Registering User Transactional Publish handler");
        aD.addEventHandler(nEventFactory.USER_TX_PUBLISH_REQUEST, this, "User Transactional Publish");
    }

    /**
     * Processes a transactional publish request event.
     * 
     * @param aConnection a request handler.
     * @param anEvent the event.
     * @param aWaitingTime the time waited before this was received.
     * 
     * @return false always.
     */
    public boolean handleEvent(nRequestHandler aConnection, nEvent anEvent, long aWaitingTime)
    {
        fBaseConnection baseConn = aConnection.getConnection();
        fSubject subject = baseConn.getSubject();
        if (nHandler.checkPublishPaused(baseConn, 
                                        "Publishing paused, cannot make transactional publishes", 
                                        anEvent.getId()))
        {
            return false;
        }
        try
        {
            // The cast lies inside the try, so an event of another type is logged by the catch
            // below rather than thrown to the dispatcher.
            nTXPublishRequest pub = (nTXPublishRequest) anEvent;
            long channelAttributesId = pub.getChannelAttributesId();
            cChannelList store = aTlr.get_nChannel(channelAttributesId);
            if (store != null)
            {
                // Unlike the commit step, this permission check has no ignore-ACL bypass.
                boolean isPublic = store.check(baseConn.getSubject(), nChannelList.CHANNEL_PUB, false);
                if (isPublic)
                {
                    if (sDebug)
                    {
                        nConstants.logger.info("Starting TX_Publish_Request tx id "+anEvent.getKey()+" processing for store "+store.getName());
                    }
                    // Locking the store makes the restart check and the transaction setup run as
                    // one step against other code synchronizing on the same store.
                    synchronized (store)
                    {
                        nChannelQueueTask.checkRestarted(store);
                        doTXpub(baseConn, store, pub);
                    }
                    if (sDebug)
                    {
                        nConstants.logger.info("Completed TX_Publish_Request tx id "+anEvent.getKey()+" processing for store "+store.getName());
                    }
                }
                else
                {
                	fAudit.log.audit(subject.toString(), store.getName() + " Transaction Publish", fAudit.sChannelFailure, fAudit.sAccess, 0L);
                    nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString()
                                    + " Operation : Channel Publish <" + store.getName() + ">");
                    // The refusal carries request id 0. When a callback is present it is sent both
                    // to the callback and straight to the connection with write, and a write
                    // failure reaches the outer catch.
                    nSecurity e = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString()
                                    + " Operation : Channel Publish", 0);
                    if (anEvent.getCallback() != null)
                    {
                        anEvent.getCallback().response(anEvent, e);
                    }
                    baseConn.write(e);
                }
            } else
            {
                nConstants.logger.error("Unable to locate Channel");
                // The not-found event is built with request id 0, goes to the callback if one is
                // present, and is also sent through sendReply.
                nChannelNotFoundExceptionEvent e = nChannelNotFoundExceptionEventFactory.getEvent(baseConn, channelAttributesId, "TXPublish", 0);
                if (anEvent.getCallback() != null)
                {
                    anEvent.getCallback().response(anEvent, e);
                }
                sendReply(baseConn,e);
            }
        } catch (Exception e)
        {
            nConstants.logger.error(e);
        }
        return false;
    }

    /**
     * Registers the transaction with the store's transaction manager by id, TTL and event count,
     * then inserts the events under that id, after applying default priorities to them. On
     * success, a callback receives the request itself as its response. An nException from either
     * step is logged as a full channel and answered for this request with an exceeded-limit event
     * carrying the exception message.
     */
    private void doTXpub(fBaseConnection aConn, cChannelList aStore, nTXPublishRequest aRequest)
    {
        Vector events = aRequest.getEvents();
        aStore.checkAndSetDefaultEventPriority(events);
        long txEvent = aRequest.getTXId();
        try
        {
            aStore.getTransactionManager().createTXManager(txEvent, aStore, aRequest.getTTL(), events.size());
            aStore.insertTX(txEvent, events);

            if (aRequest.getCallback() != null)
            {
                aRequest.getCallback().response(aRequest, aRequest);
            }
        } catch (nException e)
        {
            nConstants.logger.log("Channel is full :"
                            + aConn.getSubject().toString() + " Operation : Publish Commit <"
                            + aStore.getName() + "> not permitted");
            nExceptionEvent ee = new nExceptionEvent(nExceptionFactory.nExceededLimit,
                            e.getMessage(), 0);
            sendReply(aConn,aRequest,ee);
            nConstants.logger.error(e);
        }
    }

}
