/*
 * Keeps events in one append-only file, named from the channel with a ".mem" suffix, and holds an
 * ordered in-memory index, inmem, of per-event records carrying key, file offset, byte size, store
 * time and an optionally cached event. Each write appends a four-byte marker, a millisecond
 * timestamp, the factory type id and the serialized event. A purge overwrites that marker with
 * zeros in place and adds the entry's size to the free-space count, and performMaintenance
 * reclaims that space by copying loadable entries into a fresh file and swapping it in. On
 * construction, init either reloads an existing file, resyncing past corrupt regions, or creates
 * one headed by an eight-byte last key; the file is then mapped so the header key can be rewritten
 * later. myFileOutPtr is the file offset of the next entry and is shared by the writers, the
 * failure path and reInit, and most public methods synchronize on the manager.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventDataInput;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The persistant event manager is an implementation of the fEventManager using a
 * disk based store for the events. Events are appended to the store file and
 * purged entries are zeroed in place.
 * 
 */
public class fPersistantEventManager extends fBufferedEventManager
{
    /**
     * Four zero bytes that removeEvent writes over an entry's marker. On reload, restoreEvent
     * reads that zero start word as a purged entry.
     */
    private static final byte[] myZero = new byte[4];
    /**
     * Written at the head of every entry by both writeEvent overloads. resync scans the raw file
     * for this exact four-byte sequence to realign the reload stream after a corrupt entry.
     */
    private static final byte[] marker = new byte[4];
    static
    {
        marker[0] = 0x45;
        marker[1] = 0x46;
        marker[2] = 0x47;
        marker[3] = 0x48;
    }


    /**
     * When true, restoreEvent loads zeroed (purged) entries as live ones and counts them. Only the
     * recovery constructor can set it; the full constructor forces it to false.
     */
    private final boolean restorePurgedEvents;

    /**
     * Number of purged entries revived during the reload. init resets it, and main prints it in
     * recover mode.
     */
    int restoredEvents;

    /**
     * Constructor used to create a basic event store, note the channel Name will
     * be used for the file location
     * 
     * @param aChannelName
     *            the name of the file to store wrt the canon
     * @param aFactory
     *            the factory used to construct the events
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory)
    {
        // Delegates with recovery off, so entries zeroed by earlier purges stay purged on reload.
        this(aChannelName, aFactory, false);
    }

    /**
     * Recovery constructor used by main. syncWrites, index manager, TTL and capacity are left to
     * the superclass. lastKey comes from the file header when a file already exists.
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory, boolean recover)
    {
        super(sPeristent, aFactory, parseFileName(aChannelName));
        // Must be set before init, because init runs the reload and restoreEvent reads this flag
        // for every entry it parses.
        restorePurgedEvents = recover;
        init();
        // Mapping is done after init so that the random-access handle opened there is the one that
        // gets mapped.
        myMappedBuffer = map(myFileIn);
    }

    /**
     * Constructor used by the store factory: the file, factory, keys, index manager, limits,
     * sync, caching and buffering all come from the attributes. Reads are buffered when a buffer
     * size is given.
     * 
     * @param aAttributes
     *            the attributes of the store
     */
    public fPersistantEventManager(fStoreAttributes aAttributes)
    {
        // A buffer size above zero both enables buffered reads and supplies their size. For
        // example, 8192 gives enableBufferedReads true with 8192 bytes, while zero or a negative
        // value disables buffering.
        this(aAttributes.getFileName(), aAttributes.getEventFactory(), aAttributes.getInitialID(), aAttributes.getIndexManagement(),
                aAttributes.getTtl(), aAttributes.getCapacity(), aAttributes.isSyncWrites(), aAttributes.isAllowCaching(),
                aAttributes.getBufSize() > 0, aAttributes.getBufSize(), aAttributes.isCacheOnReload());
    }

    /**
     * Constructor used to pass in the last key but uses the same canon file as
     * the filename
     * 
     * @param aChannelName
     *            the name of the file to store wrt the canon
     * @param aFactory
     *            the factory used to construct the events
     * @param lastKey
     *            the last key used previously by the constructor of the event
     *            broker, used to make sure that the keys do not overlap
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory, long lastKey)
    {
        // Supplies no index manager, zero TTL and zero capacity, and leaves writes unsynced.
        this(aChannelName, aFactory, lastKey, null, 0, 0, false);
    }

    /**
     * Full constructor to be used in Universal and Enterprise Layers
     * 
     * @param aChannelName
     *            the name of the file to store wrt the canon
     * @param aFactory
     *            the factory used to construct the events
     * @param lastKey
     *            the last key used previously by the constructor of the event
     *            broker, used to make sure that the keys do not overlap
     * @param aManager
     *            the Index Manager to notify on add/updates/deletes of events
     * @param storageTTL
     *            the Time to live for the underlying storage
     * @param stgCapacity
     *            the storage capacity
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory, long lastKey,
            fIndexManagement aManager, long storageTTL, long stgCapacity)
    {
        this(aChannelName, aFactory, lastKey, aManager, storageTTL, stgCapacity, false);
    }

    /**
     * Full constructor to be used in Universal and Enterprise Layers
     * 
     * @param aChannelName
     *            the name of the file to store wrt the canon
     * @param aFactory
     *            the factory used to construct the events
     * @param lastKey
     *            the last key used previously by the constructor of the event
     *            broker, used to make sure that the keys do not overlap
     * @param aManager
     *            the Index Manager to notify on add/updates/deletes of events
     * @param storageTTL
     *            the Time to live for the underlying storage
     * @param stgCapacity
     *            the storage capacity
     * @param syncWrites
     *            flag indicating whether sync on write should be enabled
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory, long lastKey,
            fIndexManagement aManager, long storageTTL, long stgCapacity, boolean syncWrites)
    {
        // Caching, buffered reads and buffer size fall back to the static defaults of
        // fBufferedEventManager, and reloaded events are not cached.
        this(aChannelName, aFactory, lastKey, aManager, storageTTL, stgCapacity, syncWrites, fBufferedEventManager.getAllowCaching(), fBufferedEventManager.getEnableBufferedReads(), fBufferedEventManager.getBufferSize(), false);
    }

    /**
     * Full constructor to be used in Universal and Enterprise Layers
     * 
     * @param aChannelName
     *            the name of the file to store wrt the canon
     * @param aFactory
     *            the factory used to construct the events
     * @param lastKey
     *            the last key used previously by the constructor of the event
     *            broker, used to make sure that the keys do not overlap
     * @param aManager
     *            the Index Manager to notify on add/updates/deletes of events
     * @param storageTTL
     *            the Time to live for the underlying storage
     * @param stgCapacity
     *            the storage capacity
     * @param syncWrites
     *            flag indicating whether sync on write should be enabled
     * @param allowCaching indicate if caching is allowed
     * @param enableBufferedReads indicates if buffering reads  
     * @param bufferSize the buffer size
     * @param cacheReloadedEvents flag indicating whether on startup to cache events
     */
    public fPersistantEventManager(String aChannelName, fBaseEventFactory aFactory, long lastKey,
            fIndexManagement aManager, long storageTTL, long stgCapacity, boolean syncWrites, boolean allowCaching, 
            boolean enableBufferedReads,int bufferSize,boolean cacheReloadedEvents)
    {
        super(sPeristent, aFactory, parseFileName(aChannelName),allowCaching,enableBufferedReads,bufferSize);
        this.syncWrites = syncWrites;
        myIndexManager = aManager;
        myTTL = storageTTL;
        myCapacity = stgCapacity;
        this.restorePurgedEvents = false;
        // lastKey and cacheReloadedEvents must be assigned before init. A new file is headed with
        // lastKey, while a reload overwrites lastKey from the header, raises it to the highest key
        // found, and caches events only if the flag is set.
        this.lastKey = lastKey;
        this.cacheReloadedEvents = cacheReloadedEvents;
        init();
        myMappedBuffer = map(myFileIn);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#init()
     */
    protected void init()
    {
        // Opens or creates the store. An existing file is opened read-write and loader rebuilds
        // inmem and the space counters from it. Otherwise parent directories are made and an empty
        // file is opened. Either way, a separate output stream on the same path is then opened for
        // writing entries.
        restoredEvents = 0;
        boolean loadNewFile = true;
        File temp = new File(myFileName + ".mem");
        // Both counters start at zero because loader adds each parsed entry's size to them.
        myStorageSpace = 0;
        myFreeSpace = 0;
        if (fFile.exists(temp))
        {
            try
            {
                myFileIn = fFile.openRandomAccessFile(temp, "rw");
                myInputStream = new fEventDataInput(myFileIn);
                loader();
                log(fLogger.sInformative, "File free space ratio = " + getPercentFree() + "%");
                loadNewFile = false;
            }
            catch (Exception err)
            {
                // If the reload throws, loadNewFile stays true, so the block below handles the
                // file as new.
                fLogger.log.report(fLogger.sFatal, err);
            }
        }
        else
        {
            try
            {
                makeDirectories(temp);
                myFileIn = fFile.openRandomAccessFile(temp, "rw");
                myInputStream = new fEventDataInput(myFileIn);
            }
            catch (Exception err)
            {
                fLogger.log.report(fLogger.sFatal, err);
            }
        }

        try
        {
            myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
            myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut, getBufferSize()));
            if (loadNewFile)
            {
                // A new file begins with the eight-byte last key, so the first entry starts at
                // offset 8 and myFileOutPtr is set to match.
                myOutputStream.writeLong(lastKey);
                myOutputStream.flush();
                myFileOutPtr = 8;
            }
            else
            {
                // For a reloaded file, the next entry goes at the current file length.
                myFileOutPtr = temp.length();
            }
            // Registration is paired with delMemoryUser in close.
            fMemoryManager.getInstance().addMemoryUser(this);
        }
        catch (Exception err)
        {
            log(fLogger.sFatal, "Unable to open data file for write.. ");
        }
    }

    /**
     * Reopens the store after performMaintenance has renamed the copied file into place. Unlike
     * init, it does not reload: inmem already holds only the copied records, whose POS values were
     * rewritten by the copying writeEvent. It ends by remapping the file and clearing IOClosed.
     */
    private void reInit()
    {
        File temp = new File(myFileName + ".mem");

        try
        {
            myFileIn = fFile.openRandomAccessFile(temp, "rw");
            myInputStream = new fEventDataInput(myFileIn);
            // Storage is taken as the whole file length, header included, and free space as zero
            // because the copy holds only live entries. For example, a header plus three 100-byte
            // entries gives 308, whereas loader counts entry bytes only.
            myStorageSpace = myFileIn.length();
            myFreeSpace = 0;
            log(fLogger.sInformative, "File free space ratio = " + getPercentFree() + "%");
        }
        catch (Exception err)
        {
            log(fLogger.sFatal, err);
        }

        try
        {
            myFileOut = fFile.openFileOutputStream(myFileName + ".mem", true);
            myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut, getBufferSize()));
            myFileOutPtr = temp.length();
        }
        catch (Exception err)
        {
            log(fLogger.sFatal, err);
        }
    
        myMappedBuffer = map(myFileIn);
        
        IOClosed = false;
    }
    
    /**
     * This makes sure that the file is deleted and closed correctly
     */
    public void destroy(boolean delete)
    {
        // Closing first releases the handles and the mapping before the file is deleted, and the
        // superclass destroy runs last.
        close();
        if (delete)
        {
            File file = new File(myFileName + ".mem");
            if (file.exists())
            {
                if (file.delete())
                {
                    log(fLogger.sLog, "File " + myFileName + ".mem has been deleted");
                }
                else
                {
                    log(fLogger.sLog, "File " + myFileName + ".mem has failed to be deleted");
                }
            }
        }
        super.destroy(delete);
    }

    public synchronized void close()
    {
        super.close();        
        // The mapping is released before closeAllIO closes the handle it was made from.
        if(myMappedBuffer!=null)unmap(myFileIn,myMappedBuffer); 
        closeAllIO();
        fEventManager.fPersistentStore temp;
        // Cached event references are dropped so they can be collected, and then every record is
        // removed from inmem.
        for (int i=0;i<inmem.size();i++)
        {
            temp = (fPersistentStore) inmem.elementAt(i);
            if (temp.anEvent != null)
            {
                temp.anEvent = null;
                temp.cacheTime=0L;
            }
        }
        inmem.removeAllElements();
        fMemoryManager.getInstance().delMemoryUser(this);
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#containsEvent(long)
     */
    public synchronized boolean containsEvent(long EID)
    {
        // Answers from the in-memory index alone. It neither reads the file nor checks the TTL.
        fEventManager.fPersistentStore temp = (fEventManager.fPersistentStore) inmem.get(EID);
        if (temp != null)
        {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#purgeEvents(long,
     * long)
     */
    public synchronized int purgeEvents(long sEID, long eEID)
    {
        return purgeEvents(sEID, eEID, true);
    }

    /**
     * @param sEID
     *            start EID
     * @param eEID
     *            end EID
     * @param dispatchToIndex
     *            dispatch the purge calls to the index management
     * @return number of events purged
     */
    public synchronized int purgeEvents(long sEID, long eEID, boolean dispatchToIndex)
    {
        // Clamps the requested range to the stored keys. For example, with keys 100..200 stored, a
        // request for 50..150 becomes 100..150, and a range that ends up inverted returns 0.
        long sidx = getFirstStoredKey();
        long eidx = getLastStoredKey();
        int val = 0;
        if (sEID > sidx)
        {
            sidx = sEID;
        }
        if (eEID < eidx)
        {
            eidx = eEID;
        }
        fEventManager.fPersistentStore cevent = null;
        if (eidx < sidx)
        {
            return val;
        }
        // Finds the first record inside the range, by exact key or else by findNextNearest. A
        // returned index of zero or one past the end is not used, and the key is then advanced by
        // one before retrying.
        while ((cevent == null) && (sidx <= eidx) && isActive)
        {
            cevent = (fEventManager.fPersistentStore) inmem.find(sidx);
            if (cevent == null)
            {
                try
                {
                    int locidx = inmem.findNextNearest(sidx);
                    if ((locidx > 0) && (locidx < inmem.size()))
                    {

                        cevent = (fEventManager.fPersistentStore) inmem.elementAt(locidx);
                    }
                }
                catch (Exception e)
                {
                    fLogger.println(e);
                }
                if (cevent != null)
                {
                    sidx = cevent.getKey();
                }
                else
                {
                    sidx++;
                }
            }
        }
        int startIdx = 0;
        if (cevent != null)
        {
            // startIdx is kept so that every record visited by the loop can be taken out of inmem
            // with a single removeBlock afterwards.
            startIdx = inmem.findIdx(cevent.KEY);
            int idx = startIdx;
            // Whole-store shortcut: when the file has grown past sMaxFileSize, the range covers
            // every stored key, and there is no interested index manager or a purge listener is
            // set, reset() replaces the per-entry zeroing. The count reported is the index size
            // before the reset.
            if ((myFileOutPtr > sMaxFileSize) && (sidx == getFirstStoredKey()) && (eidx == getLastStoredKey()) && ((myIndexManager == null) || (myIndexManager.hasInterest() == false)||(myPurgeListener!=null)))
            {
                val = inmem.size();
                reset();
                return val;
            }
            while ((sidx <= eidx) && (inmem.size() >= idx) && isActive)
            {
                // The notification is made while the record still holds its event and before its
                // marker is zeroed, so the event can still be obtained for the listener.
                if (((myIndexManager != null) && (myIndexManager.hasInterest() == true))||(myPurgeListener!=null))
                {
                    super.del(getEvent(cevent), dispatchToIndex);
                }
                try
                {
                    cevent.anEvent = null;
                    removeEvent(cevent);
                    val++;
                    idx++;
                    // Moving past the last record makes this step fail, and the catch then ends
                    // the loop by pushing sidx beyond eidx.
                    cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                    if (cevent != null)
                    {
                        sidx = cevent.KEY;
                    }
                }
                catch (Exception e)
                {
                    sidx = eidx + 1;
                }
            }
            if (isActive)
            {
                // idx has moved one past the last purged record, so it is stepped back before the
                // block startIdx..idx is removed. For example, purging indices 3, 4 and 5 leaves
                // idx at 6, and block 3..5 is removed.
                idx = idx - 1;
                inmem.removeBlock(startIdx, idx);
            }
        }
        return val;
    }

    /**
     * Uses the same range clamp and first-record search as the range purge, but removes only
     * records whose loaded event matches aFilter. A record whose event cannot be loaded counts as
     * non-matching and is kept.
     */
    public synchronized int purgeEvents(long startEID, long endEID, fFilter aFilter)
    {
        long sidx = getFirstStoredKey();
        long eidx = getLastStoredKey();
        int val = 0;
        if (startEID > sidx)
        {
            sidx = startEID;
        }
        if (endEID < eidx)
        {
            eidx = endEID;
        }
        fEventManager.fPersistentStore cevent = null;
        if (eidx < sidx)
        {
            return val;
        }
        while ((cevent == null) && (sidx <= eidx) && isActive)
        {
            cevent = (fEventManager.fPersistentStore) inmem.find(sidx);
            if (cevent == null)
            {
                try
                {
                    int locidx = inmem.findNextNearest(sidx);
                    if ((locidx > 0) && (locidx < inmem.size()))
                    {
                        cevent = (fEventManager.fPersistentStore) inmem.elementAt(locidx);
                    }
                }
                catch (Exception e)
                {
                    fLogger.println(e);
                }
                if (cevent != null)
                {
                    sidx = cevent.getKey();
                }
                else
                {
                    sidx++;
                }
            }
        }
        if (cevent != null)
        {
            int idx = inmem.findIdx(cevent.KEY);
            while ((sidx <= eidx) && (inmem.size() >= idx) && isActive)
            {
                boolean delevent = false;
                fBaseEvent tempEvent = getEvent(cevent);
                if (tempEvent != null)
                {
                    delevent = aFilter.isMatch(tempEvent);
                }
                if (delevent)
                {
                    if ((myPurgeListener != null) || ((myIndexManager != null) && (myIndexManager.hasInterest() == true)))
                    {
                        // Uses the single-argument del, unlike the range purge, which passes
                        // dispatchToIndex.
                        super.del(getEvent(cevent));
                    }
                    try
                    {
                        cevent.anEvent = null;
                        removeEvent(cevent);
                        // Removing at idx shifts the following records down, so idx is advanced
                        // only when a record is kept.
                        inmem.remove(idx);
                        val++;
                    }
                    catch (Exception e)
                    {
                        sidx = eidx + 1;
                    }
                }
                else
                {
                    idx += 1;
                }
                // Once idx reaches the end of the index, sidx is pushed past eidx to stop the
                // loop.
                if (idx < inmem.size())
                {
                    cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                    if (cevent != null)
                    {
                        sidx = cevent.KEY;
                    }
                }
                else
                {
                    sidx = eidx + 1;
                }
            }
        }
        return val;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#purgeEvents(long)
     */
    public synchronized int purgeEvents(long EID)
    {
        // The record is taken out of the index first. Listeners are told only if it existed and
        // its event could be loaded, and then its file entry is zeroed; the result is 1 or 0.
        fEventManager.fPersistentStore tempEvent = (fEventManager.fPersistentStore) inmem.remove(EID);
        if (((myPurgeListener != null) || ((myIndexManager != null) && (myIndexManager.hasInterest() == true)))&&(tempEvent!=null))
        {
            fBaseEvent temp = getEvent(tempEvent);
            if (temp != null)
            {
                super.del(temp);
            }
        }
        if (tempEvent != null)
        {
            tempEvent.anEvent = null;
            removeEvent(tempEvent);
            return 1;
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#checkCapacity(
     * long)
     */
    public synchronized long checkCapacity(long maxCapacity)
    {
        // Keeps the newest maxCapacity records by extracting the oldest ones from the front. For
        // example, with 1000 records and a limit of 800, extractBlock(0, 199) is called. The
        // method returns the first remaining key, or 0 when the block is null or the manager goes
        // inactive partway.
        long sidx = maxCapacity;
        if (inmem.size() > sidx)
        {
            fEventManager.fPersistentStore cevent;
            Object[] purgedEvents = inmem.extractBlock(0, (int) ((inmem.size() - sidx) - 1));
            if (purgedEvents == null)
            {
                log(fLogger.sInformative, "We received a null block from the vector: Size = " + sidx + " vectorSize = "
                        + inmem.size());
                return 0;
            }
            for (int i = 0; i < purgedEvents.length; i++)
            {
                cevent = (fEventManager.fPersistentStore) purgedEvents[i];
                if ((myPurgeListener != null) || ((myIndexManager != null) && (myIndexManager.hasInterest() == true)))
                {
                    super.del(getEvent(cevent), false);
                }
                cevent.anEvent = null;
                removeEvent(cevent);
                // Clears the slot so the extracted array no longer references the record.
                purgedEvents[i] = null;
                if (!isActive)
                {
                    return 0L;
                }

            }
        }
        return getFirstStoredKey();
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#checkTTL(long)
     */
    public synchronized long checkTTL(long storageTTL)
    {
        // The first loop skips leading records whose TIME + storageTTL is still ahead of now, and
        // the second counts the expired run that follows. For example, with TTL 100, now 1000 and
        // TIMEs 950, 850, 800, 990, startIdx is 1 and endIdx is 2, so keys at indices 1..2 are
        // purged and 2 is returned. The range purge passes false, so the index manager is not sent
        // the purge.
        long removedEvents = 0;
        if (inmem.size() > 0)
        {
            if (myEnableAutoPurge)
            {
                int idx = 0;
                int startIdx = 0;
                int endIdx = 0;
                long currentTicks = fTimer.getTicks();
                // skip the leading events that have not yet expired
                while ((idx < inmem.size()) && (((fEventManager.fPersistentStore) inmem.elementAt(idx)).TIME + storageTTL > currentTicks))
                {
                    startIdx = idx + 1;
                    endIdx = idx + 1;
                    idx++;
                }
                if (idx >= inmem.size())
                {
                    // Every record is still within its TTL.
                    return 0;
                }
                // count the expired events that follow
                while ((idx < inmem.size()) && (((fEventManager.fPersistentStore) inmem.elementAt(idx)).TIME + storageTTL < currentTicks))
                {
                    endIdx = idx;
                    removedEvents++;
                    idx++;
                }
                fEventManager.fPersistentStore cevent = (fEventManager.fPersistentStore) inmem.elementAt(startIdx);
                long startKey = cevent.KEY;
                cevent = (fEventManager.fPersistentStore) inmem.elementAt(endIdx);
                long endKey = cevent.KEY;
                purgeEvents(startKey, endKey, false);
            }
        }
        return removedEvents;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#getEventTimeStored
     * (long)
     */
    public synchronized long getEventTimeStored(long aKey) throws fException
    {
        // TIME is in ticks: getTicks is used at write time, and the stored milliseconds are
        // converted back to ticks on reload.
        fEventManager.fPersistentStore cevent = (fEventManager.fPersistentStore) inmem.get(aKey);
        if (cevent != null)
        {
            return cevent.TIME;
        }
        throw new fException("getEventTimeStored: Event does not exist");
    }

    /**
     * Returns the key of the record just before aKey in index order. It returns -1 when the
     * computed index falls below zero, as it does when aKey is at index 0.
     */
    public long getPreviousKey(long aKey)
    {
        int idx;
        idx = inmem.findIdx(aKey) - 1;
        if (idx > -1)
        {
            fEventManager.fPersistentStore previous = (fEventManager.fPersistentStore) inmem.elementAt(idx);
            return previous.KEY;
        }
        return -1;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvavio.foundation.persist.fEventManager#getEvent
     * (long)
     */
    public synchronized fBaseEvent getEvent(long EID)
    {
        // Applies the TTL lazily: if the record has expired and auto purge is on, it is purged now
        // and null is returned. A cached event has its cacheTime refreshed, which keeps
        // maintainCache from dropping it; otherwise the event is loaded via getEvent(cevent).
        fBaseEvent returnEvent = null;
        fEventManager.fPersistentStore cevent = (fEventManager.fPersistentStore) inmem.get(EID);
        if (cevent != null)
        {
            if (myTTL > 0)
            {
                if (((cevent.TIME + myTTL) < fTimer.getTicks()) && myEnableAutoPurge)
                {
                    purgeEvents(EID);
                    return returnEvent;
                }
            }
            if (cevent.anEvent != null)
            {
                cevent.cacheTime = fTimer.getTicks();
                return cevent.anEvent;
            }
            return getEvent(cevent);
        }
        return returnEvent;
    }

    /**
     * Fills events in key order from sidx and returns how many slots were filled. It stops when
     * the array is full, the index ends, or more than 10MB of entry bytes have been gathered. With
     * a TTL and auto purge on, expired records are skipped and fill no slot.
     */
    public int getEvents(long sidx, Object[] events)
    {
        long eidx = getLastStoredKey();
        long firstKey = getFirstStoredKey();

        if (sidx > firstKey)
        {
            firstKey = sidx;
        }
        if ((sidx > eidx) || (inmem.size() == 0))
        {
            return 0;
        }

        fEventManager.fPersistentStore cevent = null;
        while ((cevent == null) && (firstKey <= eidx) && isActive)
        {
            try
            {
                // If no record results, the exception or null is absorbed and the search moves on
                // to the next key.
                int locidx = inmem.findNextNearest(firstKey);
                cevent = (fEventManager.fPersistentStore) inmem.elementAt(locidx);
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
            if (cevent == null)
            {
                firstKey++;
            }
        }
        int size = 0;
        int max = events.length;
        int totalSize = 0;

        if (cevent != null)
        {
            int idx = inmem.findIdx(cevent.KEY);
            while ((idx < inmem.size()) && (size < max) && isActive)
            {
                if (myTTL > 0)
                {
                    // expired events are skipped when auto purge is enabled
                    if (((cevent.TIME + myTTL) >= fTimer.getTicks()) || !myEnableAutoPurge)
                    {
                        fBaseEvent ev = getEvent(cevent);
                        if (ev != null)
                        {
                            events[size++] = ev;
                            // The limit counts on-disk entry sizes. For example, with 1048576-byte
                            // entries, ten entries total exactly 10485760, which is not over, so
                            // the eleventh triggers the return with 11 events.
                            totalSize = totalSize + cevent.SIZE;
                            // stop once more than 10MB has been gathered
                            if (totalSize > 10485760)
                            {
                                return size;
                            }
                        }
                        else
                        {
                            log(fLogger.sFatal,
                                    "Event unable to be loaded from store for EID:" + cevent.KEY);
                        }
                    }
                }
                else
                {
                    fBaseEvent ev = getEvent(cevent);
                    if (ev != null)
                    {
                        events[size++] = ev;
                        totalSize = totalSize + cevent.SIZE;
                        if (totalSize > 10485760)
                        {
                            return size;
                        }
                    }
                    else
                    {
                        log(fLogger.sFatal,
                                "Event unable to be loaded from store for EID:" + cevent.KEY);
                    }
                }
                idx++;
                if (idx < inmem.size())
                {
                    cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                }
            }
        }
        return size;
    }
    
    /**
     * With reverse set, the starting record is located with findPreviousNearest. From there the
     * records are walked upward through the index exactly as in getEvents, but without the 10MB
     * cap and without the empty-index check.
     */
    public int getEvents(long sidx, Object[] events, boolean reverse)
    {
        if (!reverse)
        {
            return getEvents(sidx, events);
        }
        long eidx = getLastStoredKey();
        long firstKey = getFirstStoredKey();
        if (sidx > firstKey)
        {
            firstKey = sidx;
        }

        if (sidx > eidx)
        {
            return 0;
        }

        fEventManager.fPersistentStore cevent = null;
        while ((cevent == null) && (firstKey <= eidx) && isActive)
        {
            try
            {
                int locidx = inmem.findPreviousNearest(firstKey);
                cevent = (fEventManager.fPersistentStore) inmem.elementAt(locidx);
            }
            catch (Exception e)
            {
                fLogger.println(e);
            }
            if (cevent == null)
            {
                firstKey++;
            }
        }
        int size = 0;
        int max = events.length;
        if (cevent != null)
        {
            int idx = inmem.findIdx(cevent.KEY);
            while ((idx < inmem.size()) && (size < max) && isActive)
            {
                if (myTTL > 0)
                {
                    if (((cevent.TIME + myTTL) >= fTimer.getTicks()) || !myEnableAutoPurge)
                    {
                        fBaseEvent ev = getEvent(cevent);
                        if (ev != null)
                        {
                            events[size++] = ev;
                        }
                        else
                        {
                            log(fLogger.sFatal,"Event unable to be loaded from store for EID:" + cevent.KEY);
                        }
                    }
                }
                else
                {
                    fBaseEvent ev = getEvent(cevent);
                    if (ev != null)
                    {
                        events[size++] = ev;
                    }
                    else
                    {
                        log(fLogger.sFatal,"Event unable to be loaded from store for EID:" + cevent.KEY);
                    }
                }
                idx++;
                if (idx < inmem.size())
                {
                    cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                }
            }
        }
        return size;
    }

    /**
     * This method returns false as the persistent event manager does not support
     * caching 
     */
    public boolean supportCaching()
    {
        return false;
    }
    
    /**
     * Drops cached events whose cacheTime is more than cacheTime ticks old. It returns the ticks
     * until the oldest remaining cached event becomes due, or -1 when none remain. hasCachedEvents
     * is cleared first and set again only if something is still cached, so the next call can skip
     * the scan.
     */
    public synchronized long maintainCache(long cacheTime)
    {
        long minAge = -1L;
        if (hasCachedEvents)
        {        
            hasCachedEvents=false;
            long currentTime=fTimer.getTicks();
            fEventManager.fPersistentStore cevent;
            for (int idx = 0; idx<inmem.size();idx++)
            {
                cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                if (cevent.anEvent != null)
                {
                    if (cevent.cacheTime+cacheTime<currentTime)
                    {
                        cevent.anEvent = null;
                        cevent.cacheTime=0;
                    }
                    else
                    {
                        // Item will get released next time
                        hasCachedEvents=true;
                        if (minAge > cevent.cacheTime | minAge == -1L)
                        {
                            minAge = cevent.cacheTime;
                        }
                    }
                }
            }
        }
        if (minAge != -1L)
        {
            // Turns the oldest cache stamp into a remaining delay. For example, cacheTime 500, now
            // 1000 and an oldest stamp of 800 give 800 + 500 - 1000 = 300.
            minAge += cacheTime - fTimer.getTicks();
        }
        return minAge;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#putEvent(com.
     * zalvavio.foundation.io.fBaseEvent)
     */
    public synchronized boolean putEvent(fBaseEvent anEvent)
    {
        // The event is appended to the file first, then indexed, then added to the superclass. If
        // indexing or the superclass add fails, the written entry is zeroed again. Failures are
        // logged and turned into a false return rather than thrown.
        boolean result = false;
        fEventManager.fPersistentStore cevent = null;
        try
        {
            cevent = writeEvent(anEvent);
            inmem.add(cevent);
            super.add(anEvent);
            result = true;
        }
        catch (Exception e)
        {
            if (cevent != null)
            {
                removeEvent(cevent);
            }
            if (fLogger.canLog(fLogger.sFatal))
            {
                log(fLogger.sFatal, "ID: " + anEvent.getKey() + ", " + e.getMessage());
            }
            else if(fLogger.canLog(fLogger.sSuccess))
            {
                log(fLogger.sFatal, "ID: " + anEvent.getKey() + ", " + e.getMessage());
                log(fLogger.sFatal, e);
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#performMaintenance
     * (java.lang.String, fMaintenanceListener, fEventModifier)
     */
    public void performMaintenance(String aFileName, fMaintenanceListener aListener, fEventModifier aModifier)
    {
        // Rewrites every loadable event, optionally passed through aModifier, into
        // "<name>_new.mem" using a temporary manager. Records that cannot be loaded or copied are
        // dropped from inmem. The old file is then closed and deleted, the new one is renamed to
        // "<name>.mem", and reInit reopens it. A non-null aFileName moves the store to that name.
        super.performMaintenance(aFileName, aListener, aModifier);
        enableBuffering();
        long moved = 0;
        if (fLogger.canLog(fLogger.sSuccess))
        {
            log(fLogger.sSuccess, "Starting to perform maintenance");
        }

        String myName = myFileName;
        if (aFileName != null)
        {
            myName = aFileName;
        }
        File temp = new File(myName + "_new");
        if (fFile.exists(temp))
        {
            if (!temp.delete())
            {
                fLogger.println("Persistent> Unable to delete previous temporary file : " + temp.getName());
            }
        }
        // The temporary manager's name ends in "_new", so its file is exactly newName below. It is
        // headed with the current lastKey.
        fPersistantEventManager newMan = new fPersistantEventManager(myName + "_new", myFactory, lastKey);

        boolean oldAllow = allowCaching;
        // Caching is off for both managers so that loading every event here does not fill the
        // cache.
        allowCaching = false; // ensure no caching while performing maintenance
        newMan.allowCaching = false;
        long nextUpdate = System.currentTimeMillis()+2000L;

        fBaseEvent anEvent = null;
        for (int idx = 0;idx<inmem.size();idx++)
        {
            fEventManager.fPersistentStore cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
            anEvent = getEvent(cevent);
            boolean copied = false;
            if (anEvent != null)
            {
                try
                {
                    if (aModifier != null)
                    {
                        anEvent = aModifier.modify(anEvent);
                    }
                    // The possibly modified event is placed in the record so the copying
                    // writeEvent can serialize it. That overload keeps the original store time and
                    // rewrites POS and SIZE to the new file's layout.
                    cevent.anEvent = anEvent;
                    newMan.writeEvent(cevent);
                    moved++;
                    copied = true;
                }
                catch (Exception e)
                {
                	fLogger.println(e);
                }
            }
            // The event is released straight after copying so it is not left cached.
            cevent.anEvent=null;
            if (!copied)
            {
                // Removal shifts later records down, so idx is stepped back to revisit the same
                // slot.
                inmem.remove(idx);
                idx--;
            }
            if ((aListener != null) && (nextUpdate < System.currentTimeMillis()))
            {
                // Progress is reported with the current index, at most once every two seconds.
                aListener.status(this, idx);
                nextUpdate = System.currentTimeMillis()+2000L;
            }
        }
        allowCaching = oldAllow;
        try
        {
            // The copying writeEvent does not flush, so the buffered tail is flushed once here
            // before the close.
            newMan.myOutputStream.flush();
        }
        catch (IOException e)
        {
            checkIOException(e);
            log(fLogger.sFatal, e);
        }
        newMan.close();

        // The mapping is released before the handle it came from is closed.
        if(myMappedBuffer!=null)unmap(myFileIn,myMappedBuffer);
        
        try
        {
            if (myFileIn != null)
            {
                myFileIn.close();
            }
            if (myFileOut != null)
            {
                myFileOut.close();
            }
        }
        catch (Exception e)
        {
            log(fLogger.sFailure, e);
        }
        myFileIn = null;
        myFileOut = null;
        myInputStream = null;
        myOutputStream = null;

        String newName = myName + "_new.mem";
        File oldFileName = new File(myFileName + ".mem");
        File newFileName = new File(newName);
        if (fFile.exists(oldFileName))
        {
            // The old file is deleted before the rename. A failed rename is logged, and reInit
            // still reopens "<myName>.mem".
            oldFileName.delete();
        }
        if (!fFile.rename(newFileName, new File(myName + ".mem")))
        {
            log(fLogger.sFailure, "Unable to rename the new file");
        }
        myFileName = myName;
        reInit();

        if (fLogger.canLog(fLogger.sSuccess))
        {
            log(fLogger.sSuccess, "Finished performing maintenance for persistant store, Moved Events = " + moved);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#updateEvent(com
     * .zalvavio.foundation.io.fBaseEvent)
     */
    public synchronized void updateEvent(fBaseEvent aEvent) throws fException
    {
        // Zeros the old entry, appends the new version, and copies the new location, size and time
        // into the existing record, so the record keeps its place in inmem. A key that is not
        // indexed leaves the store unchanged. Any exception, including a write failure, is
        // rethrown as "Event not found in store".
        try
        {
            fEventManager.fPersistentStore temp = (fEventManager.fPersistentStore) inmem.find(aEvent.getKey());
            if (temp != null)
            {
                removeEvent(temp);
                fEventManager.fPersistentStore updated = writeEvent(aEvent);
                // cacheTime is reset, and anEvent holds the new event only when caching is
                // allowed, because writeEvent sets it only then.
                temp.cacheTime = 0;
                temp.POS = updated.POS;
                temp.SIZE = updated.SIZE;
                temp.TIME = updated.TIME;
                temp.anEvent = updated.anEvent;
            }
        }
        catch (Exception e)
        {
            throw new fException("Event not found in store");
        }
    }

    /*
     * Marks the stored event as purged by zeroing its marker in the file
     */
    private void removeEvent(fEventManager.fPersistentStore anEvent)
    {
        // Only the marker is zeroed. The entry body stays, so a reload still parses past it and
        // counts it as free space.
        try
        {
            // Locking the handle keeps the seek and write together, because the header update in
            // updateMappedId also seeks this handle.
            synchronized (myFileIn)
            {
                myFileIn.seek(anEvent.POS);
                myFileIn.write(myZero);
            }
            // Storage space is not reduced, so the free percentage rises with each purge until
            // maintenance runs.
            myFreeSpace += anEvent.SIZE;
        }
        catch (Exception e)
        {
            log(fLogger.sFailure, e);
        }
    }

    private fEventManager.fPersistentStore writeEvent(fBaseEvent anEvent) throws IOException
    {
        //We write out the events correctly, so that we can get the correct size and not throw an eof
        //as well as a format that we can lazily read..   
        long ptr = fTimer.currentTimeMillis();
        // SIZE is the growth of the stream's byte count across this write. For example, 500 before
        // and 600 after give 100, and myFileOutPtr advances by 100.
        long pos = myOutputStream.getByteCount();
        // if the event manager is completely broken then an IOException
        // will be thrown by this writeEvent(anEvent) method
        try
        {
            myOutputStream.write(marker);
            myOutputStream.writeLong(ptr);
            myOutputStream.writeInt(myFactory.getEventId(anEvent));
            anEvent.writeExternal(myOutputStream);
            myOutputStream.flush();
            syncStream();
        }
        catch (IOException e)
        {
            // if an IOException has been thrown all we can do is close the 
            // io streams and then attempt to reset the length of the file
            // back to a valid file pointer
            try
            {
                myOutputStream.close();
                myFileOut.close();
            }
            catch (Exception e2)
            {
                fLogger.println(e2);
            }
            // Truncates the file to myFileOutPtr, the end of the last fully recorded entry, which
            // drops the partly written bytes. The error is then reported to the application and
            // rethrown, so putEvent returns false.
            myFileIn.setLength(myFileOutPtr);
            fBaseApplication.getApplication().diskSpaceError("Failed to write event due to error " + e.getMessage());
            throw e;
        }
        fEventManager.fPersistentStore cevent = new fEventManager.fPersistentStore();
        cevent.KEY = anEvent.getKey();
        // POS uses myFileOutPtr rather than the stream count, because a reopened stream counts
        // from zero while myFileOutPtr is the real offset. For example, after reloading a
        // 5000-byte file the count is 0 but POS is 5000.
        cevent.POS = myFileOutPtr;
        cevent.SIZE = (int)(myOutputStream.getByteCount()-pos);
        cevent.TIME = fTimer.getTicks();
        if (allowCaching)
        {
            cevent.anEvent = anEvent;
            hasCachedEvents = true;
        }
        myStorageSpace += cevent.SIZE;
        myFileOutPtr+=cevent.SIZE;
        return cevent;
    }    
        
    /**
     * Make sure that the first ID in the file is correctly set. This method
     * must be syncronized, as the file channel wide and memory mapped buffer
     * both reference the same underlying file, so we need to be carefull not to
     * use a mix of these methods
     * 
     */
    public synchronized void updateEventId() throws IOException
    {
        // Writes the current lastKey into the eight-byte file header.
        updateMappedId(lastKey);
    }
    
    /**
     * Writes the header long at offset 0, through the mapped buffer when one exists and the
     * manager is active, and otherwise by seeking the random-access handle.
     */
    private void updateMappedId(long id) throws IOException
    {
        if ((myMappedBuffer!=null)&&isActive)
        {
            myMappedBuffer.position(0);
            myMappedBuffer.put(writeNativeLong(id));
        }
        else
        {
            myFileIn.seek(0L);
            myFileIn.write(writeNativeLong(id));
        }
    }

    /**
     * Copying overload, called from performMaintenance on the temporary manager. It keeps the
     * record's original store time, and if the serialized length differs from the stored SIZE it
     * logs the difference and adopts the new size. It does not flush, sync, update storage space
     * or change the cache.
     */
    private fEventManager.fPersistentStore writeEvent(fEventManager.fPersistentStore aStore) throws IOException
    {
        fBaseEvent anEvent = aStore.anEvent;
        long pos = myOutputStream.getByteCount();
        myOutputStream.write(marker);
        myOutputStream.writeLong(fTimer.convertTickToMillis(aStore.TIME));
        myOutputStream.writeInt(myFactory.getEventId(anEvent));
        anEvent.writeExternal(myOutputStream);
        long endPos = myOutputStream.getByteCount();
        if (aStore.SIZE != (endPos - pos))
        {
            log(fLogger.sFailure, "Mismatch in size between read/write of the event " + anEvent.getClass().toString() + " Read size = " + aStore.SIZE+" Write Size = "+(endPos-pos));
            aStore.SIZE = (int)(endPos-pos);
        }
        aStore.POS = myFileOutPtr;
        myFileOutPtr += aStore.SIZE;
    
        return aStore;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.zalvavio.foundation.persist.fEventManager#releaseStoreSpace(boolean)
     */
    public synchronized int releaseStoreSpace(boolean forceClear)
    {
        // Resets the cache inside each cached event, then drops cached events whose stamp is more
        // than 10000 ticks old, or every cached event whose stamp is before now when forceClear is
        // set. For example, at now 50000 an event stamped 45000 is kept unless forceClear is set.
        // The return is 0.
        if (hasCachedEvents)
        {        
            hasCachedEvents=false;
            long currentTime=fTimer.getTicks();
            fEventManager.fPersistentStore cevent=null;
            long diff = 10000;
            if (forceClear)
            {
                diff=0;
            }
            for (int idx = 0; idx<inmem.size();idx++)
            {
                cevent = (fEventManager.fPersistentStore) inmem.elementAt(idx);
                if (cevent.anEvent != null)
                {
                    cevent.anEvent.resetCache();
                    if (cevent.cacheTime+diff<currentTime)
                    {
                        cevent.anEvent = null;
                        cevent.cacheTime=0;
                    }
                    else
                    {
                        // Item will get released next time
                        hasCachedEvents=true;
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * Rebuilds inmem by reading the header key and then entries until the byte count reaches the
     * file length. Each failure marks the store corrupted. If fewer than 20 bytes separate the
     * failing entry's start from the end, the rest is taken as a partial final write and the loop
     * stops there. Otherwise resync skips to the next marker, and after 1000 failures the reload
     * is abandoned by setting size to 0.
     */
    private void loader()
    {     
        FileInputStream fInt = null;
        fEventInputStream TS = null;
        try
        {
            long now = fTimer.getTicks();
            fInt = fFile.openFileInputStream(myFileName + ".mem");
            TS = new fEventInputStream(new BufferedInputStream(fInt), getFactoryBufferSize());
            log(fLogger.sInformative, "Startup: Reloading file");
            lastKey = TS.readLong();
            // The handler is installed after the header read, so it covers fatal memory errors
            // while entries are being parsed.
            TS.setMemoryExceptionHandler(new fPersistantReloadExceptionHandler(TS));
            File temp = new File(myFileName + ".mem");
            long size = temp.length();
            int count = 0;
            while(TS.getByteCount()<size)
            {
                long reset = TS.getByteCount();
                try
                {
                    restoreEvent(TS);
                }
                // if any exceptions are throw perform a resync if we have more than 20 bytes to go
                catch (Exception e)
                {
                    e.printStackTrace();
                    count++;
                    setCorrupted(true);
                    // For example, in a 10000-byte file a failure at offset 9990 gives 10010,
                    // which is over the size, so the loop ends there; a failure at 9900 triggers a
                    // resync instead.
                    if((reset+20)>size)
                    {
                        // We assume that there is a partial write of the last 
                        // event written to the file (note that as we are unable to 
                        // re-sync with the data after this point this is the best 
                        // strategy we can use)
                        log(fLogger.sFailure, "Startup: Detected corrupt data at the end of file " 
                                + myFileName + ".mem. Will attempt to trim and remove it.");       
                        size = reset;
                    }
                    else
                    {
                        resync(TS);
                        if (TS.getByteCount() < temp.length())
                        {
                            // The details are logged for the first failure only, so a long corrupt
                            // stretch does not flood the log.
                            if (count == 1)
                            {
                                // we have detected possible corruption of the data
                                log(fLogger.sFailure, "Startup: Detected corrupt data at offset " + reset + " in " + myFileName
                                        + ".mem resync started. Scanning for valid entries.");
                                log(fLogger.sFailure, e);
                            }
                            else if (count >= 1000)
                            {
                                log(fLogger.sFailure, "Startup: Aborting reload of file " + myFileName
                                        + ".mem due to corruption in the underlying store.");
                                size = 0;
                            }
                        }
                    }

                }
            }
            long time = fTimer.getTicks()-now;
            float speedtest = time;
            if ((time != 0)&&(size>0))
            {
                // Integer division turns bytes into whole kilobytes first. For example, 2097152
                // bytes over 1000 ticks gives 2048, while a file under 1024 bytes gives 0, and the
                // log then omits the speed.
                speedtest = (((size/1024) * 1000) / speedtest);
            }
            if (speedtest != 0)
            {
                log(fLogger.sInformative, "Startup: Finished reloading file, events:" + inmem.size() + " at " + speedtest
                        + "KB/s ");
            }
            else
            {
                log(fLogger.sInformative, "Startup: Finished reloading file, events:" + inmem.size());
            }
        }
        catch (Exception err)
        {
            log(fLogger.sLog, err);
            log(fLogger.sLog, "Startup: Finsihed reloading file, events:" + inmem.size());
        }
        finally
        {
            try
            {
                TS.close();
                fInt.close();            
            }
            catch (Throwable e)
            {
                fLogger.println(e);
            }
        }
    }

    
    /**
     * Scans the raw file with a separate handle from the stream's current position for the next
     * full marker sequence. On a match, the stream is read forward byte by byte until its count
     * reaches the marker's start, so the next restoreEvent begins on an entry boundary. If no
     * marker is found, the stream is drained until a read fails, and that exception is swallowed
     * so the loader's loop can finish.
     */
    private void resync(fEventInputStream aStream) throws Exception
    {
        long position = aStream.getByteCount();
        RandomAccessFile searcher = null;
        try
        {
            searcher = fFile.openRandomAccessFile(myFileName + ".mem", "rw");
            searcher.seek(position);
            boolean found = false;
            byte val = 0;
            while ((searcher.length() > searcher.getFilePointer()) && (found == false))
            {
                // Reads until the first marker byte turns up or the file ends.
                while (val != marker[0])
                {
                    val = searcher.readByte();
                    if (searcher.length() == searcher.getFilePointer())
                    {
                        break;
                    }
                }
                if (val == marker[0])
                {
                    // Offset of the byte just read, which is where the candidate entry would
                    // start.
                    long startPos = searcher.getFilePointer() - 1;
                    if ((searcher.readByte() == marker[1]) && (searcher.readByte() == marker[2])
                            && (searcher.readByte() == marker[3]))
                    {
                        while(aStream.getByteCount()<startPos)
                        {
                            aStream.readByte();
                        }
                        found = true;
                    }
                    else
                    {
                        // A partial match restarts the scan one byte after the candidate, so a
                        // marker overlapping it is not missed.
                        searcher.seek(startPos + 1);
                        val = 0;
                    }
                }
            }
            if (!found)
            {
                // no further marker, drain the stream until it hits the end
                while (true)
                {
                    // This loop ends only when a read fails at the end of the stream, and the
                    // catch below absorbs that.
                    aStream.readByte();
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (searcher != null)
            {
                searcher.close();
            }
        }
    }
    
    /**
     * Parses one entry, purged or not, in full, so the stream always advances over the body.
     * lastKey is raised to the highest key seen, purged entries included. A live entry, or a
     * purged one when recovering, becomes a record whose POS is the entry start and whose SIZE is
     * the bytes consumed. A purged entry otherwise adds its length to both free and storage space.
     */
    private void restoreEvent(fEventInputStream aTS) throws ClassNotFoundException, IOException
    {
        long eventStartPoint = aTS.getByteCount();
        int check = aTS.readInt();
        long eventtime = aTS.readLong();
        int factoryId = aTS.readInt();
        // A start word that is neither zero (zeroed by removeEvent) nor the live marker value is
        // treated as corruption and handed to the loader's resync logic.
        if ((check != 0) && (check != 1162233672))
        {
            throw new IOException("Unknown start of stream :" + check);
        }

        fBaseEvent anEvent;
        try
        {
            // An unknown factory id is reported as an IOException, so the loader treats it like
            // any other corrupt entry.
            anEvent = myFactory.getEvent(factoryId);
        }
        catch (Exception err)
        {
            throw new IOException("Unknown Class ID");
        }
        anEvent.readExternal(aTS);
        if (anEvent.getKey() > lastKey)
        {
            lastKey = anEvent.getKey();
        }
        if ((restorePurgedEvents == true) && (check == 0))
        {
            // The entry is treated as live from here on; it is written back permanently only when
            // maintenance rewrites the file.
            check = 1162233672;
            restoredEvents++;
        }
        if (check != 0)
        {
            fEventManager.fPersistentStore cevent = new fEventManager.fPersistentStore();
            cevent.KEY = anEvent.getKey();
            cevent.POS = eventStartPoint;
            cevent.SIZE = (int)(aTS.getByteCount()-eventStartPoint);
            cevent.TIME = fTimer.convertMillisToTick(eventtime);
            if (anEvent.isOldVersion())
            {
                hasOldVersion = true;
            }
            // Reloaded events are cached only when the constructor asked for it; otherwise they
            // are loaded again on first access.
            if (cacheReloadedEvents)
            {
                cevent.anEvent = anEvent;
            }
            else
            {
                cevent.anEvent = null;
            }
            myStorageSpace += cevent.SIZE;
            try
            {
                // If indexing fails, the error is logged and the reload continues with the next
                // entry.
                inmem.add(cevent);
                super.add(anEvent);
            }
            catch (Exception err)
            {
                log(fLogger.sFailure, err);
            }
        }
        else
        {
            long temp = aTS.getByteCount() - eventStartPoint;
            myFreeSpace += temp;
            myStorageSpace += temp;
        }
    }

    /**
     * Command-line inspector that opens a store, reloading it, and prints its space and key
     * statistics. Only the word Recover, in any case, as the third argument enables recovery of
     * purged entries. Any third argument also runs maintenance, which either commits the restored
     * entries or drops the free space.
     */
    public static void main(String[] args)
    {
        try
        {
            if (args.length < 2)
            {
                System.out.println("Usage :-");
                System.out.println("  fPersistantEventManager.main fileName factoryClassName [compress=Y]");
                System.exit(0);
            }
            String fileName = args[0];
            fBaseEventFactory factory = null;
            if (args.length >= 2)
            {
                // The factory class must have a public no-argument constructor, because it is
                // instantiated reflectively.
                factory = (fBaseEventFactory) (Class.forName(args[1])).newInstance();
            }
            boolean recover = false;

            if ((args.length == 3) && (args[2].equalsIgnoreCase("Recover")))
            {
                recover = true;
            }
            fPersistantEventManager man = new fPersistantEventManager(fileName, factory, recover);
            System.out.println("Size    = " + man.myStorageSpace);
            System.out.println("Free    = " + man.myFreeSpace);
            System.out.println("%Free   = " + man.getPercentFree());
            System.out.println("Minimum = " + man.getFirstStoredKey());
            System.out.println("Maximum = " + man.getLastStoredKey());
            System.out.println("Events  = " + man.getNoEvents());

            if (recover)
            {
                System.out.println("Restored= " + man.restoredEvents);
            }
            if (args.length == 3)
            {
                if (recover)
                {
                    System.out.println("Committing changes to store");
                }
                else
                {
                    System.out.println("Removing free space");
                }

                man.performMaintenance();
            }

        }
        catch (Exception e)
        {
            fLogger.println(fLogger.sFailure,e);
        }

    }
    
    /**
     * <code>fPersistantReloadExceptionHandler</code> callback class for when
     * a fatal exception is thrown during reload. This class is responsible for
     * cleaning up and renaming the corrupt data file so that upon re-start a
     * clean file is created and the events that can be successfully read are
     * reloaded.
     */
    public class fPersistantReloadExceptionHandler implements fMemoryExceptionHandler
    {
        /**
         * The reload stream, kept so the handler can report the failing position and close it.
         */
        private final fEventInputStream myReloaderInputStream;

        /**
         * Constructor
         * 
         * @param aReloaderInputStream
         *            the persistent store reloader
         */
        public fPersistantReloadExceptionHandler(fEventInputStream aReloaderInputStream)
        {
            myReloaderInputStream = aReloaderInputStream;
        }

        /*
         * (non-Javadoc)
         * @see com.zalvavio.foundation.memory.fMemoryExceptionHandler#
         * handleMemoryException(java.lang.Throwable)
         */
        public void handleMemoryException(Throwable t)
        {
            // Reports the failure, validates, closes every stream, and moves the file aside to
            // ".mem_corrupt", replacing any older copy. The next init then finds no ".mem" file
            // and starts an empty store. Finally the application is told of the memory error.
            report("Fatal exception while loading file " + myFileName + ", details follow");
            if (myReloaderInputStream != null)
            {
                report("Current file position : " + myReloaderInputStream.getByteCount());
            }
            report("Loaded  : " + inmem.size() + " events before corruption occured");
            validate();
            report("Renaming file from " + myFileName + " to " + myFileName + ".mem_corrupt");
            report("Please contact " + fRuntime.sCoName
                    + " support for further information, requesting application shutdown.");
            report("Next restart will start with an empty store.");
            closeAllIO();
            if (myReloaderInputStream != null)
            {
                myReloaderInputStream.close();
            }
            // rename the file so that it will be recreated from scratch later
            // on
            File corrupt = new File(myFileName + ".mem_corrupt");
            if (corrupt.exists())
            {
                fFile.delete(corrupt);
            }
            fFile.rename(new File(myFileName + ".mem"), corrupt);
            fBaseApplication.getApplication().memoryError("Corrupt store detected, renamed for next restart");
        }
    }
}
