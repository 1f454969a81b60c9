/*
 * Keeps each event of a channel as serialized bytes in memory outside the Java heap, with the
 * inherited inmem collection tracking the stores by key, while a ".mem" file keeps the highest key
 * so numbering can resume after a restart. putEvent writes the event through the shared output
 * stream, copies the bytes to allocator memory with Unsafe and records them in an fOffHeapStore.
 * Reads copy the bytes back into a reused array and rebuild the event through the factory.
 * Capacity and TTL trimming, purges and close free each store's memory, first passing the rebuilt
 * event to del when a purge listener or an interested index manager exists.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.system.memory.fOffHeapAllocator;
import com.zalvavio.foundation.utils.fUtilities;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

import sun.misc.Unsafe;

public class fOffHeapManager extends fEventManager
{
	/**
	 * Obtained once for the class; when fUtilities cannot supply it, every constructor throws
	 * IOException.
	 */
	private static final Unsafe unsafe;	
	/**
	 * Byte offset of element 0 inside a byte[] object, which Unsafe.copyMemory needs to address
	 * array contents when copying between the heap and off-heap memory.
	 */
	private static final long BYTE_ARRAY_OFFSET;
	static
	{
		unsafe = fUtilities.getUnsafe();
		BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(byte[].class);
	}
	private final String myName;
	/**
	 * Input side of the shared scratch streams: getData resets bais onto the working array and
	 * myEIS reads the event from it.
	 */
	private final fByteArrayInputStream bais;
	private final fEventInputStream myEIS;
	/**
	 * Output side: each new store resets baos, writes its event through myEOS and takes the bytes
	 * without copying.
	 */
	private final fByteArrayOutputStream baos;
	private final fEventOutputStream myEOS;
	private volatile long pad0,pad1,pad2,pad3,pad4,pad5,pad6;
	/**
	 * Running total of serialized bytes held off-heap: each store adds its length when allocated
	 * and subtracts it in close, and getUsage and usedSpace report this value.
	 */
	private volatile long myOffHeapSize;
	/**
	 * Read buffer shared by every store's getData; it only grows, to the longest event read so
	 * far.
	 */
	private byte[] working;
	protected RandomAccessFile myFileIn;
	/**
	 * Mapping of the key file, used by updateMappedId to overwrite the stored key in place;
	 * created once in the constructor and unmapped in close.
	 */
	private final MappedByteBuffer myMappedBuffer;
	private String myFileName;
	/**
	 * When true, each store keeps its event object after writing or reading, so getData skips
	 * deserializing until clearCache or close drops it.
	 */
	private final boolean allowCaching;

	public fOffHeapManager(String baseName, fBaseEventFactory fact, fIndexManagement manager, long ttl,long capacity) throws IOException
	{
		// Starts keys at -1 and keeps event objects cached.
		this(baseName, fact, manager, ttl, capacity, -1, true);
	}

	/**
	 * Constructor used by the store factory, taking the store settings from the attributes
	 */
	public fOffHeapManager(fStoreAttributes aAttributes) throws IOException
	{
		this(aAttributes.getFileName(), aAttributes.getEventFactory(), aAttributes.getIndexManagement(), aAttributes.getTtl(),
				aAttributes.getCapacity(), aAttributes.getInitialID(), aAttributes.isAllowCaching());
	}

	public fOffHeapManager(String baseName, fBaseEventFactory fact, fIndexManagement manager, long ttl,long capacity, boolean cacheEvents) throws IOException
	{
		this(baseName, fact, manager, ttl, capacity, -1, cacheEvents);
	}

	public fOffHeapManager(String baseName, fBaseEventFactory fact, fIndexManagement manager, long ttl, long capacity, long startingKey, boolean cacheEvents) throws IOException
	{
		super(fBufferedEventManager.getBufferSize(), fact);
		if (unsafe == null) throw new IOException("OffHeap> Unsafe is not accessible, unable to support OffHeap storage");
		myName = baseName;
		myIndexManager = manager;
		myTTL = ttl;
		// A negative capacity becomes 0, which releaseStoreSpace and getFirstStoredKey treat as no
		// limit.
		if (capacity < 0){myCapacity = 0;}
		else{myCapacity = capacity;}
		baos = new fByteArrayOutputStream(1024);
		myEOS = new fEventOutputStream(baos,false);
		bais = new fByteArrayInputStream(new byte[1]);
		myEIS = new fEventInputStream(bais,-1,false);
		doInitialise(baseName, startingKey);
		// doInitialise only logs I/O errors, so a null file handle is the sign that opening
		// failed; the memory-user registration it made is undone before throwing.
		if (myFileIn == null)
		{
			fMemoryManager.getInstance().delMemoryUser(this);
			throw new IOException("OffHeap> Unable to open key file "+myFileName);
		}
		myMappedBuffer = map(myFileIn);
		allowCaching = cacheEvents;
	}

	/**
	 * Opens "<baseName>.mem" after parseFileName and sets lastKey: an existing file is read as
	 * consecutive 8-byte native longs and lastKey becomes the largest of them and startingKey,
	 * while a missing file is created with its directories and holds startingKey alone.
	 */
	private void doInitialise(String baseName, long startingKey)
	{
		fMemoryManager.getInstance().addMemoryUser(this);
		myFileName = parseFileName(baseName+".mem");
		lastKey = startingKey;
		File f = new File(myFileName);
		if(fFile.exists(f) == true)
		{
			try
			{
				myFileIn = fFile.openRandomAccessFile(f, "rw");
				long length = myFileIn.length();
				byte[] kbuf = new byte[8];
				long offset = 0;
				int lastRead = 0;
				// Restore the highest key recorded in the file
				while(offset < length)
				{
					// A short final read is added to the offset but ignored, so only whole 8-byte
					// values can raise lastKey; e.g. stored keys 5, 9, 7 with startingKey -1 give
					// lastKey 9.
					lastRead = myFileIn.read(kbuf);
					if(lastRead == 8)
					{
						long keyIn = readNativeLong(kbuf);
						if(keyIn > lastKey)
						{
							lastKey = keyIn;
						}
					}
					offset += lastRead;
				}				
				// Rewinds so a later write through the file handle in updateMappedId lands on the
				// key position.
				myFileIn.seek(0);
				fLogger.log.report(fLogger.sInformative, "OffHeap> Channel :"+baseName+" Reloaded to Key:"+lastKey);
			}
			catch(Exception e)
			{
				fLogger.log.report(fLogger.sFailure, e);
			}
		}
		else
		{
			try
			{
				makeDirectories(f);
				myFileIn = fFile.openRandomAccessFile(f, "rw");
				myFileIn.write(writeNativeLong(startingKey));
			}
			catch(Exception e)
			{
				fLogger.log.report(fLogger.sFailure, e);
			}
		}
	}
	
	/**
	 * close runs first, so memory and the file handle are released before the file is deleted and
	 * the base class is torn down.
	 */
	public void destroy(boolean delete)
	{
		close();
		if (delete) fFile.delete(new File(myFileName));
		super.destroy(delete);
	}

	/**
	 * The inherited close runs first; after unmapping and forcing the file to disk, every
	 * remaining store is removed and closed, which frees its off-heap memory.
	 */
	public synchronized void close()
	{
		super.close();
		if(myMappedBuffer != null){unmap(myFileIn,myMappedBuffer);}
		fMemoryManager.getInstance().delMemoryUser(this);
		try
		{
			myFileIn.getChannel().force(true);
			myFileIn.close();
		}
		catch(IOException e)
		{
			checkIOException(e);
			fLogger.println(e);
		}
		while(inmem.size() != 0)
		{
			fOffHeapStore store = (fOffHeapStore)inmem.remove(0);
			store.close();
		}
	}

	public synchronized void updateEventId() throws IOException
	{
		updateMappedId(lastKey);
	}
	
	/**
	 * Writes the key as 8 native-order bytes at position 0: through the mapping while the manager
	 * is active, otherwise through the file handle.
	 */
	private void updateMappedId(long key) throws IOException
	{
		if(myMappedBuffer != null && isActive == true)
		{
			myMappedBuffer.position(0);
			myMappedBuffer.put(writeNativeLong(key));
		}
		else
		{
			myFileIn.seek(0);
			myFileIn.write(writeNativeLong(key));
		}	
	}

	public long getUsage()
	{
		return myOffHeapSize;
	}

	/**
	 * Applies the capacity limit, then the TTL limit (the TTL is passed as checkTTL's argument),
	 * then drops every cached event object so only the off-heap bytes remain; it always returns 0.
	 */
	public synchronized int releaseStoreSpace(boolean usedFull)
	{
		long cap = getCapacity();
		if(cap > 0){checkCapacity(cap);}
		if(getTTL() > 0){checkTTL(getTTL());}
		for(int i=0;i<inmem.size();i++) 
		{
			((fOffHeapStore)inmem.elementAt(i)).clearCache();
		}
		return 0;
	}

	public void performSync() throws IOException
	{}

	public boolean hasOldVersion()
	{
		return false;
	}

	/**
	 * The store is built before anything is recorded, so a serialization or allocation failure
	 * leaves inmem unchanged and returns false; on success the key file is moved to this event's
	 * key.
	 */
	public synchronized boolean putEvent(fBaseEvent evt)
	{
		try
		{
			fOffHeapStore store = new fOffHeapStore(evt);
			inmem.add(store);
			super.add(evt);
			updateMappedId(evt.getKey());
		}
		catch (Exception e)
		{
			fLogger.println("OffHeap> "+e);
			return false;
		}
		return true;
	}

	/**
	 * Drops the cached event object of each store whose recorded time plus age is before now; the
	 * off-heap bytes remain and -1 is always returned.
	 */
	public synchronized long maintainCache(long age)
	{
		long now = fTimer.currentTimeMillis();
		for(int i=0;i<inmem.size();i++)
		{
			fOffHeapStore store = (fOffHeapStore)inmem.elementAt(i);
			if((store.getTime() + age) < now)
			{
				store.clearCache();
			}
		}
		return -1;
	}

	public float getCacheHitRatio()
	{
		return 1.0f;
	}

	/**
	 * The argument acts as a time-to-live added to each store's TIME and compared with the current
	 * tick. The first loop skips entries not yet expired, the second counts the expired ones that
	 * follow, and their key range is purged with autoRemove false. Example: TTL 100, tick 1000,
	 * times 850, 880, 950: the first loop stops at index 0, the second counts indexes 0 and 1, so
	 * keys of entries 0 and 1 are purged and 2 is returned.
	 */
	public synchronized long checkTTL(long now)
	{
		long total = 0;
		if(inmem.size() > 0 && myEnableAutoPurge == true)
		{
			int lastStore = 0;
			int firstStore = 0;
			int firstElement = 0;
			long ts = fTimer.getTicks();
			while(firstElement<inmem.size())
			{
				fOffHeapStore store = (fOffHeapStore)inmem.elementAt(firstElement);
				if((firstElement >= inmem.size()) || ((store.TIME + now) <= ts))
				{
					break;
				}
				lastStore = firstElement;
				firstStore = firstElement + 1;
				firstElement++;
			}
			if(firstElement >= inmem.size()){return 0;}
			int lastElement = firstElement;
			
			while(lastElement<inmem.size())
			{
				fOffHeapStore store = (fOffHeapStore)inmem.elementAt(lastElement);
				if((lastElement >= inmem.size()) || ((store.TIME + now) >= ts))
				{
					break;
				}
				lastStore = lastElement;
				lastElement++;
				total++;
			}
			firstElement = firstStore;
			fOffHeapStore first = (fOffHeapStore)inmem.elementAt(firstElement);
			fOffHeapStore last = (fOffHeapStore)inmem.elementAt(lastStore);
			purgeEvents(first.getKey(), last.getKey(), false);
		}
		return total;
	}

	/**
	 * gotS is the maximum entry count; when exceeded, extractBlock is called with 0 and size -
	 * gotS - 1, e.g. (0, 1) for 12 entries and limit 10. Each extracted store is rebuilt and
	 * passed to del with autoRemove false only when a listener or interested index manager exists,
	 * then freed; the new first stored key is returned.
	 */
	public synchronized long checkCapacity(long gotS)
	{
		long capacity = gotS;
		
		if(inmem.size() > capacity)
		{
			Object[] stores = inmem.extractBlock(0,(int)(inmem.size() - capacity - 1));
			if(stores != null)
			{
				for(int i=0;i<stores.length;i++)
				{
					fOffHeapStore store = (fOffHeapStore)stores[i];
					if(store != null)
					{
						if(myPurgeListener != null || (myIndexManager != null && myIndexManager.hasInterest()))
						{
							super.del(reload(store),false);
						}
						store.close();
					}
					stores[i]=null;
				}
			}
		}
		return getFirstStoredKey();
	}

	/**
	 * With a capacity set and exceeded, the first key is read at index size - myCapacity - 1, the
	 * same index checkCapacity passes as its block end; when empty or on error, lastKey is
	 * returned.
	 */
	public synchronized long getFirstStoredKey()
	{
		try
		{
			if(inmem != null && inmem.size() > 0)
			{
				int startIndex = 0;
				if((myCapacity != 0) && (myCapacity < inmem.size()))
				{
					startIndex = (int)(inmem.size() - myCapacity - 1);
				}
				fOffHeapStore store = (fOffHeapStore)inmem.elementAt(startIndex);
				if(store != null)
				{
					return store.getKey();
				}
			}
		}
		catch(Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
		return lastKey;
	}

	/**
	 * Also falls back to lastKey, so an empty channel reports the same first and last key.
	 */
	public synchronized long getLastStoredKey()
	{
		try
		{
			if((inmem != null) && (inmem.size() > 0)) 
			{
				fOffHeapStore store = (fOffHeapStore)inmem.elementAt(inmem.size()-1);
				if(store != null)
				{
					return store.getKey();
				}
			}
		}
		catch(Exception e)
		{
			fLogger.log.report(fLogger.sFailure, e);
		}
		return lastKey;
	}

	public synchronized int purgeEvents(long from, long to)
	{
		return purgeEvents(from,to,true);
	}
	/**
	 * When the range covers every stored key, all stores are removed and freed and 0 is returned
	 * rather than a count. Otherwise the range is clamped to the stored keys and a run of stores
	 * from the first present key onward is freed and then removed from inmem; the number freed is
	 * returned.
	 */
	public synchronized int purgeEvents(long from, long to, boolean autoRemove)
	{
		long t = to;
		long f = from;

		long smallestKey = getFirstStoredKey();
		long largestKey = getLastStoredKey();
		if(smallestKey >= f && largestKey <= t)
		{
			fLogger.log.report(fLogger.sInformative, "OffHeap> Purging entire channel");
			if((myIndexManager != null && myIndexManager.hasInterest()) || (myPurgeListener != null))
			{
				while(inmem.size() != 0)
				{
					fOffHeapStore store = (fOffHeapStore)inmem.remove(0);
					super.del(reload(store),autoRemove);
					store.close();
				}				
			}
			else
			{
				while(inmem.size() != 0)
				{
					fOffHeapStore store = (fOffHeapStore)inmem.remove(0);
					store.close();
				}				
			}
			return 0;
		}
		
		if(f <= smallestKey){f=smallestKey;}
		if(t >= largestKey){t=largestKey;}
		if(t < f){return 0;}
		

		fOffHeapStore store = null;
		// Probes one key at a time, so a sparse range costs one lookup per missing key.
		while(store == null && f <= t)
		{
			store = (fOffHeapStore)inmem.find(f);
			if(store == null)
			{
				f++;
			}
		}

		int counter = 0;
		if(store != null)
		{
			int firstIndex = inmem.findIdx(f);
			int cnt = firstIndex;
			while(f <= t )
			{
				if(inmem.size() < cnt)
				{
					break;
				}
				if((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null)
				{
					super.del(reload(store),autoRemove);				
				}
				store.close();
				counter++;
				try
				{
					cnt++;
					store = (fOffHeapStore)inmem.elementAt(cnt);
					if(store != null)
					{
						f = store.getKey();
					}
				}
				catch(Exception e)
				{
					// Stepping past the last index throws from elementAt; setting f beyond t ends
					// the loop.
					f = t+1;
				}
			}
			// cnt indexes the first store not freed, so it is stepped back to the last freed one
			// before removeBlock.
			cnt--;
			inmem.removeBlock(firstIndex, cnt);
		}
		return counter;
	}
	
	/**
	 * Any failure is logged and gives null, so callers notifying del can pass null.
	 */
	private fBaseEvent reload(fOffHeapStore store)
	{
		try
		{
			return store.getData();
		}
		catch (Throwable e)
		{
			fLogger.println(e);
			return null;
		}
	}

	/**
	 * Walks the stores from the clamped start and removes, frees and counts each one whose rebuilt
	 * event matches the filter. After a removal the index stays, since the following entries shift
	 * down; otherwise it advances. The walk ends once the next key passes the clamped end or the
	 * index reaches the end.
	 */
	public synchronized int purgeEvents(long from, long to,fFilter filter)
	{
		long t = to;
		long f = from;
		long smallestKey = getFirstStoredKey();
		long largestKey = getLastStoredKey();
		if(f <= smallestKey){f=smallestKey;}
		if(t >= largestKey){t=largestKey;}
		if(t < f){return 0;}
		
		fOffHeapStore store = null;
		while(store == null && f <= t)
		{
			store = (fOffHeapStore)inmem.find(f);
			if(store == null)
			{
				f++;
			}
		}

		int counter = 0;
		if(store != null)
		{
			int idx=inmem.findIdx(f);
			while(f <= t)
			{
				if(inmem.size() < idx)
				{
					break;
				}
				fBaseEvent evt = reload(store);
				if(filter.isMatch(evt))
				{
					if((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null){super.del(evt);}
					try
					{
						inmem.remove(idx);
						counter++;
						store.close();
					}
					catch(Exception e)
					{
						f = t+1;
					}
				}
				else
				{
					idx++;
				}
				if(idx < inmem.size())
				{
					store = (fOffHeapStore)inmem.elementAt(idx);
				}
				else
				{
					store = null;
					f=t+1;
				}
				if(store != null)
				{
					f = store.getKey();
				}
			}
		}
		return counter;
	}

	/**
	 * Returns the key stored just before current, or -1 when the index before it is negative;
	 * unlike the other lookups it is not synchronized.
	 */
	public long getPreviousKey(long current)
	{
		int i = inmem.findIdx(current) -1;
		if(i > -1)
		{
			fOffHeapStore store = (fOffHeapStore)inmem.elementAt(i);
			return store.getKey();
		}
		return -1;
	}

	/**
	 * With a TTL and auto purge on, an entry whose TIME + myTTL is below the current tick is
	 * purged on read and null returned, e.g. TIME 500, TTL 100, tick 650.
	 */
	public synchronized fBaseEvent getEvent(long evtId)
	{
		fOffHeapStore store = (fOffHeapStore)inmem.get(evtId);
		if(store == null)
		{
			return null;
		}
		if(myTTL > 0)
		{
			long TIME = store.TIME;
			if((TIME+myTTL) < fTimer.getTicks() && myEnableAutoPurge == true)
			{
				purgeEvents(evtId);
				return null;
			}
		}
		return reload(store);
	}

	/**
	 * Finds the first entry at or after key with findNextNearest, then fills evts from that index
	 * until the array is full or the entries run out; expired entries are skipped but not purged.
	 * While inactive nothing is found and 0 is returned.
	 */
	public synchronized int getEvents(long key, Object[] evts)
	{
		long smallest = getFirstStoredKey();
		long largest = getLastStoredKey();
		long fittedKey = key;
		if(fittedKey > smallest){smallest=fittedKey;}
		if(fittedKey > largest) return 0;
		fOffHeapStore store = null;
		while(store == null && smallest <= largest && isActive)
		{
			try
			{
				int index = inmem.findNextNearest(smallest);
				if(index < inmem.size())
				{
					store = (fOffHeapStore)inmem.elementAt(index);
				}
				else
				{
					smallest = largest+1;
				}
			}
			catch(Exception e)
			{
				fLogger.println(fLogger.sLog, "Failed to getEvents[] "+key);
				fLogger.println(fLogger.sLog, e);
			}
			if(store == null)
			{
				smallest++;
			}
		}

		int max = evts.length;
		int count = 0;

		if(store != null)
		{
			int indx = inmem.findIdx(store.KEY);
			while(indx < inmem.size())
			{
				if(count >= max)
				{
					break;
				}
				store = (fOffHeapStore)inmem.elementAt(indx);
				if(myTTL > 0)
				{
					long TIME = store.TIME;
					if((TIME+myTTL) < fTimer.getTicks() && myEnableAutoPurge == true)
					{}
					else
					{
						evts[count] = reload(store);
						count++;
					}
				}
				else
				{
					evts[count] = reload(store);
					count++;
				}
				indx++;
			}
		}
		return count;
	}

	/**
	 * The exact variant tries each key from key upward with find until one is present, then fills
	 * evts the same way.
	 */
	public synchronized int getEvents(long key, Object[] evts,boolean forceExact)
	{
		if(!forceExact)
		{
			return getEvents(key,evts);
		}
		long smallest = getFirstStoredKey();
		long largest = getLastStoredKey();
		long fittedKey = key;
		if(fittedKey > smallest){smallest=fittedKey;}
		if(fittedKey > largest) return 0;
		fOffHeapStore store = null;
		while(store == null && smallest <= largest)
		{
			store = (fOffHeapStore)inmem.find(smallest);
			if(store == null)
			{
				smallest++;
			}
		}

		int max = evts.length;
		int count = 0;

		if(store != null)
		{
			int indx = inmem.findIdx(smallest);
			while(indx < inmem.size())
			{
				if(count >= max)
				{
					break;
				}
				store = (fOffHeapStore)inmem.elementAt(indx);
				if(myTTL > 0)
				{
					long TIME = store.TIME;
					if((TIME+myTTL) < fTimer.getTicks() && myEnableAutoPurge == true)
					{}
					else
					{
						evts[count] = reload(store);
						count++;
					}
				}
				else
				{
					evts[count] = reload(store);
					count++;
				}
				indx++;
			}
		}
		return count;
	}

	/**
	 * The lookup runs under the lock and TIME is read after it; an unknown key gives 0.
	 */
	public long getEventTimeStored(long eId) throws fException
	{
		fOffHeapStore store;
		synchronized(this)
		{
			store = (fOffHeapStore)inmem.get(eId);
		}
		if(store != null)
		{
			return store.TIME;
		}
		return 0;
	}

	public synchronized boolean containsEvent(long eId)
	{
		return (inmem.get(eId) != null);
	}

	public int size()
	{
		return inmem.size();
	}

	public long usedSpace()
	{
		return myOffHeapSize;
	}

	public String getName()
	{
		return myName;
	}

	public void performMaintenance()
	{}

	public void performMaintenance(fMaintenanceListener progress)
	{}

	public void performMaintenance(String filter)
	{}

	public void performMaintenance(fEventModifier fEventModifier)
	{}

	public void performMaintenance(String filter, fMaintenanceListener progress, fEventModifier fEventModifier)
	{}
	public boolean supportCaching(){return false;}
	/**
	 * Purges the old entry, notifying listeners, and stores the event anew, so its stored TIME
	 * restarts.
	 */
	public synchronized void updateEvent(fBaseEvent event) throws fException
	{
		purgeEvents(event.getKey());
		putEvent(event);
	}

	public long getPercentFree(){return 0;}
	
	/**
	 * Removes by key, returning 1 when an entry was found and freed, else 0.
	 */
	public synchronized int purgeEvents(long eId)
	{
		int retval = 0;
		fOffHeapStore store = (fOffHeapStore)inmem.remove(eId);
		if(store != null)
		{
			retval = 1;
			if((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null)
			{
				fBaseEvent evt = reload(store);
				if(evt != null){super.del(evt);}
			}
			store.close();
		}
		return retval;
	}
	/**
	 * Holds one event's serialized bytes at an allocator address, with its key, type id, length
	 * and tick time, and uses the enclosing manager's shared streams, buffer and byte total.
	 */
	public class fOffHeapStore extends fBaseStore
	{
		private final long KEY;
		private final long myAddress;
		private final int myEventType;
		private final int myLength;
		
		/**
		 * Serializes into the shared stream and allocates exactly that many bytes before copying;
		 * baos is reset in finally either way, and the byte total grows only when allocation and
		 * copy succeed.
		 */
		public fOffHeapStore(fBaseEvent anEvent) throws IOException
		{
			myEventType = anEvent.getId();
			KEY = anEvent.getKey();
			TIME = fTimer.getTicks();
			baos.reset();
			anEvent.writeExternal(myEOS);
			myEOS.flush();
			byte[] tmp = baos.toByteArrayNoCopy();
			myLength = baos.len();
			try
			{
				myAddress = fOffHeapAllocator.getAllocator().allocateMemory(myLength);
				unsafe.copyMemory(tmp, BYTE_ARRAY_OFFSET, null, myAddress, myLength);
				myOffHeapSize = myOffHeapSize + myLength;
			}
			finally
			{
				baos.reset();
				if (fOffHeapManager.this.allowCaching)
				{
					this.anEvent = anEvent;
				}
			}			
		}
		
		/**
		 * On a miss the bytes are copied into working, the factory builds an empty event for the
		 * stored type id, and readExternal fills it; without caching the reference is dropped
		 * after each call, so every read deserializes again.
		 */
		public fBaseEvent getData() throws IOException, ClassNotFoundException
		{
			if(this.anEvent == null)
			{
				if(working == null || myLength > working.length)
				{
					working = new byte[myLength];
				}
				unsafe.copyMemory(null, myAddress, working, BYTE_ARRAY_OFFSET, myLength);
				bais.reset(working, myLength);
				this.anEvent = myFactory.getEvent(myEventType);
				this.anEvent.readExternal(myEIS);
			}
			fBaseEvent rc = this.anEvent;
			if (!allowCaching) this.anEvent = null;
			return rc;
		}
		
		/**
		 * Subtracts the length and frees the allocation, after which the address no longer belongs
		 * to this store and getData must not be called.
		 */
		public void close()
		{
			myOffHeapSize = myOffHeapSize - myLength;
			fOffHeapAllocator.getAllocator().freeMemory(myAddress, myLength);
			anEvent = null;
		}
		
		public long getKey(){return KEY;}
		/**
		 * Drops only the event object; the off-heap bytes remain so getData can rebuild it.
		 */
		public void clearCache()
		{
			anEvent = null;
		}
		public int getSize()
		{
			return myLength;
		}
		
		public long getTime()
		{
			return TIME;
		}
	}
}
