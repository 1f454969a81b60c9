/*
 * Routes transactional publish requests, publish commits, commits and aborts. A channel that
 * exists and is cluster wide has its request checked, optionally paced, and sent to the cluster
 * manager with the local handler. Every other request goes straight to the local handler given to
 * the constructor, and its result is returned. The checks, in order, are: a full channel for
 * storing operations, a store that has not recovered, and publish permission. The first two reject
 * with an exception reply.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

final class nUserTXEventHandler extends nBaseClusterHandler{

    nUserTXEventHandler(nHandler myHandler) {
        this.myHandler=myHandler;
    }

    public void registerForEvents(nEventDispatcher eventD) {
        nClusterLogger.println(fLogger.sSuccess,"Registering User TX event handler");
    }

    public boolean handleEvent(nRequestHandler hndlr, nEvent event,long requestId) {
        // Stays false for unknown event ids and for missing or non-cluster-wide channels, which
        // sends the event to the local handler.
        boolean forward = false;
        cChannelList chan=null;
        // request id used in any exception reply
        int txRequestId = 0;
        // True for publish requests, publish commits and commits, and false for aborts. It decides
        // which checks and pacing apply.
        boolean store=false;
        switch(event.getId()){
            case nEventFactory.USER_TX_PUBLISH_REQUEST:
                store=true;
                nTXPublishRequest pub = (nTXPublishRequest)event;
                chan = aTlr.get_nChannel(pub.getChannelAttributesId());
                if (chan!=null&&chan.getAttributes().isClusterWide()){
                    forward=true;
                }
                break;
            case nEventFactory.USER_TX_PUBLISH_COMMIT:
            	store=true;
                nTXPublishCommit txpub = (nTXPublishCommit)event;
                chan = aTlr.get_nChannel(txpub.getChannelAttributesId());
                if (chan!=null&&chan.getAttributes().isClusterWide()){
                    forward=true;
                    txRequestId=txpub.getRequestId();
                }
                break;                
            case nEventFactory.USER_TX_COMMIT:
            	store=true;
                nTXCommit txcom = (nTXCommit)event;
                chan = aTlr.get_nChannel(txcom.getChannelAttributesId());
                if (chan!=null&&chan.getAttributes().isClusterWide()){
                    forward=true;
                    txRequestId=txcom.getRequestId();
                }
                break;
            case nEventFactory.USER_TX_ABORT:
                nTXAbort txabr = (nTXAbort)event;
                chan = aTlr.get_nChannel(txabr.getChannelAttributesId());
                if (chan!=null&&chan.getAttributes().isClusterWide()){
                    forward=true;
                    txRequestId=txabr.getRequestId();
                }            
        }
        if (forward){
            if (!waitForClusterState(hndlr)) {
                return false;
            }
            nExceptionEvent exc =null;
            // canStore(true) is evaluated before store. A full channel rejects only storing
            // operations, so an abort on a full channel moves on to the recovery check.
            if (!chan.canStore(true)&&store){
                fAudit.log.audit(hndlr.getConnection().getSubject().toString(), chan.getName()+" publish", 12, 3, 0);
                fLogger.log.report(fLogger.sSecurity,"Channel is full :"+hndlr.getConnection().getSubject().toString()+" Operation : Publish "+"<"+chan.getName()+"> not permitted:"+chan.getLastEID());
                exc = new nExceptionEvent(9,"Channel is full :"+hndlr.getConnection().getSubject().toString()+" Operation : Publish "+"<"+chan.getName()+"> not permitted:"+chan.getLastEID(),txRequestId);
            }
            else{
                // Reached for aborts and for storing operations on a channel with space. A store
                // that has not recovered rejects with code 17.
                if (!chan.isRecovered()){
                    exc = new nExceptionEvent(17,"Store has not recovered, operation not permitted",txRequestId);
                }
            }
            if (exc!=null){
                try{
                    // After a rejection the event is neither forwarded nor handled locally, and
                    // the method returns false.
                    sendReply(hndlr.getConnection(), exc);
                }catch(Exception e){
                    fLogger.log.report(fLogger.sFailure,e);
                }
            }else{
                // Storing operations that do not ignore ACLs need permission mask 32L. Without it
                // the local handler takes the event, and its result is returned.
                if (store && !event.getIgnoreACL() && !chan.check(hndlr.getConnection().getSubject(),32L,false)){
                    return myHandler.handleEvent(hndlr, event, requestId);
                }
                // Aborts enter the pacing block only when they ignore ACLs.
                if(event.getIgnoreACL() || store){
                    chan.canStore(true);
                    if(nQueueEngine.sSyncPublisher && chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE){
                        int cnt = 0;
                        /**
                         * Wait, for up to 10 attempts, while the channel has no queued requests
                         * and there are recovery connections, so the publisher does not build up
                         * but waits a bit for the remote to catch up.
                         */
                        
                        if(chan.isForceWaitSet()){
                            try { Thread.sleep(nQueueEngine.sSyncDelay); chan.setForceWait(false);} catch (InterruptedException e) {e.printStackTrace();}
                        }

                        // Same bounded pacing as userPub: at most 10 waits of sSyncDelay while the
                        // channel has no queued requests but has recovery connections.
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
                }            
                // Reached by every cluster-wide request that was not rejected or diverted by the
                // ACL check. The method then returns false.
                nClusterManager.getInstance().userRequest(hndlr, event, requestId, myHandler);
            }

        }
        else{
            return myHandler.handleEvent(hndlr, event, requestId);
        }
        return false;
    }
}
