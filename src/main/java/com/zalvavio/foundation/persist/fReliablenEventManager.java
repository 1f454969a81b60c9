/*
 * Keeps a channel's events purely in memory as a keyed list of fReliableStore entries (inmem),
 * each holding its event, store time and size, and can record recent event keys in a small ".mem"
 * key file so key numbering resumes after a restart. Events enter through putEvent, which also
 * writes the key into the next slot of the file or its memory mapping. Reads go through getEvent
 * and the getEvents variants. Removal goes through the purgeEvents variants, checkCapacity and
 * checkTTL, which releaseStoreSpace drives. Every removal path lowers myStorageSpace, but calls
 * the superclass del only when an index manager shows interest or a purge listener is set.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

/**
 * fReliablenEventManager is an fEventManager that keeps its events in memory
 * only. The last stored key can optionally be written to a file so that key
 * numbering continues after a restart.
 * 
 */
public class fReliablenEventManager extends fEventManager
{
    /**
     * Number of 8-byte key slots in the key file, used as a ring: once the write counter passes
     * this, writing rewinds to slot 0, so at most 100 keys are held. The 800-byte mappings are
     * exactly maxCount times longSize.
     */
    private static final int maxCount = 100;
    /**
     * Bytes per stored key; doInitialise scans the file in steps of this size.
     */
    private static final int longSize = 8;

    /**
     * When false, no key file is opened and putEvent and updateEventId skip every key write.
     */
    private boolean doStoreKey = true;
    private RandomAccessFile myFile;
    /**
     * Ring write counter shared by putEvent and updateEventId. Starting at 10, the first 90 writes
     * advance through the slots, and the 91st pushes the count to 101, which resets it to 1 and
     * rewinds to slot 0; from then on each cycle is 100 writes, filling bytes 0 to 799.
     */
    private int myResetCount = 10;
    /**
     * Running sum of getSize() of stored events, raised by putEvent and lowered by each purge path
     * by the entry's mySize; reported by getUsage and usedSpace.
     */
    private long myStorageSpace;
    private String myFileName;
    /**
     * Mapping of the key file's first 800 bytes; when non-null, key writes go into it instead of
     * through myFile.
     */
    private MappedByteBuffer myMappedBuffer;

    /**
     * Creates a new fReliableEventManager with a persistent key storage
     * location.
     * 
     * @param baseName
     *            the path and filename of the storage area.
     * @param storeKey
     *            whether the last key is written to the key file.
     */
    public fReliablenEventManager(String baseName, boolean storeKey)
    {
        // Passes -1 as the starting key; doInitialise raises it to the largest key found in an
        // existing key file.
        this(baseName, storeKey, -1);
    }

    /**
     * Creates a new fReliableEventManager with a persistent key storage
     * location and the specified Indexer management engine.
     * 
     * @param baseName
     *            the name of the key file, without extension.
     * @param storeKey
     *            whether the last key is written to the key file.
     * @param lastKey
     *            is the last available key. This allow the manager to keep
     *            track of event that were stored.
     * @param myIndexManager
     *            is the Indexing and management engine.
     */
    public fReliablenEventManager(String baseName, boolean storeKey, long lastKey, fIndexManagement myIndexManager, long myTTL, long myCapacity)
    {
        super(fEventManager.getPageSize(), null);
        // Sets the inherited index manager and limits that releaseStoreSpace, checkTTL, getEvent
        // and getEvents consult.
        this.myIndexManager = myIndexManager;
        this.myTTL = myTTL;
        this.myCapacity = myCapacity;
        doInitialise(baseName, storeKey, lastKey);
        // Mapping relies on myFile, which doInitialise opens only when storeKey is true; 800 bytes
        // covers all 100 ring slots.
        if (storeKey)
            myMappedBuffer = map(myFile, 800);
        else
            myMappedBuffer = null;
    }

    /**
     * Constructor used by the store factory, taking the key file name, last key, index manager
     * and limits from the attributes.
     * 
     * @param aAttributes
     *            the attributes of the store
     * @param storeKey
     *            whether the last key is written to the key file.
     */
    public fReliablenEventManager(fStoreAttributes aAttributes, boolean storeKey)
    {
        // Delegates with file name, initial ID, index management, TTL and capacity all taken from
        // the attributes.
        this(aAttributes.getFileName(), storeKey, aAttributes.getInitialID(), aAttributes.getIndexManagement(), aAttributes.getTtl(), aAttributes.getCapacity());
    }

    public fReliablenEventManager(String baseName, boolean storeKey, long lastKey)
    {
        // Unlike the six-argument constructor, this leaves the inherited index manager, TTL and
        // capacity untouched.
        super(fEventManager.getPageSize(), null);
        doInitialise(baseName, storeKey, lastKey);
        if (storeKey)
            myMappedBuffer = map(myFile, 800);
        else
            myMappedBuffer = null;

    }

    /**
     * Registers with the memory manager, derives the key file name and sets lastKey. With key
     * storage on, an existing file is scanned slot by slot and lastKey becomes the largest key
     * found or the passed value, whichever is larger; taking the maximum means the ring's write
     * position at shutdown does not matter. A missing file is created with the passed lastKey in
     * slot 0. Open or read failures are only logged, so myFile may stay null.
     */
    private void doInitialise(String baseName, boolean storeKey, long lastKey)
    {
        fMemoryManager.getInstance().addMemoryUser(this);

        myStorageSpace = 0;

        myFile = null;
        doStoreKey = storeKey;
        
        // parseFileName receives the name with ".mem" already appended.
        String fName = parseFileName(baseName+".mem");
        this.myFileName = fName;
        
        this.lastKey = lastKey;
        if (doStoreKey)
        {
        	File f = new File(this.myFileName);
            if (fFile.exists(f))
            {
                try
                {
                    myFile = fFile.openRandomAccessFile(f, "rw");
                    long size = myFile.length();
                    byte[] buff = new byte[longSize];
                    // Example: a 24-byte file gives reads at offsets 0, 8 and 16; with keys 5, 212
                    // and 113 lastKey becomes 212 if the passed value was lower.
                    for (long x = 0; x < size; x += longSize)
                    {
                        myFile.read(buff);
                        long l = readNativeLong(buff);
                        if (l > this.lastKey)
                            this.lastKey = l;
                    }
                    // Rewinds so the next unmapped write starts at slot 0 rather than after the
                    // last slot read.
                    myFile.seek(0);
                    fLogger.log.report(fLogger.sInformative, "fReliableEventManager: Channel :" + baseName + " Reloaded to Key:" + this.lastKey);

                }
                catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFailure, e);
                }
            }
            else
            {
                try
                {
                	// Parent directories are created first so a new storage path can be opened.
                	makeDirectories(f);
                    myFile = fFile.openRandomAccessFile(f, "rw");
                    // Seeds slot 0; the file position is left at byte 8, where the next unmapped
                    // write lands.
                    myFile.write(writeNativeLong(lastKey));
                }
                catch (Exception e)
                {
                    fLogger.log.report(fLogger.sFailure, e);
                }
            }
        }

    }

    public boolean hasOldVersion()
    {
        return false;
    }

    /**
     * Closes first so the mapping and file handle are released before the key file is deleted; the
     * superclass destroy runs last.
     */
    public void destroy(boolean removeData)
    {
        close();
        if (removeData)
        {
            File f = new File(myFileName); 
            f.delete();          
        }
        super.destroy(removeData);
    }

    public synchronized void close()
    {
        // Everything below runs only while isActive is set.
        if (isActive)
        {
            super.close();
            // The mapping is released before the file is forced and closed.
            if (myMappedBuffer != null)
                unmap(myFile, myMappedBuffer);
            fMemoryManager.getInstance().delMemoryUser(this);
            // Drops every in-memory event; only the key file outlives the manager.
            inmem.removeAllElements();

            if (myFile != null)
            {
            	try
            	{
		            // Forces file contents and metadata to storage before closing; failures are
		            // printed and logged, not rethrown.
		            myFile.getChannel().force(true);
		            myFile.close();
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
            		fLogger.println(fLogger.sAudit, "fReliableEventManager: Failed to close random access file : " + myFileName);
            	}
            }
        }
    }

    /**
     * Writes the value of <Code>lastKey</CODE> to the file so that we always
     * know where we are.
     * @throws IOException 
     * 
     */
    public synchronized void updateEventId() throws IOException
    {
        // Writes lastKey into the next ring slot, advancing myResetCount shared with putEvent.
        // Unlike putEvent, when a mapping exists but the manager is inactive, the write falls back
        // to the file handle.
        if (doStoreKey)
        {
            try
            {
                myResetCount++;
                if (myResetCount > maxCount)
                {
                    myResetCount = 1;
                    if (isActive && myMappedBuffer != null)
                        myMappedBuffer.position(0);
                    else
                        myFile.seek(0);
                }

                if (isActive && myMappedBuffer != null)
                    myMappedBuffer.put(writeNativeLong(lastKey));
                else
                    myFile.write(writeNativeLong(lastKey));
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
    }

    public long getUsage()
    {
        return this.myStorageSpace;
    }

    /**
     * Applies the capacity limit, then the TTL limit, then clears cached data on each remaining
     * event and drops dictionaries marked transient so memory held through them can be reclaimed.
     * Returns 0 whatever measureSpace is.
     */
    public synchronized int releaseStoreSpace(boolean measureSpace)
    {
        long count;
        if ((count = getCapacity()) > 0)
        {
            checkCapacity(count);
        }

        if (getTTL() > 0)
        {
            checkTTL(getTTL());
        }

        // make sure we don't ref them all!
        for (int x = 0; x < inmem.size(); x++)
        {
            // Entries removed by the limits above are already gone from inmem, so only survivors
            // are visited.
            fReliableStore e = (fReliableStore)inmem.elementAt(x);
            if (e.anEvent != null)
            {
                e.anEvent.resetCache();

                if ((e.anEvent.getDictionary() != null) && (e.anEvent.getDictionary().isTransient()))
                {
                    e.anEvent.setDictionary(null);
                }
            }
        }

        return 0;
    }

    /**
     * Adds the event size to myStorageSpace, appends a new fReliableStore to inmem and hands the
     * event to the superclass; any exception from the two adds is swallowed and true is returned
     * regardless. Then the event's own key is written to the next ring slot.
     */
    public synchronized boolean putEvent(fBaseEvent event)
    {

        myStorageSpace += event.getSize();
        fReliableStore item = new fReliableStore(event);

        try
        {
            inmem.add(item);
            super.add(event);
        }
        catch (Exception e)
        {

        }

        if (doStoreKey)
        {
            try
            {
                myResetCount++;
                if (myResetCount > maxCount)
                {
                    myResetCount = 1;
                    // With a mapping, rewinding and writing happen only while active; an inactive
                    // manager skips the key write but still advances myResetCount.
                    if (myMappedBuffer != null)
                    {
                        if (isActive)
                            myMappedBuffer.position(0);
                    }
                    else
                        myFile.seek(0);
                }

                if (myMappedBuffer != null)
                {
                    if (isActive)
                        myMappedBuffer.put(writeNativeLong(event.getKey()));
                }
                else
                    myFile.write(writeNativeLong(event.getKey()));
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);

            }
        }

        return true;
    }

    public synchronized long maintainCache(long eventKey)
    {
        return -1;
    }

    public float getCacheHitRatio()
    {
        return 1.0F;
    }

    /**
     * Does nothing unless auto purge is on. It skips the leading run of entries whose TIME plus
     * aTTL is still after now, counts the run of expired entries right after it, and purges that
     * key range without removing indexed references. Example: TIMEs 100, 200, 300, aTTL 150, now
     * 400: entry 0 is already expired (250 < 400), entries 0 and 1 form the run, entry 2 (450)
     * ends it, so their keys are purged and 2 is returned.
     */
    public synchronized long checkTTL(long aTTL)
    {
        long counter = 0;

        if (inmem.size() > 0)
        {
            int purgePointStart = 0;
            int purgePointEnd = 0;

            if (myEnableAutoPurge)
            {
                int x = 0;
                long now = fTimer.getTicks();
                // skip over the events that have not yet expired
                while (x < inmem.size() && ((fReliableStore)inmem.elementAt(x)).TIME + aTTL > now)
                {
                    purgePointStart = x + 1;
                    purgePointEnd = purgePointStart;
                    x++;
                }

                // Every entry is still live, so nothing is purged.
                if (x >= inmem.size())
                    return 0;

                while (x < inmem.size() && ((fReliableStore)inmem.elementAt(x)).TIME + aTTL < now)
                {
                    purgePointEnd = x;
                    counter++;
                    x++;
                }

                purgeEvents(((fReliableStore)inmem.elementAt(purgePointStart)).anEvent.getKey(), ((fReliableStore)inmem.elementAt(purgePointEnd)).anEvent
                        .getKey(), false);
            }
        }

        return counter;
    }

    /**
     * Trims the front of inmem when it holds more than aCapacity entries. The block end passed is
     * size minus capacity minus one, so 105 entries with capacity 100 gives extractBlock(0, 4).
     * Sizes of the extracted entries come off myStorageSpace, and super.del runs only if someone
     * is listening. Returns the first key still stored.
     */
    public synchronized long checkCapacity(long aCapacity)
    {

        if (inmem.size() > aCapacity)
        {
            Object[] es = inmem.extractBlock(0, (int)(inmem.size() - aCapacity - 1));
            int released = 0;
            if (es != null)
            {
                for (int x = 0; x < es.length; x++)
                {
                    fReliableStore o = (fReliableStore)es[x];
                    if (o != null)
                    {
                        released += o.mySize;

                        // only if there is an interest should we release the
                        // reference
                        if (myPurgeListener != null || (myIndexManager != null && myIndexManager.hasInterest()))
                        {
                            super.del(o.getEvent(), false);
                        }
                    }
                    // Clears each array slot once its entry is handled.
                    es[x] = null;
                }
            }
            myStorageSpace -= released;
        }

        return getFirstStoredKey();
    }

    public synchronized int purgeEvents(long aFirstKey, long aSecondKey)
    {
        // Delegates with removeIndexedRefs true, unlike checkTTL's call.
        return purgeEvents(aFirstKey, aSecondKey, true);
    }

    /**
     * Removes stored events whose keys fall in aFirstKey to aSecondKey. If the range covers every
     * stored key, the whole list is cleared, myStorageSpace is reset and 0 is returned. Otherwise
     * the range is clamped to stored keys, the first stored key inside it is found, and the
     * contiguous entries from there are counted, then removed together by one removeBlock call at
     * the end.
     */
    public synchronized int purgeEvents(long aFirstKey, long aSecondKey, boolean removeIndexedRefs)
    {
        fReliableStore event = null;
        long firstKey = getFirstStoredKey();
        long lastKey = getLastStoredKey();

        if ((firstKey >= aFirstKey) && (lastKey <= aSecondKey))
        {
            fLogger.log.report(fLogger.sInformative, "fReliableEventManager: Purging entire channel");
            // only if there is an interest should we release the reference
            if (myIndexManager != null && myIndexManager.hasInterest() || myPurgeListener != null)
            {
                for (int x = 0; x < inmem.size(); x++)
                {
                    fReliableStore o = (fReliableStore)inmem.elementAt(x);

                    super.del(o.getEvent(), removeIndexedRefs);
                }
            }

            inmem.removeAllElements();

            myStorageSpace = 0;

            return 0;
        }

        // narrow it down to actual keys available
        if (aFirstKey > firstKey)
        {
            firstKey = aFirstKey;
        }

        if (aSecondKey < lastKey)
        {
            lastKey = aSecondKey;
        }

        if (lastKey < firstKey)
        {
            return 0;
        }

        // Keys may have gaps, so this walks key by key until find hits a stored entry; cost grows
        // with the width of the gap.
        while ((event == null) && (firstKey <= lastKey))
        {

            event = (fReliableStore)inmem.find(firstKey);

            if (event == null)
            {
                firstKey++;
            }
        }

        int indexFound = 0;
        int counter = 0;

        if (event != null)
        {
            indexFound = inmem.findIdx(firstKey);
            int offset = indexFound;

            // Walks forward by list index, not by key. Example: keys 10, 11, 12, 13 and a range of
            // 11 to 12 start at index 1; 11 and 12 are handled, and offset reaches 3, where key 13
            // ends the loop.
            while ((firstKey <= lastKey) && (inmem.size() >= offset))
            {
                // only bother if we have interest
                if (myIndexManager != null && myIndexManager.hasInterest() || myPurgeListener != null)
                {
                    super.del(event.getEvent(), removeIndexedRefs);
                }
                this.myStorageSpace -= event.mySize;
                counter++;

                try
                {
                    offset++;
                    event = (fReliableStore)inmem.elementAt(offset);
                    if (event != null)
                    {
                        firstKey = event.getEvent().getKey();
                    }

                }
                catch (Exception e)
                {
                    // Reading past the end throws; moving firstKey beyond lastKey ends the loop.
                    firstKey = lastKey + 1;
                    continue;
                }
            }
            // offset points one past the last handled entry, so this makes it the inclusive end;
            // in the example removeBlock(1, 2) drops keys 11 and 12.
            offset--;

            inmem.removeBlock(indexFound, offset);
        }

        return counter;
    }

    /**
     * Like the range purge, but only entries matching aFilter are removed, one at a time because
     * matches need not be contiguous. There is no whole-channel shortcut, and super.del is called
     * in its one-argument form.
     */
    public synchronized int purgeEvents(long aFirstKey, long aSecondKey, fFilter aFilter)
    {
        fReliableStore event = null;
        long firstKey = getFirstStoredKey();
        long lastKey = getLastStoredKey();

        // narrow it down to actual keys available
        if (aFirstKey > firstKey)
        {
            firstKey = aFirstKey;
        }

        if (aSecondKey < lastKey)
        {
            lastKey = aSecondKey;
        }

        if (lastKey < firstKey)
        {
            return 0;
        }

        while ((event == null) && (firstKey <= lastKey))
        {
            event = (fReliableStore)inmem.find(firstKey);
            if (event == null)
            {
                firstKey++;
            }
        }

        int indexFound = 0;
        int counter = 0;
        fReliableStore tempEvent = null;
        if (event != null)
        {
            indexFound = inmem.findIdx(firstKey);
            while ((firstKey <= lastKey) && (inmem.size() >= indexFound))
            {
                if (aFilter.isMatch(event.getEvent()))
                {
                    // only bother if we have interest
                    if (myIndexManager != null && myIndexManager.hasInterest() || myPurgeListener != null)
                    {
                        super.del(event.getEvent());
                    }
                    try
                    {
                        // Removing at indexFound shifts the next entry into that index, so
                        // indexFound only advances when an entry is kept.
                        inmem.remove(indexFound);
                        counter++;
                        this.myStorageSpace -= event.mySize;
                    }
                    catch (Exception e)
                    {
                        firstKey = lastKey + 1;
                    }
                }
                else
                {
                    indexFound++;
                }
                // Running off the end of the list ends the loop by pushing firstKey past lastKey.
                if (indexFound < inmem.size())
                {
                    tempEvent = (fReliableStore)inmem.elementAt(indexFound);
                }
                else
                {
                    tempEvent = null;
                    firstKey = lastKey + 1;
                }
                if (tempEvent != null)
                {
                    event = tempEvent;
                    firstKey = event.getEvent().getKey();
                }
            }

        }

        return counter;
    }

    /**
     * Returns the key of the entry just before aKey's position in the list, or -1 when aKey sits
     * at index 0. Not synchronized.
     */
    public long getPreviousKey(long aKey)
    {
        int aIndex = inmem.findIdx(aKey) - 1;
        if (aIndex > -1)
            return ((fReliableStore)inmem.elementAt(aIndex)).getEvent().getKey();
        return -1;
    }

    public synchronized fBaseEvent getEvent(long aKey)
    {
        fReliableStore e = (fReliableStore)inmem.get(aKey);
        if (e == null)
        {
            return null;
        }

        // An expired entry is purged on read when auto purge is on, so the caller sees null as for
        // a missing key.
        if ((this.myTTL > 0) && ((e.TIME + this.myTTL) < fTimer.getTicks()) && (myEnableAutoPurge))
        {
            purgeEvents(aKey);
            return null;
        }

        return e.getEvent();
    }

    /**
     * Fills events from the first stored key at or after aKey, up to the array's length, and
     * returns how many slots were filled. findNextNearest finds the start in one lookup despite
     * key gaps. With TTL and auto purge on, expired entries are skipped without using a slot and
     * without being purged. Slots past the returned count are left as they were.
     */
    public synchronized int getEvents(long aKey, Object[] events)
    {
        fReliableStore event = null;
        long firstKey = getFirstStoredKey();
        long lastKey = getLastStoredKey();

        // narrow it down to actual keys available
        if (aKey > firstKey)
        {
            firstKey = aKey;
        }

        if (aKey > lastKey)
        {
            return 0;
        }

        // Returns 0 without searching once the manager is no longer active.
        while ((event == null) && (firstKey <= lastKey) && (isActive))
        {
            try
            {
                // An index at or beyond size means no key at or after firstKey exists.
                int idx = inmem.findNextNearest(firstKey);
                if (idx < inmem.size())
                {
                    event = (fReliableStore)inmem.elementAt(idx);
                }
                else
                {
                    firstKey = lastKey + 1;
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sLog, "Failed to getEvents[] " + aKey);
                fLogger.println(fLogger.sLog, e);
            }
            // After a failed lookup, the search retries from the next key.
            if (event == null)
            {
                firstKey++;
            }
        }

        int requestedLength = events.length;
        int counter = 0;

        if (event != null)
        {
            // Index is taken from the found entry's own key, which may be above firstKey.
            int indexFound = inmem.findIdx(event.getKey());

            fReliableStore evt;
            while ((counter < requestedLength) && (indexFound < inmem.size()))
            {
                evt = (fReliableStore)inmem.elementAt(indexFound);

                if (myTTL > 0)
                {
                    if ((evt.TIME + this.myTTL < fTimer.getTicks()) && (myEnableAutoPurge))
                    {
                        // ignore the event if the ttl has expired
                    }
                    else
                    {
                        events[counter] = evt.getEvent();
                        counter++;
                    }
                }
                else
                {
                    events[counter] = evt.getEvent();
                    counter++;
                }

                indexFound++;
            }
        }

        return counter;
    }

    /**
     * With exact false this is getEvents(aKey, events). With exact true the start is found by
     * stepping key by key through find, as purgeEvents does, and the isActive check is not
     * applied; filling and TTL skipping match the other variant.
     */
    public synchronized int getEvents(long aKey, Object[] events, boolean exact)
    {
        if (!exact)
        {
            return getEvents(aKey, events);
        }

        fReliableStore event = null;
        long firstKey = getFirstStoredKey();
        long lastKey = getLastStoredKey();

        // narrow it down to actual keys available
        if (aKey > firstKey)
        {
            firstKey = aKey;
        }

        if (aKey > lastKey)
        {
            return 0;
        }

        while ((event == null) && (firstKey <= lastKey))
        {
            event = (fReliableStore)inmem.find(firstKey);
            if (event == null)
            {
                firstKey++;
            }
        }

        int requestedLength = events.length;
        int counter = 0;

        if (event != null)
        {
            int indexFound = inmem.findIdx(firstKey);

            fReliableStore evt;
            while ((counter < requestedLength) && (indexFound < inmem.size()))
            {
                evt = (fReliableStore)inmem.elementAt(indexFound);

                if (myTTL > 0)
                {
                    if ((evt.TIME + this.myTTL < fTimer.getTicks()) && (myEnableAutoPurge))
                    {
                        // ignore the event if the ttl has expired
                    }
                    else
                    {
                        events[counter] = evt.getEvent();
                        counter++;
                    }
                }
                else
                {
                    events[counter] = evt.getEvent();
                    counter++;
                }

                indexFound++;
            }
        }

        return counter;
    }

    /**
     * Only the lookup is synchronized; TIME is read after the lock is released. Returns 0 for a
     * missing key.
     */
    public long getEventTimeStored(long aKey) throws fException
    {
        fReliableStore e;

        synchronized (this)
        {
            e = (fReliableStore)inmem.get(aKey);
        }

        if (e != null)
        {
            return e.TIME;
        }

        return 0;
    }

    public synchronized boolean containsEvent(long aKey)
    {
        Object obj = inmem.get(aKey);
        return obj != null;
    }

    public int size()
    {
        return inmem.size();
    }

    public long usedSpace()
    {
        return myStorageSpace;
    }

    public void performSync() throws IOException
    {
    }

    /**
     * Returns the key file path, not the base name given to the constructor.
     */
    public String getName()
    {
        return myFileName;
    }

    public void performMaintenance()
    {
    }

    public void performMaintenance(fMaintenanceListener aListener)
    {
    }

    /**
     * Moves the key file to aNewName plus ".mem": the mapping is released, the old file closed and
     * deleted, a new file opened with lastKey in slot 0, and it is remapped only if it was mapped
     * before. Stored events are untouched. Nothing happens when aNewName or myFile is null.
     */
    public synchronized void performMaintenance(String aNewName)
    {
    	if (aNewName != null)
    	{
    		try
    		{
	    		// Recorded before unmapping so the new file gets the same write mode.
	    		boolean isMapped = (myMappedBuffer != null);
    			if (myFile != null)
	    		{
    				if (myMappedBuffer != null)
    					unmap(myFile, myMappedBuffer);
	    			myFile.close();
	    			File f = new File(this.myFileName); 
	    			if (fFile.exists(f))
	    				f.delete();
	    			
	    			// From here on, myFileName holds aNewName with ".mem" appended, the name of
	    			// the file opened below.
	    			this.myFileName = aNewName + ".mem";
	    			myFile = fFile.openRandomAccessFile(this.myFileName, "rw");
	    			myFile.write(writeNativeLong(this.lastKey));
	    			
	    			if (isMapped)
	    				myMappedBuffer = map(myFile, 800);
	    		}
    		}
    		catch(Exception e)
    		{
    			// the old mapping is no longer valid, so later key writes go through the file
    			myMappedBuffer = null;
    			fLogger.log.report(fLogger.sFailure, e);
    		}
    	}
    }

    public void performMaintenance(fEventModifier aModifier)
    {
    }

    public void performMaintenance(String aNewName, fMaintenanceListener aListener, fEventModifier aModifier)
    {
    }
    
	public boolean supportCaching()
	{
		return false;
	}
	
	/**
	 * Updates an event in the channel
	 * 
	 * @param anEvent Event to be updated.
	 */
	public synchronized void updateEvent(fBaseEvent anEvent) throws fException
	{
		// Replaces the event object in the entry for anEvent's key and restamps TIME, so that
		// entry's TTL countdown restarts. Any failure in the lookup is reported as an fException
		// with a fixed message.
		try
		{
			int indexFound = inmem.findIdx(anEvent.getKey());
	
			fReliableStore oldEvt = (fReliableStore)inmem.elementAt(indexFound);
			oldEvt.anEvent = anEvent;
			oldEvt.TIME = fTimer.getTicks();
		}		
		catch(Exception e)
		{
			throw new fException("Event not found in store");
		}
	}

	public long getPercentFree()
	{	
		return 0;
	}

	/**
	 * Removes a single entry, as getEvent does for one expired key, passing it to super.del only
	 * when someone is listening. Returns 1 and lowers myStorageSpace by its size when inmem.remove
	 * yields an entry, 0 otherwise.
	 */
	public synchronized int purgeEvents(long i)
	{
		fReliableStore oldEvt = (fReliableStore)inmem.remove(i);
		// only if there is an interest should we release the reference
		if ((myIndexManager != null && myIndexManager.hasInterest() || myPurgeListener != null) && oldEvt != null)
		{	
			fBaseEvent e = oldEvt.getEvent();
			if (e != null)
				super.del(e);
		}
	
		
		if (oldEvt != null)
		{
			myStorageSpace -= oldEvt.mySize;
		
			return 1;
		}
		else
		return 0;
	

	}
}
