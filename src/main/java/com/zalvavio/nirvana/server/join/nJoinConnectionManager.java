/*
 * Handles join control events arriving on the join engine channel: process dispatches join
 * lookups, pushed join events and restart requests to three static handlers that share the tlr
 * registry. findJoin answers a remote source with the last EID stored for a join. serverJoin
 * compares the EID of each pushed event with the stored remote-join record, then asks the source
 * to restart, drops the event, or stores the new EID and delivers the event locally or to the
 * cluster. restart resets a local join handler to a given EID.
 */
package com.zalvavio.nirvana.server.join;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.nAdmin.events.nJoinFind;
import com.zalvavio.nirvana.nAdmin.events.nJoinRestart;
import com.zalvavio.nirvana.nAdmin.events.nServerJoin;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.cluster.handler.nBaseClusterHandler;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.io.nConnection;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.io.nGenericMonitorEngine;
import com.zalvavio.nirvana.server.io.nRegisteredChannels;
import com.zalvavio.nirvana.server.join.ack.AckHandler;
import com.zalvavio.nirvana.server.join.ack.nCompositeJoinAckStrategy;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.StringTokenizer;

final public class nJoinConnectionManager extends nGenericMonitorEngine
{
    public nJoinConnectionManager()
    {
        // Registers this engine for the Joins channel, so events on that channel reach process on
        // a thread with this name.
        super(nRegisteredChannels.Joins, "Join Event Processing Thread", true);
    }



    @Override
    public void process(nConnection con, nEvent e)
    {
        // Each case casts the event to the type matching its id; ACK_NAMEDSUB is accepted and
        // ignored, and any other id is logged as fatal with no reply.
        switch(e.getId())
        {
            case nEventFactory.JOIN_FIND :
                findJoin(con, (nJoinFind)e);
                break;
            case nEventFactory.SERVER_JOIN :
                serverJoin(con, (nServerJoin)e);
                break;
            case nEventFactory.JOIN_RESTART :
                restart((nJoinRestart)e);
                break;
            case nEventFactory.ACK_NAMEDSUB :
                break;
            default :
                fLogger.log.report(fLogger.sFatal, "JoinManager> invoked for event unable to be handled "
                    + e.getId());
                break;
        }
    }

    private static void restart(nJoinRestart e)
    {
        tlr r = tlr.getInstance();

        String mapKey = e.getJoinKey();
        fLogger.log.report(fLogger.sInformative, "JoinManager> Join restart received for " + mapKey);
        // Only a handler already registered under the join key is reset; for an unknown key the
        // request is logged and otherwise dropped.
        nJoinHandler jh = r.getJoin(mapKey);
        if(jh != null)
        {
            jh.reset(e.getEID());
        }
    }

    /**
     * The stored EID decides the outcome: with stored 100 and incoming 90 the source is told to
     * restart from 100 and nothing is delivered; with incoming 100 the event is dropped as already
     * seen; with incoming 101 the record is set to 101 and the event is delivered.
     */
    private static void serverJoin(nConnection con, nServerJoin evt)
    {
        tlr r = tlr.getInstance();
        String mapKey = evt.getJoinKey();
        nPublishedJoin e = null;

        /* Restart the local channel if it has not been restarted yet */
        cChannelList localChannel = r.get_nChannel(evt.getChannelAttributesId());
        // The local channel is restarted at most once; localChannel may be null here and is
        // checked again before delivery.
        if (localChannel != null && !(localChannel.isRestarted()))
        {
            localChannel.restart();
        }

        /* This is already in our map, just push to the local channel */
        cRemoteJoinInfo joinInfo = r.getRJoin(mapKey);
        if(joinInfo != null)
        {
            /* Make sure we have an ack strategy for this join */
            if (joinInfo.getAckStrategy() == null || joinInfo.getAckHandler() == null)
            {
                nCompositeJoinAckStrategy anAckTracker = new nCompositeJoinAckStrategy(con);
                
                joinInfo.setAckStrategy(anAckTracker);
                joinInfo.setAckHandler(new AckHandler(anAckTracker));
            }

            long updateEid = joinInfo.getUpdateEid();
            /* If the join update eid in the data store is > than the EID that we received, force a re-get */
            if(updateEid > evt.getEID())
            {
                if(fLogger.canLog(fLogger.sInformative))
                {
                    fLogger.println(fLogger.sInformative, "JoinManager> EID in RJOINS(" + (updateEid + 1) + ") is not equal to : "
                        + evt.getEID());
                }
                /* 
                 * Inform the originating node with a restart request followed by an nServerDisconnect
                 * over a new connection to that realm, then close the incoming connection
                 */
                
                StringTokenizer st = new StringTokenizer(evt.getEvent().getJoinInfo(), "@");
                // Skips the first '@'-separated token of the event's join info; the second names
                // the source realm to contact.
                st.nextToken();
                String realmName = st.nextToken();
                nSecureRealm realm = r.get_nRealm(realmName);
                
                try
                {
    
                    if(realm == null)
                    {
                        fLogger.println(fLogger.sFailure, "JoinManager> Unable to locate remote realm details for " + realmName);
                        return;
                    }
                    if(fLogger.canLog(fLogger.sInformative))
                    {
                        fLogger.log.report(fLogger.sInformative, "JoinManager> Opening connection to source realm : " + realmName);
                    }
    
                    // A separate connection carries the restart, because the incoming connection
                    // is closed at the end of this branch.
                    nConnection realmCon = nConnectionManager.getInstance().connect(realm.getName(), nRegisteredChannels.Joins);
                    if(realmCon == null)
                    {
                        fLogger.log.report(fLogger.sInformative, "JoinManager> Unable to connect to remote node: "+updateEid+"/"+realmName);
                    }
                    else
                    {
                        String attributes = ":"+localChannel.getName() + "@"
                                + r.getLocalRealm();

                        // Example: for map key "a@b:c", local channel "chan" and local realm
                        // "node", the key becomes ":c" and then ":c:chan@node", sent with the
                        // stored EID.
                        String key = mapKey.substring(mapKey.indexOf(":")); 

                        key += attributes;
                        try
                        {
                            // The restart is written before nServerDisconnect, and the finally
                            // closes the new connection even if a write fails.
                            realmCon.write(new nJoinRestart(key,updateEid));

                            /* nServerDisconnect, this will cause this connection to be discarded on the remote node */
                            realmCon.write(new nServerDisconnect());
                        }
                        finally
                        {
                            realmCon.close();
                        }

                        fLogger.log.report(fLogger.sInformative, "JoinManager> Written ICP_RESTART to source realm: "+updateEid+"/"+realmName);
                    }
    
                    // The incoming connection is closed whether or not the restart could be sent,
                    // but not when the realm is unknown.
                    con.close();
                }
                catch(Exception ex)
                {
                    fLogger.log.report(fLogger.sFailure, ex);
                }
                return;
            }
            else
            {
                if(updateEid == evt.getEID())
                {
                    if(fLogger.canLog(fLogger.sInformative))
                    {
                        fLogger.log.report(fLogger.sInformative, "JoinManager> EID == local EID " +updateEid);
                    }
                    // An equal EID means this event was already recorded, so it is neither stored
                    // nor delivered.
                    return;

                }
                if(fLogger.canLog(fLogger.sInformative))
                {
                    fLogger.log.report(fLogger.sInformative, "JoinManager> EID's are in sync and info in RJOINS " + evt.getEID());
                }
                // The incoming EID is higher than the stored one, so it is persisted through the
                // record before the event is pushed.
                joinInfo.updatedEID(evt.getEID());
            }
        }
        else
        {
            if(fLogger.canLog(fLogger.sInformative))
            {
                fLogger.log.report(fLogger.sInformative, "JoinManager> Putting info into RJOINS for the 1st time : " + mapKey);
            }
            // The constructor allocates a storage handle and writes an initial EID; the record is
            // then registered, state saved, and the real EID persisted.
            joinInfo = new cRemoteJoinInfo(mapKey);
            r.addRJoin(joinInfo);
            nHandler.saveState();

            joinInfo.updatedEID(evt.getEID());
            
            /* Yes, create a new ack strategy to track the push of this join */
            nCompositeJoinAckStrategy anAckTracker = new nCompositeJoinAckStrategy(con);
            
            joinInfo.setAckStrategy(anAckTracker);
            joinInfo.setAckHandler(new AckHandler(anAckTracker));
        }

        // A pushed join with no embedded event is a placeholder, so it is only logged.
        if(evt.getEvent() != null)
        {
            /* If we get here then this is real, get the cChannel, and push the message into the channel */
        	e = (nPublishedJoin)evt.getEvent().getClone();
        	
        	// Delivery goes to the cluster instead of local fanout when the channel is
        	// cluster-wide or the join arrives from a remote cluster into this one.
        	boolean isInterCluster = false;
        	
        	if(nClusterManager.isStarted()){
        		/* check if the destination realm is this cluster */
        		String realm = joinInfo.getRealm();
        		String dest = joinInfo.getDestination();
        		String destRealm = nClusterManager.getInstance().getStateManager().getConfig().getName();
        		// Example: for key "a@b:c@d" the third token "c" is compared with this cluster's
        		// name; if it differs, the last ':' (index 3) precedes the last '@' (index 5), so
        		// "d" is compared instead, and on a match realm "b" is checked with
        		// isRemoteCluster.
        		if(destRealm.equals(dest)){
        			isInterCluster = nConnectionManager.getInstance().isRemoteCluster(realm);
        		} else {
        			/* Otherwise check whether the name after the last '@' of the key is this cluster */
        			String key = joinInfo.getKey();
        			if(key.contains(":") && key.lastIndexOf(":") < key.lastIndexOf("@")){
        				String cluster = key.substring(key.lastIndexOf("@")+1);
        				String myRealm = nClusterManager.getInstance().getStateManager().getConfig().getName();
        				if(cluster.equals(myRealm)){
        					isInterCluster = nConnectionManager.getInstance().isRemoteCluster(realm);
        				}
        			}
        		}
        		
        	}
        	
            // If localChannel is null, getName throws, the exception is ignored and channelName
            // stays empty; the null test below then discards the event.
            String channelName = "";
            try {
            	channelName = localChannel.getName();
            } catch (Exception e2) {
            }
            
            if (localChannel == null)
            {
                fLogger.log.report(fLogger.sFailure, "JoinManager> No local channel for join " + mapKey + ", discarding");
                return;
            }
            
            // The copy is stamped with the local channel's attribute id before the duplicate test
            // and delivery.
            e.setChannelAttributesId(localChannel.getAttributes().getUniqueId());
            
            // Holding the channel's join mutex keeps the duplicate test and the write together, so
            // another thread using the same mutex cannot deliver between them.
            synchronized (localChannel.getJoinMutex())
            {

                if(!localChannel.duplicate(e))
                {

    				if(isInterCluster || localChannel.getAttributes().isClusterWide())
    				{
    					// The cluster path passes the join's ack handler instead of acking here.
    					nClusterManager.getInstance().interClusterJoinRequest(e, con, joinInfo.getAckHandler());
                        if (fLogger.canLog(fLogger.sInformative))
                        {
                            fLogger.log.report(fLogger.sInformative, "JoinManager> Pushing events to local cluster for processing " + channelName);
                        }

    				} else {
    					localChannel.getFanoutEngine().write(e);
    					
                        // For local fanout the ack follows the write at once, using the EID just
                        // stored in the record.
                        joinInfo.getAckStrategy().ack(joinInfo.getUpdateEid());

                        if (fLogger.canLog(fLogger.sInformative))
                        {
                            fLogger.log.report(fLogger.sInformative, "JoinManager> Pushing events to local clients " + channelName);
                        }
    				}
                }
                else
                {
                    if(fLogger.canLog(fLogger.sInformative))
                    {
                        fLogger.log.report(fLogger.sInformative, "JoinManager> Got duplicate on chan " + localChannel.getName() + " : " + mapKey + ", discarding");
                    }
                }
            }
        }
        else
        {
            if(fLogger.canLog(fLogger.sInformative))
            {
                fLogger.log.report(fLogger.sInformative, "nJoinConnectionManager: received placeholder from " + mapKey);
            }
        }
    }

    /**
     * The reply reuses the request event, filled with channel attributes and a last EID and
     * written back on the same connection: -20 when the cluster is active but this node is neither
     * master nor slave, -1 when no record is stored, otherwise the stored EID.
     */
    private static void findJoin(nConnection con, nJoinFind evt)
    {
        tlr r = tlr.getInstance();
        
        String name = evt.getChannelAttributes().getName();
        // Lower-casing matches channels registered without case sensitivity.
        if (!cConstants.isCaseSensitive()) {
        	name = name.toLowerCase();
        }
        nChannelList c = r.get_nChannel(name);
        if(c != null)
        {
            fLogger.log.report(fLogger.sInformative, "JoinManager> Found channel : " + name);
            evt.setChannelAttributes(c.getAttributes());

            String key = evt.getJoinKey();

            // isClusterReady blocks until a cluster state is known, so this check can delay the
            // reply.
            if (nClusterManager.isClusterActive() && !isClusterReady())
            {
                /* Cluster not ready */
                evt.setLastEID(-20L);    
            }
            else if(r.containsRJoin(key))
            {
                cRemoteJoinInfo joinInfo = r.getRJoin(key);
                long eid = joinInfo.getUpdateEid();
                fLogger.log.report(fLogger.sInformative, "JoinManager> Found existing Join information. Setting last EID to " + eid);
                evt.setLastEID(eid);
            }
            else
            {
                fLogger.log.report(fLogger.sInformative, "JoinManager> Join not found in tlr. Setting last EID to -1");
                evt.setLastEID(-1);
            }

            try
            {
                con.write(evt);
            }
            catch(Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
                con.close();
            }
        }
        else
        {
            try
            {
                // An unknown channel is answered with an nSecurity error carrying the request id;
                // if that write fails the connection is closed.
                nSecurity err = new nSecurity("JoinManager> Channel does not exist", evt.getRequestId());
                con.write(err);
            }
            catch(Exception e)
            {
                con.close();
            }
        }
    }
    
    /**
     * Waits for the cluster state and checks whether this node is master or slave
     * @return true if cluster ready
     */
    private static boolean isClusterReady(){
    	nBaseClusterHandler.waitForClusterState(null);
        return (nClusterManager.getInstance().isMaster() || nClusterManager.getInstance().isSlave());
    }
}
