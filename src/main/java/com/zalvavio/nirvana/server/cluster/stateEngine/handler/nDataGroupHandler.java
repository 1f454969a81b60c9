/*
 * Applies data-group admin events (nDataGroupAdmin) in a cluster. The group add and delete
 * commands (sAddGroup, sAddGroups, sDelGroup, sDelGroups) are serialized by one ReentrantLock per
 * handler instance, taken on both master paths. A peer's request is rebroadcast as a state event,
 * applied locally from a clone, then acknowledged. Slaves forward user requests and apply them,
 * and apply relayed requests before acking. Every path first logs a summary at success level.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nDataGroupAdmin;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;

import java.util.concurrent.locks.ReentrantLock;

public class nDataGroupHandler extends nBaseEventHandler {        

    /**
     * Shared by both master paths, so group additions and deletions on one handler instance never
     * run at the same time.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public nDataGroupHandler() { }

    @Override
    public void handleMasterUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine ) {
        logDGEvent(res, "nDataGroupHandler MasterUserRequest");
        // Only the four group add and delete commands take the lock; any other event, including
        // one that is not an nDataGroupAdmin, runs unlocked.
        boolean doLock = (res instanceof nDataGroupAdmin && (((nDataGroupAdmin)res).getCommand() == nDataGroupAdmin.sAddGroup || ((nDataGroupAdmin)res).getCommand() == nDataGroupAdmin.sAddGroups ||((nDataGroupAdmin)res).getCommand() == nDataGroupAdmin.sDelGroup ||((nDataGroupAdmin)res).getCommand() == nDataGroupAdmin.sDelGroups));        	
        if(doLock) this.lock.lock();        	
        
        try {
        	super.handleMasterUserRequest(handler, res, sessionId, channelManager, engine);
        }
        finally {
            // The isHeldByCurrentThread check keeps the finally block from unlocking when the lock
            // was never taken.
            if (this.lock.isHeldByCurrentThread()) this.lock.unlock();
        }
    }

    @Override
    public void handleMasterClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine ) {
    	nEvent event = res.getEvent();
        logDGEvent(event, "nDataGroupHandler MasterClusterRequest");
    	nClusterEventHandler handler = new nClusterEventHandler( remoteRealm, res );
        // The clone is what gets dispatched locally, while the original event goes out in the
        // rebroadcast.
        nDataGroupAdmin dgn = (nDataGroupAdmin)event.getClone();
        boolean doLock = (dgn.getCommand() == nDataGroupAdmin.sAddGroup || dgn.getCommand() == nDataGroupAdmin.sAddGroups ||dgn.getCommand() == nDataGroupAdmin.sDelGroup || dgn.getCommand() == nDataGroupAdmin.sDelGroups);
        if(doLock) this.lock.lock();
        
        try {
            // The rebroadcast copies the incoming cluster event, is marked as both broadcast and
            // state event, and is sent before the local dispatch.
            nClusterEvent nce = new nClusterEvent( res );
            nce.setEvent(event);
            nce.setBcast(true);
            nce.setStateEvent(true);
            engine.broadcast( nce, remoteRealm, null );   
        	engine.dispatchEvent( handler, dgn, 0 );
        }
        finally {
            if (this.lock.isHeldByCurrentThread()) this.lock.unlock();
        }
        
        // The ack carries the request's id and is sent after the lock is released; a failed reply
        // is logged at fatal level instead of being thrown.
        nClusterEvent nce = new nClusterEvent( nClusterEvent.sAck, res );        
        nce.setRequestId(res.getRequestId());            
        try {
            engine.reply( remoteRealm, nce );
        }
        catch (Exception e) {
            nClusterLogger.println(fLogger.sFatal,e);
        }
    }

    @Override
    public boolean handleSlaveUserRequest( nRequestHandler handler, nEvent res, long sessionId, nHandler channelManager, nEngine engine ) {
        logDGEvent(res, "nDataGroupHandler SlaveUserRequest");

        // Slave user path: forward with no completion task, then apply locally; it always returns
        // false, so no rollback is requested.
        handleNormalRequests(handler, res, false, null, engine);

        channelManager.handleEvent(handler, res, sessionId);
        return false;
    }

    @Override
    public void handleSlaveClusterRequest( String remoteRealm, nClusterEvent res, nEngine engine ) {
    	nEvent event = res.getEvent();
        logDGEvent(event, "nDataGroupHandler SlaveClusterRequest");
        
        long session = 0;

        // Relayed requests are dispatched with session 0 under a handler named for the sending
        // realm, then acknowledged.
        nClusterEventHandler handler = new nClusterEventHandler( remoteRealm, res );

        engine.dispatchEvent( handler, event, session );

        sendAck( remoteRealm, res, engine );
    }
 
    /**
     * Logs a per-command summary only when success-level logging is on. Any exception, including a
     * failed cast of an event that is not an nDataGroupAdmin, is caught and logged, so logging
     * cannot break request handling.
     */
    private void logDGEvent(nEvent res, String logLine){

        if (fLogger.canLog(fLogger.sSuccess)){
          
            try {
                nDataGroupAdmin admin = (nDataGroupAdmin)res;
                // A non-null group name makes single add or delete commands log the group-to-group
                // wording.
                if(admin.getCommand() == nDataGroupAdmin.sAddGroup && admin.getGroupName() != null){
                    fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(admin.getName()).append(" - Command ").append("sAddGroup").append(" - AddGroupToGroup").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
                }
                else if(admin.getCommand() == nDataGroupAdmin.sDelGroup && admin.getGroupName() != null){
                    fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(admin.getName()).append(" - Command ").append("sDelGroup").append(" - DeleteGroupFromGroup").append(" - AddGroupToGroup").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
                }
                else if(admin.getCommand() == nDataGroupAdmin.sDelGroup || admin.getCommand() == nDataGroupAdmin.sAddGroup){
                    fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(admin.getName()).append(" - Command ").append(admin.getCommand() == nDataGroupAdmin.sAddGroup ? "sAddGroup" : "sDelGroup").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());  
                }
                else if(admin.getCommand() == nDataGroupAdmin.sAddGroups){
                    // For sAddGroups, only names that cDataGroupManager has no group for yet are
                    // logged.
                    for( String streamName : admin.getStreams() ) {
    					if( cDataGroupManager.getGroup(streamName) == null ){
                            fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(streamName).append(" - Command ").append("sAddGroups").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
    					}
                    }                    
                }
                else if(admin.getCommand() == nDataGroupAdmin.sDelGroups){
                    for( String streamName : admin.getStreams() ) {
                        fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(streamName).append(" - Command ").append("sDelGroups").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
                    }                    
                }
                else if(admin.getCommand() == nDataGroupAdmin.sAddStream){
                    for( String streamName : admin.getStreams() ) {
                        // Each stream is resolved against the default group; an unknown name
                        // prints as null/{name}.
                        nDataStream g = cDataGroupManager.getInstance().getDefaultGroup().get(streamName);
                        fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(admin.getGroupName()).append(" StreamName: ").append(g==null?"null/{" + streamName + "}" : g.getName() + ":" + g.getSubject()).append(" - Command ").append("sAddStream").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
                    }                    
                }
                else if(admin.getCommand() == nDataGroupAdmin.sDelStream){
                    nDataStream g = cDataGroupManager.getInstance().getDefaultGroup().get(admin.getName());
                    fLogger.println(fLogger.sSuccess, new StringBuilder().append(logLine).append(" -> DGNAME:").append(admin.getGroupName()).append(" StreamName: ").append(g.getName() + ":" + g.getSubject()).append(" - Command ").append("sAddStream").append(" - Conflation Interval: ").append(admin.getConflationInterval()).append(" - Merge: ").append(admin.getConflationMerge()).toString());
                }
                
            }
            catch (Exception ex) {
               fLogger.println(fLogger.sSuccess, ex);
            }
        } 
    }
}
