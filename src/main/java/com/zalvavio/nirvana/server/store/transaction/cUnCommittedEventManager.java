/*
 * Holds published events that are not yet committed in a storage channel, and later releases,
 * purges or rolls them back by key. There are two instances, one local and one cluster-wide, each
 * with its own storage channel and nRepublishWorker. Rollbacks are scheduled on the worker as
 * nRepublishTask jobs, while one shared nEventRepublisher serves distributed releases and
 * handleRepublishEvents. holdEvent returns the key that releaseEvent, rollbackEvent and
 * isStillValid take.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;

public class cUnCommittedEventManager
{
    private static final int sLocal = 0;
    private static final int sCluster = 1;
    
    /**
     * Index 0 is local and 1 is cluster, matching sLocal and sCluster. Both are built when the
     * class loads, which creates or reuses their storage channels.
     */
    private static final cUnCommittedEventManager sMyManagers[] = new cUnCommittedEventManager[]
     {
     	new cUnCommittedEventManager(false, "/RealmSpecific/NirvanaQueueCommitChannel"),
        new cUnCommittedEventManager(true, "/RealmSpecific/NirvanaClusterQueueCommitChannel")
     };
    
    private static final nEventRepublisher sMyRepublisher;
    
    static
    {
        // The shared republisher is bound once, at class load, to the cluster manager if
        // clustering is already started at that moment, otherwise to the local one.
        final cUnCommittedEventManager manager = nClusterManager.isStarted() ? sMyManagers[sCluster] : sMyManagers[sLocal];
        sMyRepublisher = new nEventRepublisher(manager.myWorker, manager.myStorageChannel);
    }
    
    public static cUnCommittedEventManager getInstance(boolean isClustered)
    {
        if ( isClustered )
            return sMyManagers[sCluster];
        return sMyManagers[sLocal];
    }
    
    public static void updateStoreProperties(boolean updateStoreStatus)
    {
        sMyManagers[0].updateStoreStatus(updateStoreStatus);
        sMyManagers[1].updateStoreStatus(updateStoreStatus);
    }
    
    public static void storeRemoved(String aName)
    {
        sMyManagers[0].storeDeleted(aName);
        sMyManagers[1].storeDeleted(aName);
        
    }

    public static void shutdown()
    {
        sMyManagers[sCluster].close();
        sMyManagers[sLocal].close();
        
    }

    private final cChannelList myStorageChannel;
    private final nRepublishWorker myWorker;
    
    protected cUnCommittedEventManager(boolean isClustered, String aName)
    {
        myStorageChannel = cUnCommitManagerConstants.createStore(isClustered, aName);
        
        myWorker = new nRepublishWorker(isClustered);
    }

    /**
     * The persistence flag is adjusted on the caller's event before it is copied, so the stored
     * copy and the check below see the adjusted value.
     */
    public synchronized long holdEvent(nPublished e, nChannelList aChannel, fBaseConnection aPubConnection)
    {
        cUnCommitManagerConstants.updatePersistenceFlag(e, aChannel);
        
        // The copy's dictionary carries the original properties (skipped when absent or
        // transient), event id, channel name, attributes id and TTL, because the copy's own values
        // are overwritten below.
        fEventDictionary dict = new fEventDictionary();
        if(e.getDictionary() != null && !e.getDictionary().isTransient())
            dict.put(cConstants.original, e.getDictionary());
        
        dict.put(cConstants.eid, e.getEID());
        dict.put(cConstants.channelB, aChannel.getName());
        dict.put(cConstants.attr, e.getChannelAttributesId());
        dict.put(cConstants.ttl, e.getTTL());
        
        nPublished toStore = new nPublished(e);
        toStore.setDictionary(dict);
        toStore.setChannelAttributesId(myStorageChannel.getAttributes().getUniqueId());
        // The copy is re-keyed with the storage channel's next key and given TTL 0. It stays
        // persistent only when honouring is on and the original was persistent, and the new key is
        // what the caller gets back.
        toStore.setEID(myStorageChannel.getEventManager().getNextKey());
        toStore.setHeader(e.getHeader());
        toStore.setTTL(0);
        toStore.setPersistant(cUnCommitManagerConstants.isHonourPersistentFlag() && e.isPersistant());
        myStorageChannel.storeEvent(toStore);
        
        return toStore.getEID();        
    }

    public synchronized void releaseEvent(long aUUID)
    {
        releaseEvent(aUUID, false);
    }
    
    /**
     * Distributes the release only when aMasterUniqueID equals this storage channel's unique id;
     * any other value purges locally.
     */
    public synchronized void releaseEvent(long aUUID, long aMasterUniqueID)
    {
    	releaseEvent(aUUID, myStorageChannel.getAttributes().getUniqueId() == aMasterUniqueID);
    }
    
    public synchronized void releaseEvent(long aUUID, boolean aDistribute)
    {
    	int events;
    	
    	if( aDistribute == true)
    	{
    		events = sMyRepublisher.purgeEvent(aUUID);
    	}
    	else
    	{
    		events = myStorageChannel.purgeEvents(aUUID, aUUID, null);
    	}
    	// Both paths return how many events went, so 0 means the key was not found, which is only
    	// logged.
    	if ( events > 0 )
    	{
    		if ( fLogger.canLog(fLogger.sSuccess) )
    			fLogger.println(fLogger.sSuccess, "[Tx] Released event with ID " + aUUID  + " from uncommitted event store" );
    	}
    	else if ( fLogger.canLog(fLogger.sInformative) )
        {
            fLogger.println(fLogger.sInformative, "[Tx] Unable to find event with ID " + aUUID  + " to purge from uncommitted store" );
        }
    }

    public long rollbackAll()
    {                        
        if (!myWorker.isReady())
        {
            if (fLogger.canLog(fLogger.sSuccess))
                fLogger.println(fLogger.sSuccess, "[Tx] Worker is not ready, deferring rollback for all events");
            
            return 0;
        }

        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.println(fLogger.sSuccess, "[Tx] Triggering rollback for all uncommitted events");
        
        // Pending republish work runs before the key range and count are read.
        handleRepublishEvents();
        
        long noEvents = myStorageChannel.getEventManager().getNoEvents();
        long firstKey = myStorageChannel.getEventManager().getFirstStoredKey();
        long lastKey = myStorageChannel.getEventManager().getLastStoredKey();
        long rolledBack = 0;
        
        // Probes every key from the first to the last stored key, skipping gaps, and stops once
        // noEvents rollbacks are scheduled. For example, noEvents 3 with keys 10, 12 and 15
        // present probes 10 through 15 and schedules three.
        while ( rolledBack < noEvents && firstKey <= lastKey )
        {
            if (myStorageChannel.getEventManager().containsEvent(firstKey))
            {
                if (rollbackEvent(firstKey, null))
                {
                    ++rolledBack;
                }
            }
                        
            ++firstKey;
        }
        
        // Scheduling fewer than the counted events is logged as fatal, but the lower count is
        // still returned.
        if ( rolledBack < noEvents && fLogger.canLog(fLogger.sFatal))
        {
            fLogger.println(fLogger.sFatal, "[Tx] Warning: Rolled back " + rolledBack + " events, expected instead to have rolled back " + noEvents);
        }
        
        return rolledBack;
    }
    
    public boolean rollbackEvent(long anEventID, Runnable aCallback)
    {
        // When the worker is not ready nothing is scheduled, yet true is returned; false comes
        // only when the key is not in the store.
        if (!myWorker.isReady())
        {
            if (fLogger.canLog(fLogger.sSuccess))
                fLogger.println(fLogger.sSuccess, "[Tx] Unable to rollback event " + anEventID + ", executor is not in ready state");
            
            return true;
        }
        
        if (fLogger.canLog(fLogger.sSuccess))
            fLogger.println(fLogger.sSuccess, "[Tx] Uncommitted Event Manager scheduling rollback of " + anEventID);
                
        if (!myStorageChannel.getEventManager().containsEvent(anEventID))
        {
            if (fLogger.canLog(fLogger.sInformative))
                fLogger.println(fLogger.sInformative, "[Tx] Unable to rollback even from UnCommitted store with transaction ID " + anEventID );
            
            return false;
        }
        
        myWorker.scheduleTask(new nRepublishTask(anEventID, myStorageChannel, aCallback));
        
        return true;
    }
    
    /**
     * A held event stays valid while it is still in the storage channel, that is until it is
     * released or rolled back.
     */
    public boolean isStillValid(long anEventID)
    {
        return myStorageChannel.getEventManager().containsEvent(anEventID);
    }

    protected void storeDeleted(String aName)
    {
        try
        {
            // Matches the channel field that holdEvent stores and purges across the full key
            // range. The purged count is the event total before minus the total after.
            String eql = String.format("channel = '%s'", aName);
            fFilter filter = new fFilter(eql);
            filter.addRule(new MessageFilter(eql).createFilter(), 3);

            long noEvents = myStorageChannel.getNumberOfEvents();
            myStorageChannel.purgeEvents(0, Long.MAX_VALUE, filter);
            long rolledBack = noEvents - myStorageChannel.getNumberOfEvents();
            
            if (fLogger.canLog(fLogger.sInformative))
                fLogger.println(fLogger.sInformative,  "[Tx] Purged " + rolledBack + " events from the uncommitted store from deleted queue " + aName);
        }
        catch(Exception e)
        {
            fLogger.println(fLogger.sFailure, e);
        }        
    }

    public void clearTasks()
    {
        myWorker.clearTasks();
    }
    
    public void close()
    {
        myWorker.close();
    }
    
    public cChannelList getStorageChannel()
    {
        return myStorageChannel;
    }

    /**
     * Passes the flag straight to the storage channel's sync setting; updateStoreProperties calls
     * this on both managers.
     */
    public void updateStoreStatus(boolean updateStoreStatus)
    {
        myStorageChannel.setSync(updateStoreStatus);        
    }

    /**
     * Returns the same channel as getStorageChannel.
     */
    public cChannelList getFileStore()
    {
        return myStorageChannel;
    }

    public void handleRepublishEvents()
    {
        sMyRepublisher.run();
    }
}
