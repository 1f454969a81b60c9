/*
 * Declares the contract of an event store: adding, reading, replacing and removing events by long
 * key, tracking the first and last keys and allocating new ones, tuning sync writes, TTL purging
 * and auto purge, and running maintenance. Indexes over the store are built by createIndex and
 * registered and unregistered through add and remove. Because fEventIndexManager calls remove from
 * both close and destroy, an index that is closed and then destroyed reaches remove twice.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.Closeable;
import java.io.IOException;

public interface fStore extends Closeable
{
	public abstract void destroy() throws IOException;

	/**
	 * Creation can fail with IOException, so callers have to handle that before registering or
	 * using the returned index.
	 */
	public abstract fEventIndexManager createIndex(String name, long depth, fFilter filter, fStoreIndexStatus status, boolean sync) throws IOException;
    
	public boolean tasksRunning();
	public void setupEventTasks(Object owner, fChangeNotifiable listener, long timerFreq);
	public fStoreTaskManager getEventTasks();
    public fEventManager getEventStore();
    public fBaseEvent getEvent(long index);
    public int getEvents(long offset, fBaseEvent delta[]);
    public fBaseEvent[] getEvents(fFilter filter);
    public long getFirstEventKey();
    
    /**
     * Among the key operations, only this and forceEventKeyPersist declare IOException;
     * allocateEventKey and getLastEventKey declare no checked exception, so callers of those need
     * no handling.
     */
    public void setLastEventKey(long key) throws IOException;
    public long getLastEventAvailableKey();
    public long getLastEventKey();
    public long allocateEventKey();
    public long getNumberOfEvents();
    public boolean containsEvent(long index);
    public abstract float getPercentageFree();
    public abstract int removeEvent(long index); 
    public abstract int removeEvents(long from, long to); 
    public abstract int removeEvents(long from, long to, fFilter filter); 
    public abstract void addEvent(fBaseEvent event); 
    public abstract void replaceEvent(fBaseEvent event); 
	public abstract void performMaintenance(fMaintenanceListener listener);
	public abstract void renameStore(String name);
	public abstract boolean isCorrupt();
	public abstract void setSync(boolean value);
	public abstract void setSyncBatchSize(int value);
	public abstract void setSyncBatchTime(int value);
	public abstract void removeAll();
	public abstract void checkForTTLRemoval(); 
	public abstract void setAutoPurge(boolean state);
	public abstract fEventIterator getEventIterator();
	public abstract long usedSpace();
	public abstract void forceEventKeyPersist() throws IOException;
	public abstract long getEventTimeStored(long index)  throws fException;
	public abstract float getCacheHitRatio();
	public abstract long getUsedMemory();
	/**
	 * Takes an index manager to track alongside the store's events and pairs with remove, which
	 * each fEventIndexManager calls on close and again on destroy.
	 */
	public abstract void add(fEventIndexManager index);
	public abstract void remove(fEventIndexManager index);
	
    
   
}
