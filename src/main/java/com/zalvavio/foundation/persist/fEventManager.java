package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryUser;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStoreImpl;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * This class is used to manage a set of events in memory and persistent storage
 * @see fMappedManager
 */
public abstract class fEventManager extends fBaseObject implements fMemoryUser
{
	/** Whether to display debug messages from this class */
	public static final boolean sDebug = fEnvironment.isDebugEnabled("EventManager");
	/** The page size that is to be used by memory mapped managers */
	protected static int sMyPageSize = 5000;
	/** Whether the classes will map buffers to disk using mapping or direct file io*/
	protected static boolean sEnableBufferMapping = true;
	/** The length of the page size */
	public static int getPageSize()                     
	{   
	    // The page size is static, so one value applies to every manager in the process.
	    return sMyPageSize;          
	}  
	/** Set the page size */
	public static void setPageSize(int pageSize)        
	{   
	    fEventManager.sMyPageSize = pageSize;        
	}
	/** Whether the buffer mapping is enabled */
	public static boolean isEnableBufferMapping()       
	{    
	    return sEnableBufferMapping;        
	}
	/** Set the status of the buffer mapping */
	public static void setEnableBufferMapping(boolean enableBufferMapping)  
	{    
	    // When this is false, map() returns null instead of a buffer.
	    fEventManager.sEnableBufferMapping = enableBufferMapping;                
	}
	/** Typically used to force the queue to be closed  */
	protected boolean isActive = true;
	/** Automatically deletes events from the store where possible */
	protected boolean myEnableAutoPurge = true;
	/** The I/O has now been closed, used when we receive an I/O exception */
	protected boolean IOClosed = false;
	/** The TTL used by the store */
	protected long myTTL = -1;
	/** The capacity used by the store */
	protected long myCapacity = -1;
	/** The sync listener may be used elsewhere within the application */
	protected fManagerSyncListener mySyncListener = null;
	/** This sync listener is used to determine which events have been removed from the store */
	protected fPurgeListener myPurgeListener = null;
	/** This monitor listens out for new items being stored in the persistent store */
	protected fStoreMonitor myMonitor = null;
	/** This index manager is used for custom indexing mechanisms which exist outside the event manager */
	protected fIndexManagement myIndexManager = null;
	/** The store over this manager that holds the indexes created through createIndex */
	private fStoreImpl myIndexStore = null;
	/** Listeners told of every event added to and removed from the store */
	protected final CopyOnWriteArrayList<fStoreChangeListener> myStoreListeners = new CopyOnWriteArrayList<fStoreChangeListener>();
	/**
	 * These eight volatile longs take 64 bytes ahead of lastKey, and nothing in this class reads
	 * or writes them. The JVM is free to order fields, so their position in memory is not
	 * guaranteed.
	 */
	protected volatile long pad0, pad1, pad2, pad3, pad4, pad5, pad6, pad7;
	/** The last key that was used by this event manager */
	protected volatile long lastKey = -1;

	/**
	 * This method constructs the base event manager
	 * @param initialsize the initial size of the store
	 * @param myFactory the base event factory used to create instances of an event
	 */
	public fEventManager(int initialsize, fBaseEventFactory myFactory)
	{
		// With an initial size of zero or less, inmem stays null. getSize, getNoEvents, purgeAll
		// and getStoreCRC then act as if the store were empty.
		if (initialsize > 0)
		{
			inmem = new SortedVector(initialsize);
		}		this.myFactory = myFactory;
	}
	/**
	 * This method is used to close the store
	 */
	public void close()
	{
		// Closing only clears the flag. The filter scan in getEvents stops at its next check, and
		// no resources are released here.
		isActive = false;
	}
	/**
	 * This method is used to set the TTL for the store
	 * @param ttl the time-to-live for the event store
	 */
	public void setTTL(long ttl)
	{
		myTTL = ttl;
	}
	/**
	 * This method is used to set the capacity for the store
	 * @param capacity the maximum capacity of the store
	 */
	public void setCapacity(long capacity)
	{
		myCapacity = capacity;
	}
	/**
	 * @return the ttl for this event manager
	 */
	public long getTTL()
	{
		return myTTL;
	}
	/**
	 * @return the capacity of this event manager store
	 */
	public long getCapacity()
	{
		return myCapacity;
	}
	
	public boolean isActive()
	{
		return isActive;
	}
	
	
	/**
	 * Get's the size of the store
	 * @return the size of the store
	 */
	protected int getSize()
	{
		if (inmem != null)
			return inmem.size();
		return 0;
	}
	/**
	 * Does this store support caching ?
	 * @return true if supported and false otherwise
	 */
	public boolean supportCaching()
	{
		return true;
	}
	/**
	 * Used to validate that any buffer positions and dirty pages in the buffer are correct
	 */
	public void validate()
	{
	}
	/**
	 * This method is used to release memory from the store, typically from inmemory back to disk
	 * where possible.
	 * @param forceFlush force the store to flush all changes
	 */
	public synchronized int releaseMemory(boolean forceFlush)
	{
		if (inmem != null)
		{
			// The vector's spare capacity is trimmed before the subclass gives file space back.
			// Only the subclass result is returned.
			inmem.trimToSize();
		}
		return releaseStoreSpace(forceFlush);
	}
	/**
	 * Should this event manager automatically purge events where it can
	 * @param enable
	 */
	public void setAutoPurge(boolean enable)
	{
		myEnableAutoPurge = enable;
	}
	/**
	 * Is this event manager automatically purging events
	 * @return true if auto-purging events and false otherwise
	 */
	public boolean getAutoPurge()
	{
		return myEnableAutoPurge;
	}
	/**
	 *  Has the I/O been closed - typically used to handle device not ready exceptions
	 *  @return true if closed and false otherwise
	 */
	public synchronized boolean isIOClosed()
	{
		return IOClosed;
	}
	/**
	 * how much free space is available on the device the store was created on
	 * @return the percent free as a long value
	 */
	public abstract long getPercentFree();
	/**
	 * get the number of events in this store
	 * @return the total number of events
	 */
	public abstract int size();
	/**
	 * Check the store capacity
	 * @param cap the number of events that exist in the store
	 * @return the new store capacity after checking
	 */
	public abstract long checkCapacity(long cap);
	/**
	 * Check the cache size for this store
	 * @param maxNoEvents the maximum number of events this store can cache in memory, -1 for all
	 * @return the number of events cached in memory
	 */
	public abstract long maintainCache(long maxNoEvents);
	/**
	 * Check the store ttl
	 * @param ttl the ttl of the store
	 * @return the message count after checking the store ttl
	 */
	public abstract long checkTTL(long ttl);
	/**
	 * Get the name of the store
	 * @return the name of the store
	 */
	public abstract String getName();
	/**
	 * Get the cache-hit ratio for this store. The percentage of events that have been fetched from memory and compared to disk
	 * @return the percentage of events fetched from memory and compared to from disk
	 */
	public abstract float getCacheHitRatio();
	/**
	 * Does this store have backlog messages that require processing
	 * @return true if backlog messages exist and false otherwise
	 */
	public abstract boolean hasOldVersion();
	/**
	 * Release any file space back to the operating system for this store
	 * @param forceFlush should we fully flush the changes to disk
	 * @return the size of the space recovered
	 */
	protected abstract int releaseStoreSpace(boolean forceFlush);
	/**
	 * get the space in the store being used for storing data
	 * @return the used space as a long value
	 */
	public abstract long usedSpace();
	/**
	 * Perform a physical sync to the disk storage
	 * @throws IOException
	 */
	public abstract void performSync() throws IOException;	
	/**
	 * Add a purge listener to the store
	 * @param l the listener to add
	 */
	public void addPurgeListener(fPurgeListener l)
	{
		// Only one purge listener is held, so a second call replaces the first.
		myPurgeListener = l;
	}
	/**
	 * Define an index manager to be used in conjunction with this store
	 * @param l the index manager to set
	 * @throws Exception
	 */
	public void setIndexManager(fIndexManagement l) throws Exception
	{
		// The index manager can be set once. Passing null leaves the slot empty, so a later call
		// is allowed again.
		if (myIndexManager != null)
			throw new Exception("Index Manager already defined");
		
		myIndexManager = l;
	}
	/**
	 * Add a monitor for tracking the adding and removing of events from the store
	 * @param l the monitor to use
	 */
	public void addMonitor(fStoreMonitor l)
	{
		// Only one monitor is held, so a second call replaces the first.
		myMonitor = l;
	}
	/**
	 * Create an index (such as a durable subscriber's) over the events of this store
	 * @param aName the name, and file base name, of the index
	 * @param aFirstEID the key the index starts after
	 * @param aFilter the filter events must match to be indexed, null for all
	 * @param aStatus the status the index keeps up to date
	 * @param aPersistent whether the index is kept in a file
	 * @return the index
	 * @throws IOException if the index cannot be created
	 */
	public synchronized fEventIndexManager createIndex(String aName, long aFirstEID, fFilter aFilter, fStoreIndexStatus aStatus, boolean aPersistent) throws IOException
	{
		if (myIndexStore == null)
		{
			// The store only serves the indexes, so it needs no attributes.
			myIndexStore = new fStoreImpl(this, null);
		}
		return myIndexStore.createIndex(aName, aFirstEID, aFilter, aStatus, aPersistent);
	}
	/**
	 * Add a listener to be told of the events added to and removed from the store
	 * @param l the listener to add
	 */
	public void addStoreListener(fStoreChangeListener l)
	{
		myStoreListeners.addIfAbsent(l);
	}
	/**
	 * Remove a listener added by addStoreListener
	 * @param l the listener to remove
	 */
	public void delStoreListener(fStoreChangeListener l)
	{
		myStoreListeners.remove(l);
	}
	/**
	 * Add the keys of the stored events from a start key on that match a filter to a queue
	 * @param aQueue the queue to add the keys to
	 * @param aFilter the filter the events must match, null for all
	 * @param aStartEID the first key to consider
	 */
	public synchronized void copy(fLongOrderedQueue aQueue, fFilter aFilter, long aStartEID)
	{
		if (inmem != null)
		{
			for (int i = 0; i < inmem.size(); i++)
			{
				long tKey = ((fBaseStore) inmem.elementAt(i)).getKey();
				if (tKey >= aStartEID)
				{
					copyKey(aQueue, aFilter, tKey);
				}
			}
		}
		else
		{
			// Stores without an in-memory list are walked key by key over their stored range.
			long tLast = getLastStoredKey();
			for (long tKey = Math.max(aStartEID, getFirstStoredKey()); tKey <= tLast; tKey++)
			{
				if (tKey >= 0 && containsEvent(tKey))
				{
					copyKey(aQueue, aFilter, tKey);
				}
			}
		}
	}
	private void copyKey(fLongOrderedQueue aQueue, fFilter aFilter, long aKey)
	{
		if (aFilter != null)
		{
			fBaseEvent tEvent = getEvent(aKey);
			if (tEvent == null || !aFilter.isMatch(tEvent))
			{
				return;
			}
		}
		aQueue.offer(aKey);
	}
	/**
	 * Retrieve the sync listener for this store
	 * @return the sync listener
	 */
	public fManagerSyncListener getSyncListener()
	{
		return mySyncListener;
	}
	/**
	 * Set the sync listener for this store
	 * @param l the listener to set
	 */
	public void setSyncListener(fManagerSyncListener l)
	{
		mySyncListener = l;
	}
	/**
	 * Get the manager that controls how this store syncs its writes to disk
	 * @return the sync manager, or null for stores that do not sync to a file
	 */
	public fFileSyncManager getSyncManager()
	{
		return null;
	}
	
	///// METHODS BELOW THIS POINT CAN OPERATE ON ALL STORE TYPES ///
	
	/**
	 * Update the event in the store
	 * @param anEvent the event to update
	 */
	public synchronized void updateEvent(fBaseEvent anEvent) throws fException
	{
	    if (!containsEvent(anEvent.getKey()))
	        throw new fException("Event not found in store");
	
	    // The old entry is removed before the new one is put because both share a key. Both steps
	    // run under this lock, so other synchronized callers never see the gap.
	    purgeEvents(anEvent.getKey());
		putEvent(anEvent);
	}
	
	/**
	 * Atomically swap an old event out for a new one
	 * @param newEvent the event to put
	 * @param oldEventKey the key of the old event to purge
	 */
	public synchronized void atomicSwapEvent(fBaseEvent newEvent, long oldEventKey)
	{
	    // The purge count is not checked, so the new event is put even when the old key was
	    // absent. The swap is atomic only with respect to other synchronized methods on this
	    // manager.
	    purgeEvents(oldEventKey, oldEventKey);
	    putEvent(newEvent);
	}


	/**
	 * Get the total number of events within the store, including both inmemory and on disk
	 * @return the number of events as a long value
	 */
	public synchronized long getNoEvents()
	{
		if (inmem != null)
		{
	     	// Capacity is enforced here only when it is positive, so -1 or 0 means no limit. The
	     	// size returned is the size after trimming.
	     	if (inmem.size() > getCapacity() && getCapacity() > 0)
	     		checkCapacity(getCapacity());
	     	return inmem.size();
		}
		return 0;
	}
	/**
	 * This method is used to purge all the events within the store
	 */
	public synchronized void purgeAll()
	{
		if (inmem == null || inmem.size() == 0)
			return;
		
		// Entries beyond a positive capacity are trimmed first, as getNoEvents does, because the
		// range purges clamp their start to getFirstStoredKey. The range then runs from the key
		// at index 0 to the last stored key.
		if (getCapacity() > 0 && inmem.size() > getCapacity())
			checkCapacity(getCapacity());
		long firstKey = ((fBaseStore) inmem.elementAt(0)).getKey();
		long lastKey = getLastStoredKey();
		purgeEvents(firstKey, lastKey);
	}

	/**
	 * Put an event to this store
	 * @param anEvent the event to put into the store
	 * @return whether the event was put
	 */
	public abstract boolean putEvent(fBaseEvent anEvent);
	/**
	 * Purge a single event from the store
	 * @param fromEID the key of the event concerned
	 * @return the number of purged events
	 */
	public abstract int purgeEvents(long fromEID);
	/**
	 * Purge a range of events, fromStartEID to fromEndEID, inclusive
	 * @param fromStartEID the start of the range, inclusive
	 * @param fromEndEID the end of the range, inclusive
	 * @return the number of purged events
	 */
	public abstract int purgeEvents(long fromStartEID, long fromEndEID);
	/**
	 * Purge all events from the store that match the filter and are in the range fromStartEID to fromEndEID, inclusive
	 * @param fromStartEID the start of the range, inclusive
	 * @param fromEndEID the end of the range, inclusive
	 * @param tagFilter the filter that should match the events, null for all
	 * @return the number of events purged that matched the filter
	 */
	public abstract int purgeEvents(long fromStartEID, long fromEndEID, fFilter tagFilter);
	/**
	 * get an event from the store
	 * @param eid the key of the event in the store
	 * @return the event held in the store
	 */
	public abstract fBaseEvent getEvent(long eid);
	/**
	 * get a number of events from the store
	 * @param fromIndex the key to start the search from
	 * @param eventsToFill the array to put the events into
	 * @return the number of events that were fetched
	 */
	public abstract int getEvents(long fromIndex, Object[] eventsToFill);
	/**
	 * get events from the store, fetching them from disk if necessary
	 * @param nextkey the key to search for
	 * @param eventsToFill the array to fill
	 * @param canGoToDisk should we fetch into memory when nescessary
	 * @return the number of events fetched
	 */
	public abstract int getEvents(long nextkey, Object[] eventsToFill, boolean canGoToDisk);
	/**
	 * Get when the event was stored
	 * @param eid the key of the event
	 * @return when the event was stored in the store
	 * @throws fException
	 */
	public abstract long getEventTimeStored(long eid) throws fException;
	/**
	 * Does the store hold the event with the selected Id?
	 * @param eid the key of the event to find
	 * @return true if the event exists in the store and false otherwise
	 */
	public abstract boolean containsEvent(long eid);
	/**
	 * Update the event stored EID to the lastKey
	 * @throws IOException
	 */
	public abstract void updateEventId() throws IOException;  //Sets the eventstored eid to myLastKey
	/**
	 * Get events by a filter
	 * @param tagFilter the filter that should match the events
	 */
	public synchronized fBaseEvent[] getEvents(fFilter tagFilter)
	{
		// tagFilter must be non-null because isMatch is called on it. The method returns null,
		// never an empty array, when the range is empty or nothing matches.
		long firstKey = getFirstStoredKey();
		long lastKey = getLastStoredKey();
		if (inmem == null || lastKey < firstKey)
			return null;

		fBaseEvent anEvent = null;
		fBaseStore nextItem = null;
		// Missing keys are stepped over one at a time, or jumped to the next nearest stored key,
		// until a stored item is found or lastKey is passed.
		while (nextItem == null && firstKey <= lastKey && isActive)
		{
			nextItem = (fBaseStore) inmem.find(firstKey);
			if (nextItem == null)
			{
				try
				{
					int idx = inmem.findNextNearest(firstKey);
					if (idx > 0 && idx < inmem.size())
						nextItem = (fBaseStore) inmem.elementAt(idx);
				}
				catch (Exception e)
				{
					fLogger.println(e);
				}

				if (nextItem != null)
					firstKey = nextItem.getKey();
				else
					firstKey++;
			}
		}
		if (nextItem != null)
		{
			ArrayList matchedEvents = new ArrayList();
			int idx = inmem.findIdx(nextItem.getKey());
			// From the first found item, entries are walked by index in key order. getEvent may
			// fetch from disk, and a null result counts as no match.
			while (firstKey <= lastKey && inmem.size() >= idx && isActive)
			{
				anEvent = getEvent(nextItem.getKey());
				boolean matched = false;
				if (anEvent != null)
				{
					matched = tagFilter.isMatch(anEvent);
				}

				if (matched)
					matchedEvents.add(anEvent);

				idx++;

				if (idx < inmem.size())
				{
					nextItem = (fBaseStore) inmem.elementAt(idx);
					if (nextItem != null)
						firstKey = nextItem.getKey();
				}
				else
				{
					// Pushing firstKey past lastKey ends the loop once the index reaches the end
					// of the vector.
					firstKey = lastKey + 1;
				}
			}

			if (matchedEvents.size() > 0)
			{
				fBaseEvent rc[] = new fBaseEvent[matchedEvents.size()];
				matchedEvents.toArray(rc);
				return rc;
			}
		}
		return null;
	}
	/**
	 * Get the next key used by the store
	 * @return the next key
	 */
	public synchronized long getNextKey()
	{
		// The method is synchronized because ++ on a volatile is not atomic. The new value is not
		// persisted here; setLastEID does that.
		lastKey++;
		return lastKey;
	}
	/**
	 *  Get the last key used by the store
	 * @return the last key used
	 */
	public long getLastKey()
	{
		return lastKey;
	}
	/**
	 * Set the last event id for the store, this will update the persisted key for the next key
	 * @param newLastKey the new last key for the store
	 * @throws IOException
	 */
	public synchronized void setLastEID(long newLastKey) throws IOException
	{
		// updateEventId is only called when the value changes, which avoids a write for a repeated
		// key.
		if (lastKey != newLastKey)
		{
			lastKey = newLastKey;
			updateEventId();
		}
	}
	/**
	 * Get the first stored key in the store
	 * @return the first key in the store
	 */
	public synchronized long getFirstStoredKey()
	{
		try
		{
			if (inmem != null && inmem.size() > 0)
			{
				int idx = 0;
				// A negative capacity is rewritten to 0 in the field, so after this call
				// getCapacity returns 0, not -1.
				if (myCapacity < 0)
					myCapacity = 0;
				// For example, with 10 entries and a capacity of 3, idx = 10 - 3 = 7, so keys
				// are counted from index 7. That covers indexes 7 to 9, three entries.
				if (myCapacity != 0 && myCapacity < inmem.size())
					idx = inmem.size()-(int)myCapacity;
				
				fBaseStore fbe = (fBaseStore) inmem.elementAt(idx);
				if (fbe != null)
					return fbe.getKey();
			}
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
		// When the vector is null or empty, or an error is logged, the last issued key stands in
		// for the first stored key.
		return lastKey;
	}	
	
	/**
	 * Get the last stored key in the event manager
	 * @return the last stored key
	 */
	public synchronized long getLastStoredKey()
	{		try		{			if (inmem != null && inmem.size() > 0)			{					fBaseStore fbe = (fBaseStore) inmem.elementAt(inmem.size()-1);				if (fbe != null)					return fbe.getKey();			}		}		catch (Exception e)		{			fLogger.log.report(fLogger.sFailure, e);		}		return lastKey;
	}
	/**
	 * Get the previous key used by the store using the selected key
	 * @param key the key to derive the previous key for
	 * @return the previous key to that specified or -1 if below
	 */
	public abstract long getPreviousKey(long key);
	/**
	 * Perform maintenace on the store
	 */
	public abstract void performMaintenance();
	/**
	 * Perform maintenance on the store
	 * @param l the listener to update with status of process
	 */
	public abstract void performMaintenance(fMaintenanceListener l);
	/**
	 * Perform maintenance on the store
	 * @param basePath the path to write the material to
	 */
	public abstract void performMaintenance(String basePath);
	/**
	 * Perform maintenance on the store, updating
	 * the provided modifier with the latest changes
	 * @param modifier the event modifier which can
	 * 					updated with events
	 */
	public abstract void performMaintenance(final fEventModifier modifier);
	/**
	 * Perform maintenance on the store
	 * @param basePath the path to write the material to
	 * @param l the listener to be updated with the status of the process
	 * @param modifier the event modifier which can
	 * 					updated with events
	 */
	public abstract void performMaintenance(String basePath, fMaintenanceListener l, final fEventModifier modifier);
	/**
	 * add an event to a specified index
	 * @param anEvent the event to be added to the index
	 */
	protected void add(fBaseEvent anEvent)
	{
		// The index manager is told first, then the monitor, then the store listeners.
		if (myIndexManager != null)
			myIndexManager.add(this, anEvent);
		if (myMonitor != null)
			myMonitor.eventAdded();
		for (fStoreChangeListener tListener : myStoreListeners)
			tListener.add(anEvent);
	}
	/**
	 * Delete an event from the index
	 * @param anEvent
	 */
	protected void del(fBaseEvent anEvent)
	{
		del(anEvent, true);
	}
	/**
	 * Delete an event from an index
	 * @param anEvent the event to remove
	 * @param flush purge listener
	 */
	protected void del(fBaseEvent anEvent, boolean flush)
	{
		// The order is index manager, then purge listener, then monitor, then store listeners. flush is passed through
		// to the purge listener unchanged.
		if (myIndexManager != null)
			myIndexManager.del(this, anEvent);
		if (myPurgeListener != null)
			myPurgeListener.purgedEvent(anEvent, flush);
		if (myMonitor != null)
			myMonitor.eventRemoved();
		for (fStoreChangeListener tListener : myStoreListeners)
			tListener.del(anEvent);
	}
	/**
	 * Destroy the managers files
	 * @param force a force removal of the files
	 */
	public void destroy(boolean force)
	{
		// Only the index manager is destroyed here, and force is not used at this level.
		if (myIndexManager != null)
			myIndexManager.destroy();
	}
	/**
	 * Unmap a random access file from the fileserver
	 * @param randFile the random assess file to unmap
	 * @param mapFile the mapped byte buffer
	 */
	protected static void unmap(final RandomAccessFile randFile, final MappedByteBuffer mapFile)
	{
		  if (randFile == null || mapFile == null)
		  {
		      return;
		  }
		try
		{
			  // The unmap method is looked up on the runtime class of the file channel and invoked
			  // with a null receiver, so it must be static. If it is absent or inaccessible, the
			  // exception is logged at level 3 and the buffer stays mapped until it is garbage
			  // collected.
			  Method unmapper= randFile.getChannel().getClass().getDeclaredMethod("unmap", new Class[] {MappedByteBuffer.class});				 unmapper.setAccessible(true);
			  unmapper.invoke(null, new Object[] {mapFile});
		}
		catch (Exception e)
		{
			if (fLogger.canLog(fLogger.sFailure))
				fLogger.println(fLogger.sFailure, e);
		}		
	}
	/**
	 * Map a random access file, create a buffer of 8 bytes
	 * @param randFile the file to map
	 * @return a mapped byte buffer
	 */
	protected static MappedByteBuffer map(RandomAccessFile randFile)
	{
		// Eight bytes is the length writeNativeLong produces.
		return map(randFile, 8);
	}
	/**
	 * Map a random access file, create a buffer of the specified size
	 * @param randFile the random access file to use
	 * @param length the length of the buffer to create
	 * @return a mapped byte buffer to use
	 */
	protected static MappedByteBuffer map(RandomAccessFile randFile, int length)
	{
	    if (randFile == null)
	    {
	        return null;
	    }
	    MappedByteBuffer buff = null;
	    try
	    {
	        // With mapping disabled, or after a failure, this returns null, and callers must
	        // handle that. In READ_WRITE mode, FileChannel.map grows the file when it is shorter
	        // than length.
	        if (sEnableBufferMapping)
	        {
	            try
	            {
	                buff = randFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, length);
	            }
	            catch (IOException e)
	            {
	                fLogger.println(fLogger.sFatal, e);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        if (fLogger.canLog(fLogger.sFailure))
	            fLogger.println(fLogger.sFailure, e);
	    }
	    return buff;
	}

	/**
	 * Does this IO exception result in the device not being ready
	 * @param io the exception to check
	 * @throws IOException
	 */
	public static void checkIOException(IOException io)
	{
		String message = io.getMessage();
		if ("The device is not ready".equals(message))
		{
			System.out.println("Fatal I/O Error> Unable to continue, exiting, please consult with Software AG support");
			// The whole JVM exits with status 1, but only when the message equals this text
			// exactly. A null or different message returns normally.
			System.exit(1);			
		}
	}
	/**
	 * Normalise the separators in a file name, collapsing repeated separators
	 * @param fileName the file name to use
	 * @return the correct file name
	 */
	protected static String parseFileName(String fileName)
	{
		// For example, "data\\\\store//x" becomes "data~~store~~x", collapses to "data~store~x",
		// and ends as "data/store/x" with the platform separator. A '~' already in the name also
		// becomes a separator, and a null name throws.
		String newFileName = fileName.replace('/', '~').replace('\\', '~');
		int idx = newFileName.indexOf("~~");
		if (idx != -1)
		{
			do
			{
					newFileName = newFileName.substring(0, idx) + newFileName.substring(idx+1);
					idx = newFileName.indexOf("~~");
			} while (idx != -1);
		}
								
		newFileName = newFileName.replace('~', '/');
		newFileName = newFileName.replace('/', File.separatorChar);

		return newFileName;
	}
	/**
	 * Create the target directory for a base name
	 * @param innerRandom the base file name to create directories from
	 * @throws IOException
	 */
	protected static void makeDirectories(File innerRandom) throws IOException
	{
		String baseName = innerRandom.getAbsolutePath();
		// Only the parent of the absolute path is created. The result of mkdirs is not checked, so
		// an existing or uncreatable directory returns silently.
		int versionStart = baseName.lastIndexOf(File.separatorChar);
		if (versionStart == -1)
			return;
		String serviceBase = baseName.substring(0, versionStart);
		File aDir = new File(serviceBase);
		aDir.mkdirs();
	}
	/**
	 * Get the CRC for an event store
	 * @return the CRC as a long value
	 */
	public synchronized long getStoreCRC()
	{
	    // The CRC covers keys only, never event contents. A null vector gives the value of an
	    // empty CRC32.
	    CRC32 myCRC = new CRC32();
	    if (inmem != null)
		{
		    // CRC32.update(int) uses only the low 8 bits, so the size counts only modulo 256. For
		    // example, 300 and 44 feed the same byte.
		    myCRC.update(inmem.size());
		    byte [] data = writeNativeLong(getLastStoredKey());
		    myCRC.update(data);
		    // Keys are fed in vector order as 8 big-endian bytes each, after the last stored key.
		    for (int i = 0; i < inmem.size(); i++)
		    {		        fBaseStore store = (fBaseStore)inmem.elementAt(i);		        data = writeNativeLong(store.getKey());		        myCRC.update(data);		    }
		}
		return myCRC.getValue();
	}
	/**
	 * The base store holds a store item in the eventManager
	 * this can be implemented by different store classes
	 * depending on the manager type
	 */
	public static abstract class fBaseStore implements SortedObject
	{
		/** The time the event was stored */
		protected long TIME;
		/** The actual event */
		protected fBaseEvent anEvent;

		/**
		 * Get the key for this store item
		 * @return the key
		 */
		public abstract long getKey();
		/**
		 * This overloads equals with a long parameter and does not override Object.equals.
		 */
		public boolean equals(long key)
		{
			return getKey() == key;
		}
		/**
		 * Is this store item key less than the key provided
		 * @param key the key to test
		 * @return true if key of store item is less than provided one
		 * 
		 */
		public boolean lessThan(long key)
		{
			return getKey() < key;
		}
		/**
		 * Is the object equal to the store
		 * @param object the object to test
		 * @return true if equal and false otherwise
		 */
		public boolean equals(Object object)
		{
			return compare(object) == 0;
		}
		/**
		 * Is the object less than this one
		 * @param object the object to test
		 * @return true if object less than this        
		 */
		public boolean lessThan(Object object)
		{
			// This is true when this item's key is below the other's. It is also true for any
			// object that is not an fBaseStore or a Long, because compare returns -1 for those.
			return compare(object) < 0;
		}
		/**
		 * Compare the two objects
		 * @param object the object to test
		 * @return the difference between this key and the object's key, or -1 if the object is not comparable
		 */
		private long compare(Object object)
		{
			if (object instanceof fBaseStore)
				return getKey() - ((fBaseStore) object).getKey();
			if (object instanceof Long)
				return getKey() - ((Long) object).longValue();
			// For foreign types, equals is always false and lessThan is always true.
			return -1;
		}
		public int hashCode()
		{        
		    // The key is truncated to its low 32 bits. Equal keys still give equal hashes, which
		    // keeps this consistent with equals for stores.
		    return (int) getKey();
		}
	}
	/**
	 * This store is used to represent a persistent store
	 */
	public static class fPersistentStore extends fBaseStore
	{
		/** The current position in the file system */
		protected long POS;
		/** The size of the event */
		protected int SIZE;
		/** The key of the entry */
		protected long KEY;
		/** The time the entry was cached in memory */
		protected long cacheTime;
		/**
		 * The base persistent store holds a store item in the eventManager
		 * this can be implemented by different store classes
		 * depending on the manager type
		 */
		public fPersistentStore()
		{
		}
        public long getKey()
        {
            return KEY;
        }
	}
	/**
	 * Used for persisting events to disk
	 */
	public static class fMixedStore extends fPersistentStore
	{
		/**
		 * Time the event was stored in memory
		 */
		protected long TTL;
	}
	/**
	 * The reliable store just holds the entire event
	 */
	public static class fReliableStore extends fBaseStore
	{
		/** The size of this event */
		protected int mySize;
		/**
		 * The reliable store just holds the item
		 * in memory
		 */
		public fReliableStore(fBaseEvent anEvent)
		{
			super();
			// The store time and size are captured once, at construction. A null event throws
			// here.
			TIME = fTimer.getTicks();
			this.anEvent = anEvent;
			mySize = anEvent.getSize();
		}
		/**
		 * Get the event associated with this store
		 * @return the event for this store
		 */
		public fBaseEvent getEvent()
		{
			return anEvent;
		}
        public long getKey()
        {
            return anEvent.getKey();
        }		
	}
	/** The base event factory for this manager which it uses to create new instances of events */
	protected final fBaseEventFactory myFactory;
	/** The in-memory representation of the event store */
	protected SortedVector inmem;
	/**
	 * Support method for converting a long value to 8 bytes
	 * @param i the value to convert
	 * @return an 8 byte representation of this value
	 */
	protected static byte[] writeNativeLong(long i)
	{
		byte[] writeBuffer = new byte[8];
		// Big-endian order. For example, 258 gives 00 00 00 00 00 00 01 02.
		writeBuffer[0] = (byte) ((i >>> 56) & 0xFF);
		writeBuffer[1] = (byte) ((i >>> 48) & 0xFF);
		writeBuffer[2] = (byte) ((i >>> 40) & 0xFF);
		writeBuffer[3] = (byte) ((i >>> 32) & 0xFF);
		writeBuffer[4] = (byte) ((i >>> 24) & 0xFF);
		writeBuffer[5] = (byte) ((i >>> 16) & 0xFF);
		writeBuffer[6] = (byte) ((i >>> 8) & 0xFF);
		writeBuffer[7] = (byte) ((i >>> 0) & 0xFF);
		return writeBuffer;
	}
	/**
	 * Convert an int value to 4 byte
	 * @param i the integer value to convert
	 * @return a 4 byte representation of the int
	 */
	protected static byte[] writeNativeInt(int i)
	{
		byte[] writeBuffer = new byte[4];
		// Big-endian order. For example, 258 gives 00 00 01 02.
		writeBuffer[0] = (byte) ((i >>> 24) & 0xFF);
		writeBuffer[1] = (byte) ((i >>> 16) & 0xFF);
		writeBuffer[2] = (byte) ((i >>> 8) & 0xFF);
		writeBuffer[3] = (byte) ((i >>> 0) & 0xFF);
		return writeBuffer;
	}
	/**
	 * Read the 8 bytes and interpret as a long
	 * @param bytes the bytes representing the long value
	 * @return the long value
	 */
	protected static long readNativeLong(byte[] bytes)
	{
		long value = 0;
		// The & 0xFFL keeps negative bytes from sign-extending. Only the first 8 bytes are read,
		// and a shorter array throws.
		value |= ((bytes[0] & 0xFFL) << 56);
		value |= ((bytes[1] & 0xFFL) << 48);
		value |= ((bytes[2] & 0xFFL) << 40);
		value |= ((bytes[3] & 0xFFL) << 32);
		value |= ((bytes[4] & 0xFFL) << 24);
		value |= ((bytes[5] & 0xFFL) << 16);
		value |= ((bytes[6] & 0xFFL) << 8);
		value |= ((bytes[7] & 0xFFL));
		return value;
	}
}
