/*
 * Master role of the cluster state engine, numbered 1. On entry it enables cluster-wide channels
 * and announces the local member as master to peers and admin. It suspends client requests for a
 * configured delay, with a daemon thread to lift the suspension, and rolls back uncommitted queue
 * events. A recovery request from a realm is served on the common thread pool by sending that
 * realm configuration, data groups, security, membership, channel status and interest state. When
 * a realm disconnects, its remote queue subscribers, recovery connections, commit managers and
 * data streams are torn down, and removal requests are sent for its priority named-subscriber
 * entries. Other cluster and user requests are dispatched through the handler table indexed by
 * event id.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.maps.LinkedList;
import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nDataStream;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterRequest;
import com.zalvavio.nirvana.nAdmin.events.nConfiguration;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.events.nSecurityEvent;
import com.zalvavio.nirvana.nAdmin.events.nZoneEvent;
import com.zalvavio.nirvana.nAdmin.nClusterMember;
import com.zalvavio.nirvana.server.cluster.configuration.nClusterConfiguration;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecovery;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.events.nDataGroupClusterRecovery;
import com.zalvavio.nirvana.server.events.nSecurityGroupUpdate;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nFanoutEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.interest.zones.nServerZoneManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * state 1
 */
public final class nMasterState extends nState
{
	/**
	 * Handle of the pending re-enabler thread, or null when none is waiting. It is read and
	 * written only under this object's monitor, so a new thread is created only when none is
	 * pending.
	 */
	private ReenableClientRequests myEnabler = null;
    /**
     * Tick at which client requests may be re-enabled, or -1 before the first disable. Each
     * disable moves it to now plus the client state delay, which lengthens the wait of a thread
     * already running.
     */
    private long enableTime = -1;
    
    nMasterState(nEngine parent)
    {
        super(parent, "MasterState", 1);
    }
    
    /**
     * Only the offline state is accepted, and any other state, this one included, is refused. The
     * argument must be non-null, because getState is called on it directly.
     */
    @Override
    public final boolean   validateStateChange(nState state)
    {
        if (state.getState() == sOffLineState)
        {
            return true;
        }
        
        return false;
    }

    
    @Override
    public void initialiseState()
    {
    	// The pending scan is cancelled first. Then each cluster-wide channel is enabled, its
    	// cluster override is cleared and it is marked recovered, before the master is announced.
    	cancelScan();
    	setMasterChannelsState(true);
        nClusterConfiguration config = nClusterConfiguration.getInstance();
        if (config != null)
        {
            config.setUpToDate();
        }
    	// The announcement carries the local member name and goes to peers first. Client requests
    	// are then suspended, and only after that is the same event sent to the admin side.
    	nClusterEvent event = new nClusterEvent(nClusterEvent.sMaster, myEngine.getLocalMember().getName());
        myEngine.broadcast(event);
        disableClientRequests();
        nEngine.sendToAdmin(event);
        if (cConstants.clusterDebug)
        {
        	nClusterLogger.println("Changing state to master so we are rolling back any uncommitted queue events");
        }
        // Tasks held by the uncommitted event manager are dropped before everything it still holds
        // is rolled back.
        cUnCommittedEventManager.getInstance(true).clearTasks();
        cUnCommittedEventManager.getInstance(true).rollbackAll();
        if (cConstants.clusterDebug)
        {
        	nClusterLogger.println("Completed rolling back any uncommitted queue events");
        }
    }
    
    /**
     * Applies the flag to each cluster-wide channel while holding the channel read lock. Store
     * recovery is reset after the lock is released, and is skipped if walking the channels throws.
     * The method is static, so it needs no master state instance.
     */
    static void setMasterChannelsState(boolean enabled)
    {
    	tlr rlr = tlr.getInstance();
        try
        {
            rlr.getChannelLock().allocateReadAccess();
            Iterator<cChannelList> e = rlr.getChannels();
            while (e.hasNext())
            {
                cChannelList channel = e.next();
                if (channel.getAttributes().isClusterWide())
                {
                    channel.setEnabled(enabled);
                    channel.setClusterOverride(false,true);
                    channel.setRecovered(true);
                }
            }
        }
        finally
        {
            rlr.getChannelLock().deallocateReadAccess();
        }
        nStoreRecovery.resetRecovery();
    }

	/**
	 * A null realm tidies queue subscriptions from every remote realm rather than one, and then
	 * store usage is rescanned.
	 */
	@Override
	public void reset() 
	{
		tidyQueueSubscriptions(null);
		scanStoresForUsage();
	}
    
	/**
	 * Publishes to an unknown channel are dropped with no reply. For normal-mode channels, the
	 * event takes the base publish path only if the fanout engine reports interest or a need to
	 * store. Otherwise it is echoed to replyId so the requester is still answered. Every other
	 * channel mode is always accepted.
	 */
	@Override
    public void publishRequest(String replyId, nClusterEvent evt)
    {
        nPublished e = (nPublished)evt.getEvent();

        tlr rlr = tlr.getInstance();
        cChannelList ch = rlr.get_nChannel(e.getChannelAttributesId());
        boolean accepted = true;
        if (ch == null)
        {
            return;
        }
        if (ch.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
        {
            // The channel monitor is held while the fanout engine's interest and storage need are
            // checked. Example: a normal channel with no interest and no need to store gets a
            // reply only.
            synchronized(ch)
            {
                nFanoutEngine fe = ch.getFanoutEngine();
                if (fe instanceof nChannelEngine)
                {
                    accepted = ((nChannelEngine)fe).anyInterest() || ((nChannelEngine)fe).needToStore();
                }
            }
        }
        if (accepted)
        {
            super.publishRequest(replyId, evt);
        }
        else
        {
            if (replyId != null)
            {
                try
                {
                    myEngine.reply(replyId, evt);
                }
                catch(Exception c)
                {
                    fLogger.log.report(fLogger.sFatal, c);
                }
            }
        }
    }
    

    @Override
    public void clusterRequest(String realm, nClusterEvent evt)
    {
        // recovery request...
        if (evt.getCommand() == nClusterEvent.sRecovery )
        {
            nClusterLogger.println("Starting recovery for " + realm);
            startRecovery(realm);
        }
        else
        {
            // The wrapped event's id indexes the handler table directly, so every id that arrives
            // here must have a handler installed.
            myEventStateHandlers[evt.getEvent().getId()].handleMasterClusterRequest(realm,
                                                                                     evt,
                                                                                     myEngine); 
        }
    }
    
	@Override
    public boolean userRequest(nRequestHandler h,
                            nEvent message,
                            long transactionData, 
                            nHandler connection)
	{
        // Dispatch uses the message id in the same way as clusterRequest. The result is always
        // true, whatever the handler does.
        myEventStateHandlers[message.getId()].handleMasterUserRequest(h,
                                                                      message,
                                                                      transactionData,
                                                                      connection,
                                                                      myEngine);
        
        return true;   
	}
	
	public void disconnected(String realm)
	{
	    // A failure while tidying queue subscriptions is logged, and the data streams are still
	    // tidied.
	    try
	    {
	        tidyQueueSubscriptions(realm);
	    }
        catch (Throwable t)
        {
            nClusterLogger.println(t);
        }
	    
	    tidyDataStreams(realm);	    
	}
	
	/**
	 * Collects the default group's streams whose realm name equals the given realm. For each one
	 * it then closes the client and tells the data group manager. Example: streams from realms A,
	 * B and A with realm A give two closures.
	 */
	protected void tidyDataStreams(String realm)
	{
	    // need to get all datastreams
	    nDataStream[] ds = cDataGroupManager.getInstance().getDefaultGroup().getStreams();
	    if (ds == null)
	    {
	        return;
	    }
	    LinkedList toDelete = new LinkedList();
	    // An error while collecting is swallowed, so the streams gathered before the failure are
	    // still closed below.
	    try
	    {
	        // store them in a list
    	    for (int i=0;i<ds.length;i++)
    	    {
    	        // Streams with no realm name are never matched, and a null realm argument matches
    	        // none of the streams.
    	        if (ds[i].getRealmName() != null && ds[i].getRealmName().equals(realm))
    	        {
    	            toDelete.add(ds[i]);
    	        }
    	    }
	    }
        catch (Throwable t)
        {
            
        }
	    
	    // now close all the streams of that realm
	    while(toDelete.size() != 0)
	    {
	        nDataStream curr = (nDataStream)toDelete.removeFirst();
            clientClosed(curr.getName(), curr.getSubject());
            cDataGroupManager.getInstance().clusterClientDisconnected(realm, curr.getSubject(), curr.getName());

	    }
	}

	/**
	 * Works on each cluster-wide channel while holding that channel's monitor. For queue channels,
	 * deliveries whose connection is a queue request connection are gathered from the queue
	 * requests and the recovery connections. A delivery qualifies when it comes from the realm, or
	 * from any realm when realm is null. Each one is announced for removal, detached and rolled
	 * back, and then the realm's commit managers are deleted. For other channels with named
	 * subscribers, only priority-enabled subscribers are examined.
	 */
	private void tidyQueueSubscriptions(String realm)
	{
        // realmToTest only feeds the log text; the matching logic below still tests realm itself
        // for null.
        String realmToTest = realm;
        if (realmToTest == null)
        {
            realmToTest = "";
        }
        
        tlr rlr = tlr.getInstance();
        if (cConstants.debug)fLogger.println(fLogger.sLog, "NODE DISCONNECTED : "+realmToTest);
        Iterator<cChannelList> ch = rlr.getChannelsIterator();
        while(ch.hasNext())
        {
            cChannelList chan = ch.next();
            synchronized(chan)
            {
                if (chan.getAttributes().isClusterWide())
                {
                    if (chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
                    {
                        Vector<nConnectionDelivery> toRemove = new Vector<nConnectionDelivery>();
                        // This first pass only collects, leaving the queue request list unchanged.
                        // A delivery matches on the remote realm name of its underlying
                        // connection.
                        for(int i=0;i<chan.getQueueRequestsSize();i++)
                        {
                            nConnectionDelivery q = chan.getQueueDelivery(i);
                            if (q instanceof nConnectionDelivery)
                            {
                                nConnectionDelivery qd = q;
                                if (qd.getConnection() instanceof nQueueRequestConnection)
                                {
                                    if (realm != null)
                                    {
                                        if (((nQueueRequestConnection)qd.getConnection()).getnConnection().getRemoteRealm().getName().equals(realm))
                                        {
                                            toRemove.add(qd);
                                        }
                                    }
                                    else
                                    {
                                        toRemove.add(qd);
                                    }
                                }
                            }
                        }
                        
                        // The index advances only when the entry at it is kept, so after a removal
                        // the same index is checked again. Example: with [A1, B1, A2] and realm A,
                        // A1 is removed at 0, B1 is kept and i becomes 1, and A2 is removed at 1.
                        for(int i=0;i<chan.getRecoveryConnectionSize();)
                        {
                            Object q = chan.getRecoveryConnection(i);
                            if (q instanceof nConnectionDelivery)
                            {
                                nConnectionDelivery qd = (nConnectionDelivery)q;
                                if (qd.getConnection() instanceof nQueueRequestConnection)
                                {
                                    if (realm != null)
                                    {
                                        nQueueRequestConnection slave = (nQueueRequestConnection)qd.getConnection();
                                        
                                        if (slave.getnConnection().getRemoteRealm().getName().equals(realm))
                                        {
                                            toRemove.add(qd);
                                            if (cConstants.debug)fLogger.println(fLogger.sLog, "DELETING RECOVERY CONNECTION "+slave.getID());
                                            chan.removeRecoveryConnection(i);
                                        }
                                        else
                                        {
                                            i++;
                                        }

                                    }
                                    else
                                    {
                                        toRemove.add(qd);
                                        chan.removeRecoveryConnection(i);
                                    }

                                }
                                else
                                {
                                    i++;
                                }
                            }
                            else
                            {
                                i++;
                            }
                        }
                        
                        // Each collected delivery is sent as a remove-sub event through
                        // clusterRequest, carrying the connection's id and subject, so the master
                        // handler for that event id performs the removal. The delivery is then
                        // dropped from the channel's queue deliveries.
                        for(int i=0;i<toRemove.size();i++)
                        {
                            nConnectionDelivery qd = toRemove.elementAt(i);
                            if (cConstants.debug)fLogger.println("DEBUG>> Removing remote queue subscriber for "+ qd.getConnection().getID());
                            if (cConstants.debug)chan.displayCommitManager();
                            nRemoveSub rem = new nRemoveSub(chan.getAttributes().getUniqueId(), -1);
                            rem.setConnectionId(qd.getConnection().getID());
                            rem.setNameId(-1);
                            
                            nClusterEvent out = new nClusterEvent(nClusterEvent.sData, rem);
                            out.setSubject(qd.getConnection().getSubject());
                            clusterRequest(realm, out);
                            chan.delQueueDelivery(qd);
                            // A commit manager still registered for the connection is rolled back
                            // with -1. Failing that, an async transaction delivery's own manager
                            // is rolled back with 0.
                            nQueueCommitManager qc = chan.getCommitManager(qd.getConnection());
                            if (qc != null)
                            {
                                if (cConstants.debug)fLogger.println(fLogger.sLog, "Queue Commit Manager found for  "+ qd.getConnection().toString()+" for realm "+realmToTest + " issuing rollback, This should have been removed already !!!!!!!");
                                qc.rollback(-1);
                            }
                            else
                            {
                                if (qd instanceof nAsyncTransactionQueueDelivery)
                                {
                                    nQueueCommitManager qc1 = ((nAsyncTransactionQueueDelivery)qd).getCommitManager();
                                    if (qc1 != null)
                                    {
                                        if (cConstants.debug)fLogger.println(fLogger.sLog, "Queue Commit Manager found for  "+ qd.getConnection().toString()+" for realm "+realmToTest);
                                        qc1.rollback(0);
                                    }
                                }
                                else
                                {
                                    if (cConstants.debug)fLogger.println(fLogger.sLog, "No Queue Commit Manager found for  "+ qd.getConnection().toString()+" for realm "+realmToTest);
                                }
                            }
                        }
                        toRemove.removeAllElements();
                        
                        // delete the commit managers belonging to the disconnected slave
                        if (realm != null)
                        {
                            LinkedHashMap qc = chan.getCommitManager();
                            Iterator ee = qc.keySet().iterator();
                            Vector toDelete = new Vector();
                            while(ee.hasNext())
                            {
                                String next = ee.next().toString();
                                if (next.startsWith(realm + ":"))
                                {
                                    if (cConstants.debug) fLogger.println(fLogger.sLog, "Found commit manager for disconnected slave "+next);
                                    toDelete.add(next);
                                    
                                }
                            }
                            for(int i=0;i<toDelete.size();i++)
                            {
                                String delM = (String)toDelete.elementAt(i);
                                chan.delCommitManager((nQueueCommitManager)qc.get(delM));
                                if (cConstants.debug)fLogger.println(fLogger.sLog, "Deleted commit manager for disconnected slave "+delM);
                            }
                        }
                    }
                    else if (chan.hasNamedSubscribers())
                    {
                        for (nNamedSubscriber subscriber : chan.getNamedManager().get())
                        {
                            if (subscriber.isPriorityEnabled())
                            {
                                // Removal events are gathered while walking the priority queue and
                                // sent only after the walk ends.
                                List<nClusterEvent> removeQueue = new ArrayList<nClusterEvent>();
                                List<nNamedQueueEntry> namedQueue = new ArrayList<nNamedQueueEntry>();
                                List<nNamedQueueEntry> queue = subscriber.getPriorityQueue();
                                Iterator<nNamedQueueEntry> iterator = queue.iterator();
                                String searchKey = realm + ":";
                                while (iterator.hasNext())
                                {
                                    nNamedQueueEntry entry = iterator.next();
                                    if (entry.getRequestHandler().getConnection().getID().startsWith(searchKey))
                                    {
                                        nRemoveSub rem = new nRemoveSub(chan.getAttributes().getUniqueId(), subscriber.getUniqueId());
                                        nClusterEvent evt = new nClusterEvent(nClusterEvent.sData,rem);
                                        // The remote id is the connection id with the realm prefix
                                        // removed and then the user name and one separator
                                        // removed. Example: id r1:bob:42 with realm r1 and user
                                        // bob gives bob:42 and then 42.
                                        evt.setRemoteId(entry.getRequestHandler().getConnection().getID().substring(realm.length()+1).substring(entry.getRequestHandler().getConnection().getSubject().getUser().length()+1));
                                        evt.setSubject(entry.getRequestHandler().getConnection().getSubject());                        
                                        removeQueue.add(evt);
                                    }
                                }
                                while (removeQueue.size() != 0)
                                {
                                    clusterRequest(realm, removeQueue.remove(0));
                                }
                                while (namedQueue.size() != 0)
                                {
                                    queue.remove(namedQueue.remove(0));
                                }
                            }
                        }
                    }
                }
            }
        }
	}
	
	/**
	 * updateRealm runs on the common thread pool, so the caller does not wait while state is sent.
	 * This method logs only a failure to create or queue the task; InitiateRecovery logs failures
	 * inside updateRealm.
	 */
	public void startRecovery(String realm)
    {
        try
        {
            InitiateRecovery i = new InitiateRecovery(realm);
            fThreadPool.getCommonThreadPool().addTask(i);
        }
        catch (Throwable t)
        {
            nClusterLogger.println(t);
        }
    }
	
	/**
	 * Tells a newly connected realm which member is master, then suspends client requests again,
	 * which moves the re-enable deadline forward.
	 */
	public void connected(String realm)
	{
		try
		{
			nClusterLogger.println("Sending master event to new realm");
			myEngine.reply(realm, new nClusterEvent(nClusterEvent.sMaster, myEngine.getLocalMember().getName()));
			disableClientRequests();
		}
		catch(Exception e)
		{
		    nClusterLogger.println(e);
		}
	}
	
    public void handleLocalEvent(cChannelList chl, nPublished e, String extra)
    {
        // The local fanout write and the broadcast to peers happen under the same channel monitor,
        // so concurrent callers on one channel broadcast in the order they wrote locally.
        synchronized(chl)
        {
            chl.getFanoutEngine().write(e);
            nClusterEvent evt = new nClusterEvent(nClusterEvent.sData, e);
            myEngine.broadcast(evt, extra, null);
        }
    }
    
    public void handleLocalEvent(nStreamStatusUpdate e)
    {
        nClusterEvent evt = new nClusterEvent(nClusterEvent.sData, e);
        myEngine.broadcast(evt);
    }
    
    /**
     * The default group's streams and the getClone result of each group, keyed by name, are all
     * taken while holding the data group manager's monitor. The recovery event is therefore built
     * from a single pass.
     */
    private static nClusterEvent getDataGroups()
    {
        // get the data groups
        cDataGroupManager dgm = cDataGroupManager.getInstance();
        nDataGroup def = dgm.getDefaultGroup();
        nDataGroupClusterRecovery recovery = null;
        synchronized(dgm)
        {
            nDataStream[] ds = def.getStreams();
            LinkedHashMap<String, nDataGroup> groups = new LinkedHashMap<String, nDataGroup>();
            java.util.Collection<nDataGroup> datagroups = dgm.getDataGroups(null);
            for (nDataGroup group : datagroups)
            {
                groups.put(group.getName(), group.getClone());                
            }
            recovery = new nDataGroupClusterRecovery(ds, groups);
        }
        return new nClusterEvent(nClusterEvent.sData, recovery);
    }
    
    private static nClusterEvent getConfig()
    {
        // Sends every configuration group in iteration order.
        Iterator<fConfigObject> groups = fConfigManager.getGroups();
        java.util.Vector<fConfigObject> v = new java.util.Vector<fConfigObject>();
        while (groups.hasNext())
        {
            v.addElement(groups.next());
        }
        nConfiguration conf = new nConfiguration(53, v);
        return new nClusterEvent(nClusterEvent.sData, conf);
    }
    
    /**
     * Sends the slave realm a fixed sequence of requests. The order is configuration, data groups,
     * security groups, realm ACL, one membership update per cluster member, a status per live
     * cluster-wide channel, the finalise status, remote interest entries and the local zone. Any
     * exception stops the sequence and leaves the later items unsent, and InitiateRecovery logs
     * it.
     */
    private void updateRealm(String realm) throws Exception
    {
        fLogger.println(fLogger.sFailure, "Updating remote slave realm "+ realm+ " with the current state");
        
        // send group settings here
        myEngine.request(realm, getConfig());
        
        // send data group settings here
        myEngine.request(realm, getDataGroups());
        
        // send the security updates
        nSecurityGroupUpdate gu = new nSecurityGroupUpdate();
        gu.setGroups(tlr.getInstance().getSecurityGroupManager().getGroups());
        nClusterEvent out = new nClusterEvent(nClusterEvent.sData, gu);
        // The target realm must be present in the cluster configuration, because its entry is used
        // directly to get the unique realm id.
        out.setUniqueRealmId(nClusterConfiguration.getInstance().find(realm).getUniqueRealmId());
        
        myEngine.request(realm, out);
        
        // send a security update event
        nSecurityEvent sEvt = new nSecurityEvent(51,
    			realm,
    			tlr.getInstance().getLocalRealmNode().getACL());
        out = new nClusterEvent(nClusterEvent.sData, sEvt);  
        out.setUniqueRealmId(nClusterConfiguration.getInstance().find(realm).getUniqueRealmId());
        
        myEngine.request(realm, out);
        // now send a realm add for each cluster member
        
        //get the cluster member list:        
        nClusterConfiguration config = tlr.getInstance().getClusterConfig();
        int size = config.size();
        for(int i=0;i<size;i++)
        {
            
            nClusterMember grp = config.get(i);
            // Each member is sent as a non-synchronous update request that names the cluster and
            // carries the member's name, prime-site flag and site name.
            nClusterRequest r = new nClusterRequest(nClusterRequest.sUpdate, config.getName());
            r.setRemoteRealmName(grp.getName());
            r.setPrimeSite(grp.isPrimeSite());
            r.setSiteName(grp.getSiteName());
            r.setSynchronous(false);
            nClusterEvent evt = new nClusterEvent(nClusterEvent.sData,r);
            myEngine.request(realm, evt);
        }
        
        // Now get the channels
        Vector order = nMasterState.getChannelClusterList();
        for(int i=0;i<order.size();i++)
        {
            cChannelList ch = (cChannelList)order.elementAt(i);
            try
            {
                ch.requestWriteLock();
                if (!ch.isDeleted())
                {
                    nStoreStatus status = new nStoreStatus((byte) 0, ch);
                    status.setupNamedObjects(ch);
                    status.setSynchronous(false);
                    nClusterEvent evt = new nClusterEvent(nClusterEvent.sData, status);
                    myEngine.request(realm, evt);
                    if (cConstants.clusterDebug)fLogger.println("Sent Store Status for "+ ch.getName() + " to "+ realm);
                }
                else if (cConstants.clusterDebug)fLogger.println(fLogger.sLog, "Not sending status for "+ ch.getName() + " because channel is being deleted.");
            }
            finally
            {
                ch.releaseWriteLock();
            }
        }
        
        // dont forget the finalise message
        nStoreStatus status = new nStoreStatus((byte) 1);
        nClusterEvent evt = new nClusterEvent(nClusterEvent.sData,status);
        myEngine.request(realm,evt);
        
        // send the local remote interest entries and the local zone
        nRemoteInterestEvent revt = new nRemoteInterestEvent(3,
                nRemoteInterestManager.getInstance().getLocalEntries());
        evt = new nClusterEvent(nClusterEvent.sData, revt);
        myEngine.request(realm, evt);
        
        nZoneEvent zevt = new nZoneEvent(3, nServerZoneManager.getInstance().getLocalZone());
        evt = new nClusterEvent(nClusterEvent.sData, zevt);
        myEngine.request(realm, evt);
        
    }
    
    /**
     * Stops client requests and starts a thread that re-enables them once
     * the client state delay has passed.
     */
    private void disableClientRequests()
    {
    	nClusterEvent evt = new nClusterEvent(nClusterEvent.sClientControl, myEngine.getLocalMember().getName());
    	evt.setDebug(false);
    	// The broadcast, the manager call and the deadline update all happen under this object's
    	// monitor, the same monitor the re-enabler holds while it checks the deadline.
    	synchronized(this)
    	{
    		myEngine.broadcast(evt);
    		nClusterManager.getInstance().disableClientRequests();
    		// Each call moves the deadline forward. Example: with a delay of D ticks, disables at
    		// tick 100 and at tick 150 keep requests off until 150 + D, and the one waiting thread
    		// serves both.
    		enableTime = fTimer.getTicks() + nClusterConfig.sClientStateDelay;
    		if (myEnabler == null)
    		{
    			myEnabler = new ReenableClientRequests();
    		}
    	}
    }
    
    private void enableClientRequests()
    {
    	// Called from the re-enabler thread while holding this object's monitor.
    	nClusterEvent evt = new nClusterEvent(nClusterEvent.sClientControl, myEngine.getLocalMember().getName());
    	evt.setDebug(true);
    	myEngine.broadcast(evt);
    	nClusterManager.getInstance().enableClientRequests();
    }
    
	/**
	 * Returns the cluster-wide channels in channel-iterator order, gathered into a new Vector
	 * under the read lock so the caller can walk them without holding that lock.
	 */
	private static Vector getChannelClusterList()
	{
	    tlr rlr = tlr.getInstance();
	    
		Vector result = new Vector();
		try
		{
		    rlr.getChannelLock().allocateReadAccess();
			Iterator<cChannelList> enumer = rlr.getChannels();
			while (enumer.hasNext())
			{
				cChannelList p = enumer.next();
				if (p.getAttributes().isClusterWide())
				{
					result.add(p);
				}
			}
		}
		finally
		{
		    rlr.getChannelLock().deallocateReadAccess();
		}
		return result;
	}
	
	
	/**
	 * Class to delay the re-enabling of client requests until the client state delay has passed.
	 */
	class ReenableClientRequests extends Thread
	{
		public ReenableClientRequests()
		{
			// The constructor starts the thread itself, so creating an instance is enough. As a
			// daemon, the thread does not keep the JVM running.
			setDaemon(true);
			start();
		}
		
		public void run()
		{
			synchronized(nMasterState.this)
			{
				// wait releases the monitor between 10 ms polls, which lets disableClientRequests
				// push enableTime later, and the deadline is checked again on each pass.
				// Interrupts are ignored, so only reaching the deadline ends the loop.
				while(fTimer.getTicks() < enableTime)
				{
					try{
						nMasterState.this.wait(10);
					}catch(InterruptedException ie){}
				}
				// Cleared inside the monitor, so any later disable starts a new thread. Requests
				// are re-enabled before the monitor is released.
				myEnabler = null;
				enableClientRequests();
			}
		}
	}
	
	/**
	 * Pool task that performs one state update for a single realm and logs any throwable at
	 * failure level. reQueue always answers false.
	 */
	class InitiateRecovery implements fTask
	{
	    private String realm;
	    public InitiateRecovery(String realm)
        {
            this.realm=realm;
        }
	    
        public void execute()
        {
            try
            {
                updateRealm(realm);
            }
            catch (Throwable t)
            {
                fLogger.println(fLogger.sFailure, t);
            }
        }

        public boolean reQueue()
        {
            return false;
        }
	}
}
