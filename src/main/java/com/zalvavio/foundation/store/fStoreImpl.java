/*
 * Presents an fEventManager through the fStore interface and passes most calls straight to it. It
 * adds a registry of index managers keyed by name and an optional task manager. createIndex builds
 * a persistent or volatile index over this store and registers it; the task manager exists only
 * after setupEventTasks. close and destroy tear down in a fixed order: the task manager first,
 * then every registered index, then the event manager.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fEventExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fPersistentExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;
import com.zalvavio.foundation.store.index.fVolatileExclusiveIndexManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class fStoreImpl implements fStore
{
    private final fEventManager myEventStore;
    /**
     * Keyed by index name in insertion order, so indexes are closed or destroyed in the order they
     * were added; a second index with the same name replaces the first entry.
     */
    private final LinkedHashMap<String, fEventIndexManager> myIndexes;
    private final fStoreAttributes myAttributes;
    /**
     * Null until setupEventTasks runs; close and destroy skip it while null.
     */
    private fStoreTaskManager myEventManagement;

    public void close() throws IOException
    {
        if (myEventManagement != null)
        {
            myEventManagement.close();
        }

        // Looping over a copy lets the map change while indexes are being closed without a
        // ConcurrentModificationException.
        Iterator<fEventIndexManager> it = new ArrayList<fEventIndexManager>(myIndexes.values()).iterator();
        while (it.hasNext())
        {
            fEventIndexManager i = it.next();
            i.close();
        }
        // Closed last, after the indexes that were built over it.
        myEventStore.close();
    }

    public void destroy() throws IOException
    {
        if (myEventManagement != null)
        {
            myEventManagement.close();
        }

        Iterator<fEventIndexManager> it = new ArrayList<fEventIndexManager>(myIndexes.values()).iterator();
        while (it.hasNext())
        {
            fEventIndexManager i = it.next();
            i.destroy();
        }
        // Unlike close, the indexes and the manager are destroyed rather than closed.
        myEventStore.destroy(true);
    }

    public fEventIndexManager createIndex(String aName, long aFirstEID, fFilter aFilter, fStoreIndexStatus aStatus, boolean aPersistent) throws IOException
    {
        fEventExclusiveIndexManager newIndex = null;
        if (aPersistent)
        {
            newIndex = new fPersistentExclusiveIndexManager(this, aName, aFirstEID, aFilter, 4096, aStatus);
        }
        else
        {
            newIndex = new fVolatileExclusiveIndexManager(this, aName, aFirstEID, aFilter, 4096, aStatus);
        }
        // Any index already held under aName is replaced in the map but is not closed here.
        add(newIndex);
        return newIndex;
    }

    public boolean tasksRunning()
    {
        // True from the first setupEventTasks call onward; close and destroy leave the field set.
        return (myEventManagement != null);
    }

    public void setupEventTasks(Object aMonitor, fChangeNotifiable aNotifier, long aPeroid)
    {
        // The event manager fills two argument positions, and its current TTL and capacity are
        // passed in. Each call overwrites the field, and the earlier task manager is not closed.
        myEventManagement = new fStoreTaskManager(myEventStore, aNotifier, myEventStore, myEventStore.getTTL(),
                myEventStore.getCapacity(), aPeroid, myAttributes.isHonorCapacity());
    }

    public fStoreTaskManager getEventTasks()
    {
        return myEventManagement;
    }

    public fStoreImpl(fEventManager aEventManager, fStoreAttributes aAttributes)
    {
        myEventStore = aEventManager;
        myIndexes = new LinkedHashMap<String, fEventIndexManager>();
        myAttributes = aAttributes;
    }

    public fEventManager getEventStore()
    {
        return myEventStore;
    }

    public void add(fEventIndexManager index)
    {
        myIndexes.put(index.getName(), index);
    }

    public void remove(fEventIndexManager index)
    {
        // Removal goes by name, so it drops whichever index is registered under that name, even if
        // that is a different object from the one passed.
        myIndexes.remove(index.getName());
    }

    public fBaseEvent getEvent(long aEventId)
    {
        return myEventStore.getEvent(aEventId);
    }

    public int getEvents(long aStartingEventId, fBaseEvent[] aMatchObjects)
    {
        return myEventStore.getEvents(aStartingEventId, aMatchObjects);
    }

    public fBaseEvent[] getEvents(fFilter filter)
    {
        return myEventStore.getEvents(filter);
    }

    public long getFirstEventKey()
    {
        return myEventStore.getFirstStoredKey();
    }

    public void setLastEventKey(long key) throws IOException
    {
        myEventStore.setLastEID(key);
    }

    public boolean containsEvent(long key)
    {
        return myEventStore.containsEvent(key);
    }

    public long getLastEventKey()
    {
        return myEventStore.getLastKey();
    }

    public long getLastEventAvailableKey()
    {
        return myEventStore.getLastStoredKey();
    }

    public long allocateEventKey()
    {
        return myEventStore.getNextKey();
    }

    public long getNumberOfEvents()
    {
        return myEventStore.getNoEvents();
    }

    public float getPercentageFree()
    {
        return myEventStore.getPercentFree();
    }

    public int removeEvent(long aEventId)
    {
        // Returns the count reported by the manager's purge.
        return myEventStore.purgeEvents(aEventId);
    }

    public int removeEvents(long aStartingEventId, long aEndingEventId)
    {
        return myEventStore.purgeEvents(aStartingEventId, aEndingEventId);
    }

    public int removeEvents(long aStartingEventId, long aEndingEventId, fFilter aFilter)
    {
        return myEventStore.purgeEvents(aStartingEventId, aEndingEventId, aFilter);
    }

    public void addEvent(fBaseEvent aEvent)
    {
        myEventStore.putEvent(aEvent);
    }

    public void replaceEvent(fBaseEvent aEvent)
    {
        // The event's own key picks what gets swapped, so the event must already carry the key of
        // the event it replaces.
        myEventStore.atomicSwapEvent(aEvent, aEvent.getKey());
    }

    public void performMaintenance(fMaintenanceListener aListener)
    {
        myEventStore.performMaintenance(aListener);
    }

    public void renameStore(String newStoreName)
    {
        // Renaming is done by the maintenance overload that takes the new name.
        myEventStore.performMaintenance(newStoreName);
    }

    public boolean isCorrupt()
    {
        // Managers that are not buffered have no corruption flag and are reported as not corrupt.
        return (((myEventStore instanceof fBufferedEventManager)) && (((fBufferedEventManager) myEventStore).isCorrupted()));
    }

    public void setSync(boolean sync)
    {
        // This setter and the two after it call the sync manager with no null check, unlike the
        // factory, so the manager must have one.
        myEventStore.getSyncManager().setSyncFlag(sync);
    }

    public void setSyncBatchSize(int syncBatchSize)
    {
        myEventStore.getSyncManager().setSyncBatchSize(syncBatchSize);
    }

    public void setSyncBatchTime(int syncBatchTime)
    {
        myEventStore.getSyncManager().setSyncBatchTime(syncBatchTime);
    }

    public void forceEventKeyPersist() throws IOException
    {
        myEventStore.updateEventId();
    }

    public void removeAll()
    {
        myEventStore.purgeAll();
    }

    public void checkForTTLRemoval()
    {
        // The manager's own TTL is the threshold for removal.
        myEventStore.checkTTL(myEventStore.getTTL());
    }

    public void setAutoPurge(boolean sync)
    {
        myEventStore.setAutoPurge(sync);
    }

    public fEventIterator getEventIterator()
    {
        // Each call returns a new iterator over the event manager.
        return new fEventIterator(this.myEventStore);
    }

    public long usedSpace()
    {
        return myEventStore.usedSpace();
    }

    public long getEventTimeStored(long key) throws fException
    {
        return myEventStore.getEventTimeStored(key);
    }

    public float getCacheHitRatio()
    {
        return myEventStore.getCacheHitRatio();
    }

    /**
     * @see com.zalvavio.foundation.store.fStore#getUsedMemory()
     */
    public long getUsedMemory()
    {
        // Returns zero in every case; the manager's memory is not consulted.
        return 0l;
    }
}
