/*
 * Handles unsubscribe requests (nRemoveSub) across the cluster, with separate paths for channels
 * and queues. On the master, a local user's channel unsubscribe is broadcast to peers before the
 * channel manager applies it. On the master, a peer's queue unsubscribe starts a search for the
 * matching remote consumer, rolls back its outstanding work and broadcasts its removal. On a
 * slave, channel unsubscribes are forwarded and then applied locally. Slave queue unsubscribes are
 * tagged with the consumer's delivery id and connection id, then sent on with an
 * nRollbackCompletionTask that the caller waits for. Channel work runs under the channel write
 * lock and queue work under the channel's monitor.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nRollbackCompletionTask;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nClusterQueueEvent;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;

public class nClusterUserUnsubscribeHandler extends nBaseEventHandler {

    /**
     * Master side of a local user's unsubscribe. For a channel it acts only when the channel has
     * named subscribers. Under the write lock it broadcasts an sData cluster event carrying the
     * connection's subject and id, then lets the channel manager apply the request.
     */
    @Override
    public void handleMasterUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine ) {

        if (cConstants.sNamedPriorityDebug) fLogger.println(fLogger.sLog, "NMDSUB> unsub " + handler.getConnection().getID());

        
        // The request is cast to nRemoveSub, and its channel attributes id selects the channel or
        // queue; an unknown id leaves the request unhandled here.
        long id = ((nRemoveSub) res).getChannelAttributesId();
   
        cChannelList channel = tlr.getInstance().get_nChannel(id);        
        
        if( channel != null ) {
        	
        	if( channel.isChannel() ) {
                if(channel.hasNamedSubscribers()){
                    try{
                    channel.requestWriteLock();
                    nClusterEvent nce = new nClusterEvent( nClusterEvent.sData, res );
                    nce.setSubject(handler.getConnection().getSubject());
                    nce.setRemoteId( handler.getConnection().getID() );
                    engine.broadcast( nce );                                  
                    channelManager.handleEvent( handler, res, sessionId );                    
                    }
                    
                    finally{
                        channel.releaseWriteLock();
                    }             
                }
            }
            else {
	            // Queue path: processMasterClusterQueueRequest and slaveQueueHandler lock the same
	            // channel monitor, so consumer lookup and removal on this queue are serialized.
	            synchronized( channel ) {
		            nQueueCommitManager mgr = channel.getCommitManager( handler.getConnection() );
		            // Only a consumer that has a commit manager is announced. The queue event
		            // carries the queue's unique id, the -2, -1 pair used throughout this file,
		            // the manager's auto-ack setting and the local connection id, and it is
		            // flagged with setRemoveFromList.
		            if( mgr != null ) {
		                nClusterQueueEvent nce = new nClusterQueueEvent( channel.getAttributes().getUniqueId(), -2, -1, mgr.isAutoAck(), handler.getConnection().getID() );             
		                nce.setRemoveFromList(true);
		                nClusterEvent ne = new nClusterEvent( nClusterEvent.sPublish, nce );
		                engine.broadcast( ne );
		            }
		            // The local unsubscribe is applied whether or not a commit manager was found.
		            channelManager.handleEvent( handler, res, sessionId );
	            }
            }
        }    
    }

    /**
     * Master side of an unsubscribe sent by a peer realm. Queues go to
     * processMasterClusterQueueRequest, and channels go to the base handler under the write lock.
     */
    @Override
    public void handleMasterClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine ) {                
        nRemoveSub r = (nRemoveSub) res.getEvent();
        cChannelList channel = tlr.getInstance().get_nChannel(r.getChannelAttributesId());
        
        if( channel != null ) {
        	if( !channel.isChannel() ) {
        		processMasterClusterQueueRequest(remoteRealm, res, engine, channel);
        	}
        	else {
        		try{
        		    channel.requestWriteLock();
        		    
                    // Recording the sending realm as the source lets handleSlaveClusterRequest on
                    // receiving nodes name its handler after the originating realm rather than the
                    // realm that relayed the event.
                    res.setSource(remoteRealm);
                    super.handleMasterClusterRequest(remoteRealm, res, engine);
        		    
        		}
        		finally{
        		    channel.releaseWriteLock();
        		}
                
        	}
        }
        else {
        	// With no such channel there is nothing to remove, so the received event itself is
        	// sent back as the reply; any exception from the reply is swallowed.
        	try{
                engine.reply( remoteRealm, res );
            }
            catch(Exception ex){
                
            }
        }
    }

    /**
     * Slave side of a local user's unsubscribe. For queues it returns the flag computed by
     * slaveQueueHandler; for channels and unknown ids it returns false.
     */
    @Override
    public boolean handleSlaveUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine ) {
        
        if (cConstants.sNamedPriorityDebug) fLogger.println(fLogger.sLog, "NMDSUB> unsub " + handler.getConnection().getID());
        
        boolean rollback = false;
        long id = ((nRemoveSub) res).getChannelAttributesId();
        cChannelList channel = tlr.getInstance().get_nChannel(id);
        if( channel != null ) {
            if( !channel.isChannel() ) {
                rollback = slaveQueueHandler(handler, res, engine, channel);        
            }
            else {
                // For a channel with named subscribers, the request is forwarded with no
                // completion task and then applied locally, both inside the write lock.
                if(channel.hasNamedSubscribers()){
                    try{
                        channel.requestWriteLock();
                        handleNormalRequests(handler, res, true, null, engine);
                        if (cConstants.sNamedPriorityDebug) fLogger.println(fLogger.sLog, "NMDSUB> slave sent to master " + handler.getConnection().getID());
                        channelManager.handleEvent( handler, res, sessionId );
                    }
                    finally{
                        channel.releaseWriteLock();   
                    }    
                }
            }
        }
        return rollback;
    }

    /**
     * Slave side of an unsubscribe relayed from another realm; it dispatches the event locally
     * under the write lock and acknowledges it.
     */
    @Override
    public void handleSlaveClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine ) {

        String name;
        // The source is set by handleMasterClusterRequest on the channel path; when it is absent,
        // the handler is named after the realm that delivered the event.
        if(res.getSource()!=null){
            name=res.getSource();
        }
        else{
            name=remoteRealm;
        } 
        nClusterEventHandler handler = new nClusterEventHandler(name, res );
        
        nRemoveSub r = (nRemoveSub) res.getEvent();
        cChannelList channel = tlr.getInstance().get_nChannel(r.getChannelAttributesId());
        
        if( channel != null ) {
            try{
                channel.requestWriteLock();
                // Cluster-originated dispatches use session 0. The dispatch result is only logged,
                // and the ack is sent while the write lock is still held.
                long session = 0;

                boolean rollback = engine.dispatchEvent( handler, res.getEvent(), session );
                if (cConstants.sNamedPriorityDebug) fLogger.println(fLogger.sLog, "NMDSUB> dispatch returned = " + rollback);

                sendAck( remoteRealm, res, engine );
            }
            finally{
                channel.releaseWriteLock();
            }

        }
    }

    /**
     * Finds the remote consumer that a peer's queue unsubscribe refers to and tears it down. The
     * lookup tries, in order, the live connections, then pending queue deliveries, then the
     * recovery list, and stops at the first hit. A match is a nQueueRequestConnection whose
     * delivery id equals the request's name id and whose remote realm is the sender. In the last
     * two lists, a name id of -1 instead matches on connection id, ignoring case.
     */
    private void processMasterClusterQueueRequest( String remoteRealm, nClusterEvent res, nEngine engine, cChannelList channel ) {
        nRemoveSub r = (nRemoveSub) res.getEvent();
        
        // Records whether the sender has been answered, so the closing reply is skipped when an
        // earlier step already replied.
        boolean replied=false;
        fBaseConnection reqConn = null;
        synchronized(channel){
            
            fBaseConnection[] conns = channel.getConnections();
            if( conns != null && conns.length > 0 ) {
	            for( int x = 0; x < conns.length; x++ ) {
	                if( conns[x] instanceof nQueueRequestConnection ) {
	                    nQueueRequestConnection qrc = (nQueueRequestConnection) conns[x];
	                    if( qrc.getDeliveryId() == r.getNameId() ) {
	                        if( remoteRealm.equals(qrc.getnConnection().getRemoteRealm().getName())) {
	                            reqConn = qrc;
	                            break;
	                        }
	                    }
	                }
	            }
            }

            if( reqConn == null ) {
	            if (cConstants.debug) fLogger.println(fLogger.sLog,"Scanning for connections in queue delivery");
	            for( int x = 0; x < channel.getQueueRequestsSize(); x++ ) {
	                nConnectionDelivery connectionDelivery = channel.getQueueDelivery(x);
	                if( connectionDelivery.getConnection() instanceof nQueueRequestConnection ) {
	                    nQueueRequestConnection queueConnection = (nQueueRequestConnection) connectionDelivery.getConnection();
	                    // Deliveries whose request is not an nPopQueue keep id -1 for the
	                    // comparison below.
	                    long id = -1;
	                    if( connectionDelivery.getRequest() instanceof nPopQueue ) {
	                        id = ((nPopQueue) connectionDelivery.getRequest()).getDeliveryId();
	                    }
	                    if(r.getNameId()==-1 && r.getConnectionId().equalsIgnoreCase(queueConnection.getnConnection().getId())){
	                        reqConn = connectionDelivery.getConnection();
	                        break;
	                    }
	                    
	                    if( r.getNameId() == id ) {
	                        if( remoteRealm.equals(queueConnection.getnConnection().getRemoteRealm().getName()) ) {
	                            reqConn = connectionDelivery.getConnection();
	                            break;
	                        }
	                    }
	                }
	            }
	            if( reqConn != null ) {
	                if (cConstants.debug) fLogger.println(fLogger.sLog,"Found connection in queue delivery " + reqConn.getID());
	            }
            }
            else {
                if (cConstants.debug) fLogger.println(fLogger.sLog,"Tmp != null " + reqConn.getID());
            }

            if( reqConn == null ) {
                if (cConstants.debug) fLogger.println("Still not found:" + r.getConnectionId() + " checking recovery lists");
                for( int x = 0; x < channel.getRecoveryConnectionSize(); x++ ) {
                    Object recO = channel.getRecoveryConnection(x);
                    if( recO instanceof nQueueDelivery ) {
                        nQueueDelivery rec = (nQueueDelivery) recO;
                        fBaseConnection tmpConn = rec.getConnection();
                        if( tmpConn instanceof nQueueRequestConnection ) {
                            nQueueRequestConnection qrc = (nQueueRequestConnection) tmpConn;
                            long id = -1;
                            if( rec.getRequest() instanceof nPopQueue ) {
                                id = ((nPopQueue) rec.getRequest()).getDeliveryId();
                            }
                            
                            if(r.getNameId()==-1 && r.getConnectionId().equalsIgnoreCase(rec.getConnection().getID())){
                                reqConn = rec.getConnection();
                                break;
                            }
                            
                            if( r.getNameId() == id ) {
                                if( remoteRealm.equals(qrc.getnConnection().getRemoteRealm().getName()) ) {
                                    reqConn = rec.getConnection();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (cConstants.debug) fLogger.println(fLogger.sLog,"Found in recovery tmp != null " + reqConn.getID());
            }

            if( reqConn != null ) {
                if (cConstants.debug) fLogger.println(fLogger.sLog,"Found remote connection to remove " + reqConn.getID());
                // Teardown order: broadcast the removal, close the delivery, roll back and close
                // the manager, reply to the sender, and finally call nQueueSubscriber.delUser for
                // the connection.
                nQueueCommitManager qmgr = channel.getCommitManager(reqConn);
                if( qmgr != null ) {
                    nClusterQueueEvent internal = null;

                    // The consumer id in the broadcast is the sender's remote id. When the event
                    // carries a subject it becomes realm:user:remoteId, e.g. realm r2, user u1 and
                    // remote id 42 give r2:u1:42.
                    if(res.getSubject()==null){
                        internal = new nClusterQueueEvent( channel.getAttributes().getUniqueId(), -2, -1, qmgr.isAutoAck(), res.getRemoteId() );
                    }
                    else{
                        internal = new nClusterQueueEvent( channel.getAttributes().getUniqueId(), -2, -1, qmgr.isAutoAck(), remoteRealm + ":" + res.getSubject().getUser() + ":" + res.getRemoteId() );
                    }
                    
                    internal.setRemoveFromList(true);
                    nClusterEvent nce = new nClusterEvent( nClusterEvent.sPublish, internal );
                    engine.broadcast( nce, remoteRealm, res, null );
                    if( qmgr.getQueueDelivery() != null ) {
                        qmgr.getQueueDelivery().close();
                        qmgr.rollback(0);
                        qmgr.close();
                    }
                    try{
	                    engine.reply( remoteRealm, res );
	                    replied=true;
                    }
                    catch(Exception ex){                    	
                    }
                    nQueueSubscriber.delUser( reqConn, r );
                }
                else {
                    if (cConstants.debug) fLogger.println(fLogger.sLog,"Unable to locate commit manager for " + reqConn);
                }
            }
            else {
                if (cConstants.debug) fLogger.println(fLogger.sLog,"Still not found ... " + r.getConnectionId());
            }

            // Independent of the search above, a commit manager is looked up by the request's
            // connection id string, which slaveQueueHandler builds as
            // localRealm:user:connectionId. If one exists it is announced, the sender is answered
            // and the manager is deleted.
            nQueueCommitManager qmgr = channel.getCommitManager(r.getConnectionId());
            if( qmgr != null ) {
                nClusterQueueEvent qe = new nClusterQueueEvent( r.getChannelAttributesId(), -2, -1, qmgr.isAutoAck(), r.getConnectionId() );                              
                qe.setRemoveFromList(true);                                      
                nClusterEvent nce = new nClusterEvent( nClusterEvent.sPublish, qe );                
                engine.broadcast( nce, remoteRealm, res, null );
                try{
                	engine.reply( remoteRealm, res );
                	replied=true;
                }
                catch(Exception ex){                	
                }
                if (cConstants.debug) fLogger.println(fLogger.sLog,"Deleting commit manager for " + r.getConnectionId());
                channel.delCommitManager( qmgr );                
            }
            else if( reqConn != null ) {
                nQueueDelivery req = (nQueueDelivery) channel.findQueueDelivery(reqConn);
                if( req != null ) {
                    if( req instanceof nAsyncTransactionQueueDelivery ) {
                        nAsyncTransactionQueueDelivery recovery = (nAsyncTransactionQueueDelivery) req;                        
                        if (cConstants.debug) fLogger.println(fLogger.sLog,"Found Queue Delivery, deleting commit manager for " + r.getConnectionId());                       
                        req.close();
                        recovery.rollback(-1);
                    }
                    else {
                        if (cConstants.debug) fLogger.println(fLogger.sLog,"No queue commit manager found for " + r.getConnectionId() + " Delivery:" + req.toString());
                        if (cConstants.debug) channel.displayCommitManager();
                       
                    }
                }

            }
            else {
                // With neither a manager nor a connection, pending deliveries are scanned for a
                // connection id equal to the request's, ignoring case. Resetting non-matches to
                // null keeps the loop going, and the loop condition stops it at the first match.
                if (cConstants.debug) fLogger.println(fLogger.sLog,"No record off this ... Checking manually" + r.getConnectionId());
                nConnectionDelivery connectionDelivery = null;
                for( int x = 0; x < channel.getQueueRequestsSize() && connectionDelivery == null; x++ ) {
                    connectionDelivery = channel.getQueueDelivery(x);
                    if(!connectionDelivery.getConnection().getID().equalsIgnoreCase(r.getConnectionId())){
                        connectionDelivery=null;
                    }
                }
                
                if( connectionDelivery != null ) {
                    if (cConstants.debug) fLogger.println(fLogger.sLog,"FOUND manually.... cool");
                    if( connectionDelivery instanceof nAsyncTransactionQueueDelivery ) {
                        nAsyncTransactionQueueDelivery recovery = (nAsyncTransactionQueueDelivery) connectionDelivery;                        
                        if (cConstants.debug) fLogger.println(fLogger.sLog,"Found Queue Delivery, deleting commit manager for " + r.getConnectionId());                       
                        recovery.close();
                        recovery.rollback(-1);
                    }
                    else {
                        if (cConstants.debug) fLogger.println(fLogger.sLog,"No queue commit manager found for " + r.getConnectionId() + " Delivery:" + connectionDelivery.toString());
                        if (cConstants.debug) channel.displayCommitManager();
                       
                    }
                }
                if (cConstants.debug) channel.displayCommitManager();
            }

            // A final removal with auto-ack false and the request's connection id is broadcast
            // every time, even after an earlier announcement. The sender is answered here only if
            // no step above did so.
            nClusterQueueEvent qe = new nClusterQueueEvent( r.getChannelAttributesId(), -2, -1, false, r.getConnectionId() );             
            qe.setRemoveFromList(true);
            nClusterEvent nce = new nClusterEvent( nClusterEvent.sPublish, qe );
            engine.broadcast( nce, remoteRealm, res, null );
            try{
                if(!replied) engine.reply( remoteRealm, res );
            }
            catch(Exception ex){
                
            }
        }
    }
    
    /**
     * Finds this client's pending delivery on the queue by connection id, ignoring case. It keeps
     * the delivery's id and, when the delivery is an nAsyncTransactionQueueDelivery, the delivery
     * itself for the rollback task.
     */
    private boolean slaveQueueHandler( nRequestHandler handler, nEvent res, nEngine engine, cChannelList channel ) {
        long id = -1;
        nAsyncTransactionQueueDelivery nct = null;
        synchronized(channel){
        
	        for( int x = 0; x < channel.getQueueRequestsSize(); x++ ) {
	            nConnectionDelivery connectionDelivery = channel.getQueueDelivery(x);
	            if( connectionDelivery.getConnection().getID().equalsIgnoreCase(handler.getConnection().getID()) ) {
	                id = connectionDelivery.getId();
	                if( connectionDelivery instanceof nAsyncTransactionQueueDelivery ) {
	                    nct = (nAsyncTransactionQueueDelivery) connectionDelivery;
	                }
	                break;
	            }
	        }
        }
        boolean rollback = false;
        // Found: the delivery id becomes the request's name id, which the master's lookup compares
        // against nQueueRequestConnection and nPopQueue delivery ids.
        if( id != -1 ) {
            ((nRemoveSub) res).setNameId(id);
            nQueueCommitManager qmgr = channel.getCommitManager(handler.getConnection());
            nRollbackCompletionTask task = new nRollbackCompletionTask( channel, qmgr, nct, handler, (nRemoveSub)res );
            // The connection id is set only when a commit manager exists. It joins local realm,
            // user and connection id, e.g. realmA, u1 and c9 give realmA:u1:c9.
            if(qmgr!=null){
                ((nRemoveSub)res).setConnectionId(tlr.getInstance().getLocalRealm() + ":" + handler.getConnection().getSubject().getUser() + ":" + handler.getConnection().getID());
            }
            // Any non-null result from handleNormalRequests counts as a rollback.
            rollback = handleNormalRequests(handler, res, true, task, engine) != null;
            int count=0;
            
            // Rechecks isComplete after each wait of up to one second on the task's monitor, and
            // gives up after ten completed waits.
            synchronized(task){
                while( !task.isComplete() && count < 10 ) {
                    try {
                        task.wait(1000);
                        count++;
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
        else {
            // Not found: the realm:user:connection id is always set, and the request is forwarded
            // with a task that holds no delivery; no wait follows.
            nQueueCommitManager qmgr = channel.getCommitManager(handler.getConnection());
            ((nRemoveSub)res).setConnectionId(tlr.getInstance().getLocalRealm() + ":" + handler.getConnection().getSubject().getUser() + ":" + handler.getConnection().getID());
            rollback = handleNormalRequests(handler, res, false, new nRollbackCompletionTask( channel, qmgr, null, handler, (nRemoveSub)res ), engine) != null;
        }
        return rollback;
    }
}
