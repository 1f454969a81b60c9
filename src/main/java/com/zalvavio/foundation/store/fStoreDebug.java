/*
 * Wraps another fStore and forwards calls to it, bracketing most of them between
 * accessLogger.beginAccess() and accessLogger.completeAccess(). completeAccess sits in a finally
 * block, so the bracket closes even when the wrapped store throws. Index managers created through
 * this wrapper come back wrapped in fDebugIndexManager, so per-index calls are also logged and
 * checked for overlapping access. containsEvent, add and remove forward without the bracket.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fThreadMethodAccessLogger;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;

public class fStoreDebug implements fStore
{
	/**
	 * The store that receives the forwarded calls.
	 */
	private final fStore store;
	/**
	 * One logger per wrapper; its beginAccess and completeAccess calls surround the forwarded work
	 * of the bracketed methods.
	 */
	private final fThreadMethodAccessLogger accessLogger = new fThreadMethodAccessLogger();

	/**
	 * Package-private, so only code in com.zalvavio.foundation.store can put this wrapper in front
	 * of a store.
	 */
	fStoreDebug( fStore store )
	{
		this.store=store;
	}
	
	public void close() throws IOException 
	{
		try {
			accessLogger.beginAccess();
			store.close();
		} finally {
			// accessLogger.close() runs inside the finally, before completeAccess, so it is
			// reached whether or not store.close() throws.
			accessLogger.close();
			accessLogger.completeAccess();			
		}
	}

	public void destroy() throws IOException 
	{
		try {
			accessLogger.beginAccess();
			store.destroy();
		} finally {
			// destroy ends the logger the same way close does.
			accessLogger.close();
			accessLogger.completeAccess();			
		}
	}

	
	public fEventIndexManager createIndex(String id, long starting,fFilter filter, fStoreIndexStatus startingStatus, boolean readOnly) throws IOException {
		try {
			accessLogger.beginAccess();
			// The manager built by the wrapped store is wrapped before being returned, so the
			// caller only holds the debug wrapper for this index.
			fDebugIndexManager mgr =  new fDebugIndexManager(store.createIndex(id, starting, filter, startingStatus, readOnly));
			// add forwards to the wrapped store without opening a bracket of its own, so
			// registering here does not nest a second beginAccess inside the one already open; the
			// store is given the wrapper rather than the inner manager.
			add(mgr);
			return mgr;
		} finally {
			accessLogger.completeAccess();			
		}
	}

	public boolean tasksRunning() 
	{
		try {
			accessLogger.beginAccess();
			return store.tasksRunning();
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public void setupEventTasks(Object parent, fChangeNotifiable owner, long maxEvents) 
	{
		try {
			accessLogger.beginAccess();
			store.setupEventTasks(parent, owner, maxEvents);
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public fStoreTaskManager getEventTasks() 
	{
		try {
			accessLogger.beginAccess();
			// The task manager comes back unwrapped, so calls made on it later do not pass through
			// accessLogger.
			return store.getEventTasks();
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public fEventManager getEventStore() 
	{
		try {
			accessLogger.beginAccess();
			return store.getEventStore();
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public fBaseEvent getEvent(long eid) 
	{
		try {
			accessLogger.beginAccess();
			return store.getEvent(eid);
		} finally {
			accessLogger.completeAccess();			
		}
	}

	/**
	 * The caller's array and the wrapped store's int result pass through unchanged.
	 */
	public int getEvents(long index, fBaseEvent[] events)
	{
		try {
			accessLogger.beginAccess();
			return store.getEvents(index, events);
		} finally {
			accessLogger.completeAccess();			
		}
	}
	
	public fBaseEvent[] getEvents(fFilter filter) 
	{
		try {
			accessLogger.beginAccess();
			return store.getEvents(filter);
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public long getFirstEventKey() 
	{
		try {
			accessLogger.beginAccess();
			return store.getFirstEventKey();
		} finally {
			accessLogger.completeAccess();			
		}
	}

	public void setLastEventKey(long eid) throws IOException
	{
		try {
			accessLogger.beginAccess();
			store.setLastEventKey(eid);
		} finally {
			accessLogger.completeAccess();			
		}
	}
	
	public long getLastEventKey() 
	{
		try {
			accessLogger.beginAccess();
			return store.getLastEventKey();
		} finally {
			accessLogger.completeAccess();			
		}
	}

	
	public long getLastEventAvailableKey() 
	{
		try {
			accessLogger.beginAccess();
			return store.getLastEventAvailableKey();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public long allocateEventKey() 
	{
		try {
			accessLogger.beginAccess();
			return store.allocateEventKey();
		} finally {
			accessLogger.completeAccess();			
		}		
	}


	public long getNumberOfEvents() 
	{
		try {
			accessLogger.beginAccess();
			return store.getNumberOfEvents();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public boolean containsEvent(long id) 
	{
		// Forwarded with no accessLogger bracket, so this call takes no part in the access
		// tracking.
		return store.containsEvent(id);
	}

	
	public float getPercentageFree() 
	{
		try {
			accessLogger.beginAccess();
			return store.getPercentageFree();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public int removeEvent(long id) 
	{
		try {
			accessLogger.beginAccess();
			return store.removeEvent(id);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public int removeEvents(long startId, long interval) 
	{
		try {
			accessLogger.beginAccess();
			return store.removeEvents(startId, interval);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public int removeEvents( long startId, long interval, fFilter filter ) 
	{
		try {
			accessLogger.beginAccess();
			return store.removeEvents(startId, interval, filter);
		} finally {
			accessLogger.completeAccess();			
		}		
	}
	
	public void addEvent(fBaseEvent event) 
	{
		try {
			accessLogger.beginAccess();
			store.addEvent(event);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void replaceEvent(fBaseEvent event) 
	{
		try {
			accessLogger.beginAccess();
			store.replaceEvent(event);
		} finally {
			accessLogger.completeAccess();			
		}		
	}
	
	public void performMaintenance(fMaintenanceListener listener) 
	{
		try {
			accessLogger.beginAccess();
			store.performMaintenance(listener);
		} finally {
			accessLogger.completeAccess();			
		}		

	}

	public void renameStore(String storeFileName)
	{
		try {
			accessLogger.beginAccess();
			store.renameStore(storeFileName);
		} finally {
			accessLogger.completeAccess();			
		}		
		
	}
	
	public boolean isCorrupt()
	{
		try {
			accessLogger.beginAccess();
			return store.isCorrupt();
		} finally {
			accessLogger.completeAccess();			
		}		
	}


	
	public void setSync(boolean state) 
	{
		try {
			accessLogger.beginAccess();
			store.setSync(state);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void setSyncBatchSize(int syncBatchSize) 
	{
		try {
			accessLogger.beginAccess();
			store.setSyncBatchSize(syncBatchSize);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void setSyncBatchTime(int syncTimeLimit) 
	{
		try {
			accessLogger.beginAccess();
			store.setSyncBatchTime(syncTimeLimit);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void removeAll() 
	{
		try {
			accessLogger.beginAccess();
			store.removeAll();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void checkForTTLRemoval() 
	{
		try {
			accessLogger.beginAccess();
			store.checkForTTLRemoval();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	
	public void setAutoPurge(boolean setting) 
	{
		try {
			accessLogger.beginAccess();
			store.setAutoPurge(setting);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	public fEventIterator getEventIterator()
	{
		try {
			accessLogger.beginAccess();
			// The iterator is also handed back unwrapped, so iterating it later happens outside
			// the bracket.
			return store.getEventIterator();
		} finally {
			accessLogger.completeAccess();			
		}		
	}
	
	public long usedSpace()
	{
		try {
			accessLogger.beginAccess();
			return store.usedSpace();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	/**
	 * An fException from the wrapped store reaches the caller after finally has run
	 * completeAccess.
	 */
	public long getEventTimeStored(long key) throws fException
	{
		try {
			accessLogger.beginAccess();
			return store.getEventTimeStored(key);
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	public float getCacheHitRatio()
	{
		try {
			accessLogger.beginAccess();
			return store.getCacheHitRatio();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	public long getUsedMemory()
	{
		try {
			accessLogger.beginAccess();
			return store.getUsedMemory();
		} finally {
			accessLogger.completeAccess();			
		}		
	}

	public void forceEventKeyPersist() throws IOException
	{
		try {
			accessLogger.beginAccess();
			store.forceEventKeyPersist();
		} finally {
			accessLogger.completeAccess();			
		}		
	}
	
	public void add(fEventIndexManager manager) 
	{
		// Unbracketed, which lets createIndex call it while its own bracket is still open.
		store.add(manager);
	}

	
	public void remove(fEventIndexManager manager) 
	{
		// Like add, forwarded without the bracket.
		store.remove(manager);
	}
}
