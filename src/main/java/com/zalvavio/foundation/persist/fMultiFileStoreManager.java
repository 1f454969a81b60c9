/*
 * Stores events across many files in one directory, each covering a fixed range of keys and named
 * "start_end.mem", plus a 32-byte memory-mapped state file. The state file holds the last key, an
 * open/closed marker, a version and the keys per file, so a reopened store resumes its key and
 * range size and can tell whether it was shut down cleanly. Writes, reads and purges find the
 * right file through findStore, which creates range files on demand for writes; a file that
 * becomes empty is dropped once the current key lies outside its range. The constructor sets
 * everything up, close marks the state closed and unmaps it, and destroy also deletes every file
 * and the directory.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class fMultiFileStoreManager extends fEventManager implements fMultiFileStoreDeleteListener
{
	/**
	 * Values kept at offset 8 of the state map: sOpened while running and sClosed after close; any
	 * other value read at startup is treated as state corruption.
	 */
	private static final long sOpened = 4537968240197507602L, sClosed = -4537968240197507603L;
	private static final double sVersion = 1d;

	private static final String sStateFile = "state.mem";

	private static final SpindleComparator spindleComparator = new SpindleComparator();

	private final String myFileName;
	/**
	 * Range files, sorted by start key after loading from disk; findStore appends newly created
	 * ones at the end.
	 */
	private final ArrayList<fMultiFileStore> myStore;
	/**
	 * Open for the manager's whole life; the mapped layout is the last key (long) at 0, status
	 * (long) at 8, version (double) at 16 and keys per file (int) at 24.
	 */
	private final RandomAccessFile storeState;
	private final MappedByteBuffer stateMap;
	/**
	 * Read from the state file when it already exists, so a reopened store keeps its original
	 * range size whatever the argument says.
	 */
	private final int myEventsPerSpindle;
	/** Whether every event is written to the files, persistent or not */
	private final boolean myDiskOnly;

	/**
	 * Builds a mixed store, where only persistent events go to disk.
	 */
	public fMultiFileStoreManager(String fileName, fBaseEventFactory factory, long lastKey, fIndexManagement index, long ttl, long capacity, int eventsPerSpindle) throws Exception
	{
		this(fileName, factory, lastKey, index, ttl, capacity, eventsPerSpindle, false);
	}

	/**
	 * Builds the store from its attributes
	 * @param aAttributes the attributes of the store
	 * @param aDiskOnly true for a persistent store, which writes every event to its files; false
	 *            for a mixed store, which keeps non-persistent events in memory only
	 */
	public fMultiFileStoreManager(fStoreAttributes aAttributes, boolean aDiskOnly) throws IOException
	{
		this(aAttributes.getFileName(), aAttributes.getEventFactory(), aAttributes.getInitialID(), aAttributes.getIndexManagement(),
				aAttributes.getTtl(), aAttributes.getCapacity(), aAttributes.getEventsPerSpindle(), aDiskOnly);
	}

	private fMultiFileStoreManager(String fileName, fBaseEventFactory factory, long lastKey, fIndexManagement index, long ttl, long capacity, int eventsPerSpindle, boolean aDiskOnly) throws IOException
	{
		super(0,factory);
		// A new manager has no index manager yet, so the field is set directly.
		myIndexManager = index;
		myDiskOnly = aDiskOnly;
		super.setTTL(ttl);
		super.setCapacity(capacity);
		inmem = null;

		myFileName = fileName;
		myStore = new ArrayList<fMultiFileStore>();

		File lFile = new File(myFileName);
		if (!lFile.exists())
		{
			if (!lFile.mkdir())
			{
				fLogger.println("MultiFileStore> Unable to create directory structure for the files");
			}
		}
		else
		{
			// Every name except the state file is parsed as "start_end.ext", so "1000_1999.mem"
			// yields start 1000 and end 1999.
			String tFiles[] = lFile.list();
			for (int i=0; i < tFiles.length; i++)
			{
				if (tFiles[i].equals(sStateFile)) continue;

				long start = Long.parseLong(tFiles[i].substring(0, tFiles[i].indexOf("_")));
				long end = Long.parseLong(tFiles[i].substring(tFiles[i].indexOf("_")+1,tFiles[i].indexOf(".")));
				fMultiFileStore tStore = new fMultiFileStore(start, end, myFileName + File.separator + tFiles[i], myFactory, myTTL, this, myDiskOnly);
				myStore.add(tStore);
			}
			Collections.sort(myStore, spindleComparator);
		}

		int tEventsPerSpindle = eventsPerSpindle;

		File lState = new File(myFileName + File.separator + sStateFile);
		// True when the state file already exists, meaning the store is being reopened rather than
		// created.
		boolean tCreate = lState.exists();

		storeState = fFile.openRandomAccessFile(lState, "rw");

		stateMap = map(storeState, 32);

		boolean tAuditRequired = false;
		if (tCreate)
		{
			// The relative read on a freshly mapped buffer starts at position 0, which is the
			// stored last key.
			this.lastKey = stateMap.getLong();
			double tFileVer = stateMap.getDouble(16);
			if (tFileVer!=sVersion)
			{
				log("Detected different store version File:"+ tFileVer+" Software:"+sVersion);
				stateMap.putDouble(16, sVersion);
			}
			long tStatus = stateMap.getLong(8);
			tEventsPerSpindle = stateMap.getInt(24);

			if (tStatus == sClosed)
			{
				log("Detected clean close of store, no validation required");
			}
			else
			{
				if (tStatus == sOpened)
					log("Detected store not closed correctly but was left open");
				else
					log("Detected store state corruption, validation required");
				tAuditRequired = true;
			}
			// Events are read back from the files only when an index wants them.
			if (index!=null && index.hasInterest())
				reloadEvents();
		}
		else
		{
			this.lastKey = lastKey;
			stateMap.putLong(0, lastKey);
			stateMap.putDouble(16, sVersion);
			stateMap.putInt(24, tEventsPerSpindle);
		}
		// Written before any other work and only replaced by sClosed in close, so a crash leaves
		// sOpened for the next start to detect.
		stateMap.putLong(8, sOpened);

		myEventsPerSpindle = tEventsPerSpindle;

		// Makes sure a range file exists for the current key.
		findStore(this.lastKey, true);
		if (tAuditRequired)
		{
			validateStore();
		}
	}

	/**
	 * Walks each file's keys from its start key via getNextKey until the end key and hands every
	 * event it finds to the parent add; keys with no event are skipped.
	 */
	private void reloadEvents() throws IOException
	{
		for (fMultiFileStore tStore : myStore)
		{
			long k = tStore.getStartKey();
			while (k != tStore.getEndKey())
			{
				fBaseEvent tEvt = tStore.get(k); 
				if (tEvt!=null)
				{
					super.add(tEvt);
				}
				k = tStore.getNextKey(k);
			}
		}
	}

	@Override
	public void close()
	{
		if (isActive)
		{
			super.close();

			for (int i=0; i < myStore.size(); i++)
			{
				// An error on one file is logged and the remaining files are still closed.
				try
				{
					myStore.get(i).close();
				}
				catch (IOException e)
				{
					checkIOException(e);
					fLogger.println(e);
				}
			}
			// Written before the map is released so the next start sees a clean close and skips
			// validation.
			stateMap.putLong(8, sClosed);
			unmap(storeState, stateMap);
			try
			{
				storeState.close();
			}
			catch (IOException e)
			{
				checkIOException(e);
			}
		}
	}

	@Override
	public void destroy(boolean flag) 
	{
		// Closes first so files are released before they are deleted; delete failures are only
		// logged.
		if (isActive)
			close();
		super.destroy(flag);
		for (fMultiFileStore tStore : myStore)
		{
			try
			{
				tStore.delete();
			}
			catch (IOException e)
			{
				checkIOException(e);
				fLogger.println(e);
			}
		}
		File lState = new File(myFileName + File.separator + sStateFile);
		if (!fFile.delete(lState))
		{
			fLogger.println(fLogger.sWarning, "Unable to delete file " + lState.toString());
		}
		File lDir = new File(myFileName);
		if (!fFile.delete(lDir))
		{
			fLogger.println(fLogger.sWarning, "Unable to delete file " + lDir.toString());
		}
	}

	@Override
	protected int releaseStoreSpace(boolean flag)
	{
		return 0;
	}

	@Override
	public synchronized long usedSpace()
	{
		long tSize = 0;
		for (fMultiFileStore tStore : myStore)
			tSize += tStore.getFileSize();
		return tSize;
	}

	@Override
	public long getPercentFree()
	{
		return 0;
	}

	@Override
	public int size()
	{
		int tSize = 0;
		for (fMultiFileStore tStore : myStore)
			tSize += tStore.getEventCount();
		return tSize;
	}

	@Override
	public synchronized void performSync() throws IOException
	{
		for (fMultiFileStore tStore : myStore)
			tStore.sync();
		storeState.getFD().sync();
	}

	@Override
	public synchronized long getFirstStoredKey()
	{
		// Empties leading files: an empty first file is removed and deleted unless lastKey lies
		// strictly inside its range, then the method recurses onto the next file. With [0..999]
		// empty and [1000..1999] holding events, the first file is deleted and the second one's
		// first event key is returned.
		if (myStore.isEmpty())
			return lastKey;
		fMultiFileStore tStore = myStore.get(0);
		if (tStore ==null)
			return lastKey;
		if (tStore.getEventCount() == 0)
		{
			if (tStore.getStartKey() < lastKey && lastKey < tStore.getEndKey())
				return lastKey;
			else
			{
				try
				{
					myStore.remove(tStore);
					tStore.delete();
				}
				catch (IOException e)
				{
					checkIOException(e);
					fLogger.println(e);
				}
				return getFirstStoredKey();
			}
		}
		else
			return tStore.getFirstEID();
	}

	@Override
	public synchronized long getLastStoredKey()
	{
		// Falls back to lastKey when there are no files or the newest file is empty.
		if (myStore.size() > 0)
		{
			fMultiFileStore tStore = myStore.get(myStore.size()-1);
			if (tStore ==null)
				return lastKey;
			if (tStore.getEventCount() != 0)
				return tStore.getLastEID();
		}
		return lastKey;
	}

	@Override
	public synchronized boolean putEvent(fBaseEvent event)
	{
		// Creates the range file if needed; the event is written to the file, lastKey is stored in
		// the state map, then the parent is told. An IOException skips the remaining steps and is
		// logged.
		fMultiFileStore tStore = findStore(event.getKey(), true);
		try
		{
			tStore.add(event);
			updateEventId();
			super.add(event);
		}
		catch (IOException e)
		{
			checkIOException(e);
			log(e);
		}
		if (myCapacity>0)
			checkCapacity(myCapacity);
		return false;
	}

	@Override
	public synchronized int purgeEvents(long key)
	{
		// Looks up without creating a file, so purging a key with no file returns 0.
		fMultiFileStore tStore = findStore(key, false);
		if (tStore!=null)
		{
			try
			{
				if (tStore.contains(key))
				{
					// The event is read from the file for the index or purge listener before the
					// file entry is deleted, since it cannot be read afterwards.
					if (myIndexManager!=null && myIndexManager.hasInterest() || myPurgeListener!=null)
					{
						super.del(tStore.get(key), true);
					}
					tStore.delete(key);
					if (tStore.getEventCount() == 0 && (tStore.getStartKey() > lastKey || lastKey >= tStore.getEndKey()))
					{
						myStore.remove(tStore);
						tStore.delete();
					}
					return 1;
				}
				else
				{
					if (tStore.getEventCount() == 0 && (tStore.getStartKey() >= lastKey || lastKey >= tStore.getEndKey()))
					{
						myStore.remove(tStore);
						tStore.delete();
					}
				}
			}
			catch (IOException e)
			{
				checkIOException(e);
			}
		}
		return 0;
	}

	/**
	 * Called back by a range file when it deletes a key itself, so the index and purge listener
	 * still see the event.
	 */
	public void purgingEvent(fMultiFileStore store, long key)
	{
		if (myIndexManager!=null && myIndexManager.hasInterest() || myPurgeListener!=null)
		{
			try
			{
				super.del(store.get(key), true);
			}
			catch (IOException e)
			{
				checkIOException(e);
				fLogger.println(e);
			}
		}
	}

	@Override
	public synchronized long getNoEvents()
	{
		long tCount = 0;
		for (fMultiFileStore tStore : myStore)
			tCount += tStore.getEventCount();
		return tCount;
	}

	@Override
	public int purgeEvents(long from, long to)
	{
		// Clamps the range to stored keys, then purges key by key and sums the counts.
		from = Math.max(from, getFirstStoredKey());
		to = Math.min(to, getLastStoredKey());
		int tPurged = 0;
		for (long i = from; i <= to; i++)
			tPurged += purgeEvents(i);
		return tPurged;
	}

	@Override
	public int purgeEvents(long from, long to, fFilter filter)
	{
		from = Math.max(from, getFirstStoredKey());
		to = Math.min(to, getLastStoredKey());
		int tPurged = 0;
		for (long i = from; i <= to; i++)
		{
			if (filter!=null)
			{
				fBaseEvent tEvt = getEvent(i);
				if (tEvt!=null)
				{
					// The filter's equals method serves as the match test.
					if (filter.equals(tEvt))
						tPurged += purgeEvents(i);
				}
			}
			else
				tPurged += purgeEvents(i);
		}
		return tPurged;
	}

	@Override
	public long checkCapacity(long capacity)
	{
		// Purges the oldest key until the count no longer exceeds capacity; capacity 100 with 103
		// events runs three times. cEvents drops on every pass even if nothing was purged, so the
		// loop always ends.
		long cEvents = getNoEvents();
		long purged = 0;
		while (capacity < cEvents)
		{
			purged += purgeEvents(getFirstStoredKey());
			cEvents--;
		}
		return purged;
	}

	@Override
	public synchronized long checkTTL(long ttl)
	{
		// Each file applies the TTL itself; the remaining event count is returned.
		for (fMultiFileStore tStore : myStore)
			tStore.checkTTL(ttl);
		return getNoEvents();
	}

	@Override
	public long maintainCache(long capacity)
	{
		return 0;
	}

	@Override
	public synchronized fBaseEvent getEvent(long key)
	{
		fMultiFileStore tStore = findStore(key, false);
		if (tStore!=null)
		{
			fBaseEvent tEvent = null;
			try
			{
				tEvent = tStore.get(key);
			}
			catch (IOException e)
			{
				checkIOException(e);
				fLogger.println(e);
			}
			return tEvent;
		}
		else
			return null;
	}

	@Override
	public int getEvents(long key, Object events[])
	{
		// Fills the array with the next existing events at or after key, skipping gaps and
		// stopping below lastKey. With events at 5 and 7, lastKey 9, key 5 and a length-3 array,
		// it stores two events and returns 2.
		long currentKey = key;
		fBaseEvent tEvt = null;
		int tCount = 0;

		for (int i = 0; i < events.length; i++)
		{
			tEvt = null;
			while ((currentKey < lastKey) && (tEvt == null))
			{

				tEvt = getEvent(currentKey);
				currentKey++;
			}
			if (tEvt != null)
			{
				tCount++;
				events[i] = tEvt;
			}
			else
				return tCount;
		}
		return tCount;
	}

	@Override
	public int getEvents(long startkey, Object[] events, boolean includeGaps)
	{
		return 0;
	}

	public long getUsage()
	{
		return 0;
	}

	@Override
	public float getCacheHitRatio()
	{
		return 0;
	}

	@Override
	public long getEventTimeStored(long key) throws fException
	{
		return 0;
	}

	@Override
	public synchronized boolean containsEvent(long key)
	{
		fMultiFileStore tStore = findStore(key, false);
		if (tStore!=null)
		{
			try
			{
				return tStore.contains(key);
			}
			catch (IOException e)
			{
				checkIOException(e);
				fLogger.println(e);
			}
			return false;
		}
		else
			return false;
	}

	@Override
	public void updateEventId() throws IOException
	{
		// Keeps the stored last key current so a restart resumes from it.
		stateMap.putLong(0, lastKey);
	}

	@Override
	public boolean hasOldVersion()
	{
		return false;
	}

	@Override
	public String getName()
	{
		return myFileName;
	}

	@Override
	public long getPreviousKey(long key)
	{
		return 0l;
	}

	@Override
	public void performMaintenance()
	{
		;
	}

	@Override
	public void performMaintenance(fMaintenanceListener handler)
	{
		;
	}

	@Override
	public void performMaintenance(String issueID)
	{
		;
	}

	@Override
	public void performMaintenance(fEventModifier modifier)
	{
		;
	}

	@Override
	public void performMaintenance(String issueID, fMaintenanceListener handler, fEventModifier modifier)
	{
		;
	}

	private void validateStore()
	{
	}

	/**
	 * Negative keys are clamped to 0. The newest file is tried first, since most keys land there;
	 * compareTo returns 0 when the key is in range. Only when the key is below that file is the
	 * first file, and then a binary search over more than two files, consulted.
	 */
	private fMultiFileStore findStore(long key, boolean create)
	{
		fMultiFileStore tRequired = null;
		if (key<0)
			key = 0;
		int tSize = myStore.size();
		if (tSize > 0)
		{
			fMultiFileStore last = myStore.get(tSize-1);
			switch (tSize)
			{
			case 1:
				if ( last.compareTo(key) == 0)
					tRequired = last;
				break;
			default:
				boolean tBinarySearchRequired = true;
				switch(last.compareTo(key))
				{
				case 1: break; //This store's start exceeds the key, key must be less than here
				case -1: tBinarySearchRequired = false; //This stores end is less than the key, therefore key must be gt
				break;
				case 0: tRequired = last;
				}

				if (tBinarySearchRequired && (tRequired==null))
				{
					// check first
					if (myStore.get(0).compareTo(key) == 0)
						tRequired = myStore.get(0);
					else
					{
						// finally we have to have a look for the file
						if (tSize > 2)
						{
							int sPos = Collections.binarySearch(myStore, Long.valueOf(key));
							if (sPos>=0)
							{
								fMultiFileStore tTemp = myStore.get(sPos);
								if (tTemp.compareTo(key) == 0)
									tRequired = tTemp;
							}
						}
					}
				}
				break;
			}
		}
		try
		{
			if (tRequired==null && create)
			{
				//Need to create the required store
				long tStart = (key / myEventsPerSpindle);
				long tEnd = tStart+1;
				tRequired = new fMultiFileStore((tStart * myEventsPerSpindle), (tEnd * myEventsPerSpindle) -1, myFileName + File.separator + (tStart * myEventsPerSpindle)+"_"+((tEnd * myEventsPerSpindle)-1)+".mem"	, myFactory, myTTL, this, myDiskOnly);
				myStore.add(tRequired);
			}
		}
		catch (IOException e)
		{
			checkIOException(e);
			fLogger.println(e);
		}
		return tRequired;
	}

	/**
	 * Orders range files by start key for the sort done after loading.
	 */
	private static class SpindleComparator implements Comparator<fMultiFileStore>, Serializable
	{
		@Override
		public int compare(fMultiFileStore  o1, fMultiFileStore  o2)
		{
			return (int) (o1.getStartKey() - o2.getStartKey());
		}
	}


	/**
	 * Prefixes messages and logs them at success level.
	 */
	private static void log(String message)
	{
		fLogger.println(fLogger.sSuccess, "fEventSpindleManager> "+message);
	}

	private static void log(Exception e)
	{
		fLogger.println(fLogger.sFailure, e);
	}
}
