/*
 * Routes publish, batched publish, purge and get-last-event-id requests by whether the target
 * channel is cluster wide. For cluster-wide channels the code waits on waitForClusterState, checks
 * the subject's permission on the channel, and hands the request to the cluster manager's
 * userRequest together with the local handler. Local channels, and in several cases a failed
 * permission check, send the request to myHandler instead. userBatchedPub splits a batch into
 * single publishes through userPub, then acknowledges the batch if it is synchronous. Every path
 * of handleEvent returns false.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nBatchPublish;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetLastEID;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * Handles User Events, more specifically it handles 
 * user events belonging to nChannels that are flagged as cluster wide
 */
final class nUserEventHandler extends nBaseClusterHandler {
    
    /**
     * Read once when the class loads. Any property value other than "true" (case-insensitive)
     * leaves throttling off. When it is on, userPub holds publishers on non-queue channels until
     * the cluster client request queue shrinks.
     */
    private static final boolean throttlePublisher = Boolean.parseBoolean(System.getProperty("ClusterThrottlePublisher", "false"));
    
    /**
     * The local handler becomes the inherited myHandler. It receives every request that is not
     * forwarded to the cluster, and it is also passed to userRequest.
     */
    nUserEventHandler(nHandler myHandler){
        this.myHandler=myHandler;
    }
    
    /**
     * Logs the registration of this handler
     */
    public void registerForEvents(nEventDispatcher eventD) {
        nClusterLogger.println(fLogger.sSuccess,"Registering User event handler");          
    }

    /**
     * This handles a request, it sorts out who actually deals with it
     */
    public boolean handleEvent(nRequestHandler hndlr, nEvent event, long requestId) {
        
        // Need to check the channel the event is associated with
        // check the nChannelunique ID and determine if it is a cluster wide channel
        // if it is a cluster wide channel it is passed on to the cluster manager.
        // If it is not a cluster wide event it is sent to the normal user event handler
        nPublished pub;
        long chanID;
        
        switch (event.getId()) {
            case nEventFactory.BATCH_PUBLISH:
                // The batch outcome is reported per event through userPub, so its return value is
                // not needed here.
                userBatchedPub(hndlr, (nBatchPublish) event);
                return false;
            case nEventFactory.PUBLISH_REQUEST:
                pub = (nPublished)event;
                chanID = pub.getChannelAttributesId();
                // The result of userPub is returned, and it is always false.
                return userPub(hndlr, event, pub, aTlr.get_nChannel(chanID), requestId);
            case nEventFactory.PURGE:
                nPurge purge = (nPurge)event;
                chanID = purge.getChannelAttributesId();
                cChannelList chan = aTlr.get_nChannel(chanID);
                if (isClusterWide(chan)) {
                    if (!waitForClusterState(hndlr)) {
                        return false;
                    }
                    // The purge ACL check uses permission mask 128L and is skipped entirely when
                    // the event asks to ignore ACLs.
                    if (!purge.getIgnoreACL()) {
                        if (!chan.check(hndlr.getConnection().getSubject(),128L,false)){
                            // On a failed permission check the purge goes to the local handler
                            // instead of the cluster.
                            myHandler.handleEvent(hndlr, purge, requestId);
                            return false;
                        }
                    }
                    // This event is to be sent to cluster and not local queue
                    nClusterManager.getInstance().userRequest(hndlr, purge, requestId, myHandler);
                    try{
                        // Only synchronous purges get a reply, sent after the cluster request. A
                        // failed reply is logged as fatal, and the result stays false.
                        if (purge instanceof nSynchronous) {
                            sendReply(hndlr.getConnection(), purge);
                        }
                    }catch(Exception e){
                        nClusterLogger.println(fLogger.sFatal,e);
                    }
                    return false;
                }
                myHandler.handleEvent(hndlr, event, requestId);
                return false;                  
            case nEventFactory.GET_LAST_EID:
                nGetLastEID gle = (nGetLastEID)event;
                chanID = gle.getChannelAttributesId();
                cChannelList chn = aTlr.get_nChannel(chanID);
                if (isClusterWide(chn)) {
                    if (!waitForClusterState(hndlr)) {
                        return false;
                    }
                    // Requires permission mask 512L. On a failed check no cluster request is made,
                    // but the event still reaches the local handler below.
                    if (chn.check(hndlr.getConnection().getSubject(),512L,false)){
                        // A null event is passed, so the cluster manager gets the request id and
                        // handler but no event body.
                        nClusterManager.getInstance().userRequest(hndlr, null, requestId, myHandler);
                    }
                }
                // Reached for local channels and for cluster-wide channels once cluster state is
                // ready. A permitted cluster-wide request is therefore both sent to the cluster
                // and handled locally.
                myHandler.handleEvent(hndlr, event, requestId);
                return false;
            default:
                // Unrecognised event ids are only logged, and the method falls through to return
                // false.
                nClusterLogger.println(fLogger.sFatal,"nUserEventHandler invoked for event unable to be handled "+event.getKey());
        }
        
        return false;
    }

    
    /**
     * Always returns false. A non-cluster-wide channel goes to the local handler, and a failed
     * publish permission (mask 32L) does too. Otherwise the channel's storage space decides
     * between forwarding to the cluster and replying with a channel-full exception.
     */
    public boolean userPub(nRequestHandler hndlr, nEvent event, nPublished pub, cChannelList chan, long requestId) {
        if (isClusterWide(chan)) {
            if (!waitForClusterState(hndlr)) {
                return false;
            }
            if (chan.check(hndlr.getConnection().getSubject(),32L,false)){ 
                // Queue-mode channels are never throttled here; they use the sync-publisher pacing
                // further down.
                if (throttlePublisher && chan.getAttributes().getChannelMode() != nConstants.CHAN_MODE_QUEUE) {
                    //pause while the cluster client request queue is over the configured size
                    while (nClusterManager.getInstance().getEngine().getClientRequestQueueSize() > nClusterConfig.sRequestQueueSize) {
                        try {
                            // Polls every 10 ms. An interrupt is only printed and the loop keeps
                            // waiting, so only the queue size ends the pause.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                /**
                 * Test the channel status for space issues,
                 */
                if(chan.canStore(true)){
                    /**
                     * If the priority of the event is out of range, set it 
                     * to the default channel priority
                     */
                    if (pub.getPriority()<0||pub.getPriority()>9) {
                        // Valid priorities are 0 to 9. For example, a priority of -1 or 10 is
                        // replaced by the channel's own priority.
                        pub.setPriority(chan.getPriority());
                    }
                    
                    /**
                     * If we have sync publishers turned on we may wait a bit 
                     * before sending the request. 
                     */
                    if(nQueueEngine.sSyncPublisher && chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE){
                        int cnt = 0;
                        /**
                         * Wait, for up to 10 attempts, while the channel has no queued requests
                         * and there are recovery connections, so the publisher does not build up
                         * but waits a bit for the remote to catch up.
                         */
                        
                        if(chan.isForceWaitSet()){
                            // If an earlier full-channel rejection left forceWait set, this
                            // publisher sleeps one sSyncDelay and then clears the flag.
                            try { Thread.sleep(nQueueEngine.sSyncDelay); chan.setForceWait(false);} catch (InterruptedException e) {e.printStackTrace();}
                        }

                        // Waits at most 10 times for sSyncDelay each. With a delay of 5 ms that is
                        // about 50 ms at most. The wait ends early when queue requests appear,
                        // recovery connections drop to zero, or an interrupt arrives. An interrupt
                        // restores the thread's interrupt flag and stops waiting.
                        while(chan.getQueueRequestsSize() == 0 && chan.getRecoveryConnectionSize() != 0 && cnt<10){
                            cnt++;
                            try {
                                synchronized (chan) {
                                    chan.wait(nQueueEngine.sSyncDelay);
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                                            
                    // Reached only after the channel passed the storage check. The possibly
                    // corrected priority travels with the publish.
                    nClusterManager.getInstance().userRequest(hndlr, pub, requestId, myHandler);
                }else{
                    fAudit.log.audit(hndlr.getConnection().getSubject().toString(), chan.getName()+" publish", 12, 3, 0);
                    fLogger.log.report(fLogger.sSecurity,"Channel is full :"+hndlr.getConnection().getSubject().toString()+" Operation : Publish "+"<"+chan.getName()+"> not permitted");
                    // The third argument is the event's id, not the request id.
                    nExceptionEvent exc = new nExceptionEvent(9,"Channel is full :"+hndlr.getConnection().getSubject().toString()+" Operation : Publish "+"<"+chan.getName()+"> not permitted",event.getId());
                    try{
                        sendReply(hndlr.getConnection(), exc);

                        // On queue-mode channels the first publisher to hit a full channel sets
                        // forceWait, sleeps and clears it. Later publishers sleep only while the
                        // flag is still set.
                        if(chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE){
                            if(!chan.isForceWaitSet()){
                                chan.setForceWait(true);
                                Thread.sleep(nQueueEngine.sSyncDelay);
                                chan.setForceWait(false);
                            } else {
                                Thread.sleep(nQueueEngine.sSyncDelay);  
                            }
                        }
                    }catch(Exception e){
                        fLogger.log.report(fLogger.sFailure,e);
                    }
                    // The callback gets the same exception event even if sending the reply failed.
                    if (event.getCallback()!=null){
                        event.getCallback().response(event, exc);
                    }
                }
            } else {
                myHandler.handleEvent(hndlr, pub, requestId);
            }
        }else{
            myHandler.handleEvent(hndlr, event, requestId);
        }
        return false; 
    }
    
    /**
     * Always returns false. In publish-to-all mode each event goes to every destination. For
     * example, 2 events and 3 destinations make 6 userPub calls. Otherwise event i goes to
     * dest[i]. In that case dest needs at least as many entries as events, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean userBatchedPub(nRequestHandler hndlr, nBatchPublish event){
        long[] dest = event.getDestinations();
        nPublished[] pubs = event.getEvents();
        if(event.publishToAll()){
            for(int i=0;i<pubs.length;i++){
                for (int j=0;j<dest.length;j++){
                    long channelAttributesId = dest[j];
                    cChannelList chan = aTlr.get_nChannel(channelAttributesId);
                    pubs[i].setId(9);
                    pubs[i].setChannelAttributesId(channelAttributesId);
                    // The connection's unique id is used as the request id for every event in the
                    // batch.
                    userPub(hndlr, pubs[i], pubs[i], chan,hndlr.getConnection().getUniqueId());
                }
            }
        }else{
            for(int i=0;i<pubs.length;i++){
                long channelAttributesId = dest[i];
                cChannelList chan = aTlr.get_nChannel(channelAttributesId);
                pubs[i].setId(9);
                pubs[i].setChannelAttributesId(channelAttributesId);
                userPub(hndlr, pubs[i], pubs[i], chan,hndlr.getConnection().getUniqueId());
            }
            
        }
        
        // Sent once, after every event was routed, whatever each userPub did. It carries the
        // batch's request id.
        if(event.isSynchronous()){
            try{
                nAckEvent ack = new nAckEvent();
                ack.setId(86);
                ack.setRequestId(event.getRequestId());
                hndlr.getConnection().write(ack);        
            }catch(Exception e){
                // A failed acknowledgement is only logged, so the batch is not re-sent.
                nClusterLogger.println(fLogger.sFatal,e);
            }
        }
        return false;
    }
}
