/*
 * Stores keyed events in one append-only file, name.mem, which holds an eight-byte last-key header
 * followed by records of a marker int, a millisecond time, a factory type id and the event's
 * externalized bytes. The sorted vector inmem holds one fMixedStore entry per live key, with the
 * record's offset and size, an absolute expiry tick and optionally the cached event.
 * Non-persistent events get POS -1 and live only in that entry. Construction rebuilds inmem and
 * the space totals through loader and restoreEvent. Writes append; removals overwrite a record's
 * marker, leaving free space that performMaintenance reclaims by copying live entries into a _new
 * file. Reads park expired entries in myExpiredEvents until maintainCache sends their deletes.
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
import java.util.Date;
import java.util.Vector;

/**
 * The fields shared by all methods are these. myFileOutPtr is the file offset where the next
 * appended record will start. myStorageSpace totals the bytes of every record counted, and
 * myFreeSpace totals those of purged or expired records. inmem must stay sorted by strictly rising
 * KEY, because every range walk below steps forward by index.
 */
public class fMixedEventManager extends fBufferedEventManager
{
    /**
     * Marker at the start of a live event record. restoreEvent and validate switch on it.
     */
    private static final int sEventData = -267522035;

    /**
     * removeEvent writes this marker over the first int of a record to delete it. The rest of the
     * record stays in place. On reload, restoreEvent parses such a record only to step over it and
     * count it as free space.
     */
    private static final int sEventPurge = -1163005939;

    /**
     * This is the encoded form of sEventPurge, built once. removeEvent writes it at a record's
     * POS, so its width must match the marker int that writeEvent puts first.
     */
    private static final byte[] myPurged = writeNativeInt(sEventPurge);

    /**
     * Tracks entries that carry an event-level TTL: putEvent and restoreEvent add to it,
     * removeEvent drops from it, and maintainCache returns its maintainStore result. It is built
     * before init runs, because reloading adds to it.
     */
    private final fMixedEventTTLManager myTTLManager;

    /**
     * Holds entries that getEvent or getEvents found expired and have already taken out of inmem;
     * their file records are not marked purged there. maintainCache sends their delete
     * notifications and empties the list, and close and performMaintenance also clear it.
     */
    private final Vector<fMixedStore> myExpiredEvents;

    /**
     * Marks a record that carries only a long key after the marker. restoreEvent reads that key
     * just to raise lastKey and adds no entry, and validate counts such records as holders.
     */
    private static final int sEventHolder = 265293776;

    /**
     * Opens name.mem with key -1, no index manager, no store-wide TTL or capacity and
     * unsynchronized writes. Caching and buffering take the class defaults.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory)
    {
        this(aName, aFactory, -1L, null, 0L, 0L, false);
    }

    /**
     * Constructor used by the store factory: the file, factory, keys, index manager, limits,
     * sync, caching and buffering all come from the attributes. Reads are buffered when a buffer
     * size is given.
     */
    public fMixedEventManager(fStoreAttributes aAttributes)
    {
        this(aAttributes.getFileName(), aAttributes.getEventFactory(), aAttributes.getInitialID(), aAttributes.getIndexManagement(),
                aAttributes.getTtl(), aAttributes.getCapacity(), aAttributes.isSyncWrites(), aAttributes.isAllowCaching(),
                aAttributes.getBufSize() > 0, aAttributes.getBufSize(), aAttributes.isCacheOnReload());
    }

    /**
     * Uses the same defaults as the two-argument form, but adds an index manager. When that
     * manager has interest, every purge hands the event to super.del before removing it.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory, fIndexManagement aManager)
    {
        this(aName, aFactory, -1L, aManager, 0L, 0L);
    }

    /**
     * performMaintenance uses this form for its temporary _new store. Seeding it with the current
     * lastKey means the new file's header starts with that key. It never caches reloaded events.
     */
    protected fMixedEventManager(String aName, fBaseEventFactory aFactory, long aKey)
    {
        this(aName, aFactory, aKey, null, 0L, 0L, false, getAllowCaching(), getEnableBufferedReads(),
                getBufferSize(), false, false);
    }

    /**
     * aTTL is in timer ticks and is added to the write time. Zero means an entry without its own
     * TTL never expires.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory, long aKey,
            fIndexManagement aManager, long aTTL, long aCapacity)
    {
        this(aName, aFactory, aKey, aManager, aTTL, aCapacity, false);
    }

    /**
     * aSync is kept in syncWrites. Caching, buffered reads and buffer size come from the class
     * defaults, and reloaded events are not cached.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory, long aKey,
            fIndexManagement aManager, long aTTL, long aCapacity, boolean aSync)
    {
        this(aName, aFactory, aKey, aManager, aTTL, aCapacity, aSync, getAllowCaching(),
                getEnableBufferedReads(), getBufferSize(), false);
    }

    /**
     * aFlag becomes cacheReloadedEvents. When it is false, restoreEvent drops each reloaded event
     * after indexing it, so later reads go back to the file.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory, long aKey,
            fIndexManagement aManager, long aTTL, long aCapacity, boolean aSync,
            boolean allowCaching, boolean enableBufferedReads, int bufferSize, boolean aFlag)
    {
        this(aName, aFactory, aKey, aManager, aTTL, aCapacity, aSync, allowCaching,
                enableBufferedReads, bufferSize, aFlag, true);
    }

    /**
     * The fields are assigned before init because reloading reads them: restoreEvent uses
     * cacheReloadedEvents and myTTLManager, readEventFromFile uses myTTL, and a new file gets
     * lastKey as its header. Mapping comes last because init is what opens myFileIn.
     */
    public fMixedEventManager(String aName, fBaseEventFactory aFactory, long aKey,
            fIndexManagement aManager, long aTTL, long aCapacity, boolean aSync,
            boolean allowCaching, boolean enableBufferedReads, int bufferSize, boolean aFlag,
            boolean aInit)
    {
        super(sMixed, aFactory, parseFileName(aName), allowCaching, enableBufferedReads, bufferSize);
        myIndexManager = aManager;
        lastKey = aKey;
        myTTL = aTTL;
        myCapacity = aCapacity;
        syncWrites = aSync;
        cacheReloadedEvents = aFlag;
        myTTLManager = new fMixedEventTTLManager(this);
        myExpiredEvents = new Vector<>();
        init();
        myMappedBuffer = map(myFileIn);
    }

    /**
     * Opens or creates name.mem. An existing file is reloaded through loader and its length
     * becomes the append pointer. A new file gets lastKey written as an eight-byte header and the
     * pointer set to 8. Failures are only logged, so construction still completes.
     */
    protected void init()
    {
        File aFile = new File(myFileName + ".mem");
        myStorageSpace = 0L;
        myFreeSpace = 0L;
        boolean aNew = true;
        if (fFile.exists(aFile)) 
        {
            try
            {
                openFileIn(aFile);
                loader();
                log(fLogger.sInformative, "File free space ratio = " + getPercentFree() + "%");
                aNew = false;
            }
            catch (Exception e)
            {
                log(fLogger.sFatal, e);
            }
        }
        else
        {
            try
            {
                // The parent directories are created before the random-access handle is opened on
                // the path.
                makeDirectories(aFile);
                openFileIn(aFile);
            }
            catch (Exception e)
            {
                log(fLogger.sFatal, e);
            }
        }
        try
        {
            openFileOut(myFileName + ".mem");
            if (aNew)
            {
                myOutputStream.writeLong(lastKey);
                myOutputStream.flush();
                // openFileOut measured the empty file as 0, so the pointer is moved past the
                // header just written. Every record POS after this is an absolute file offset.
                myFileOutPtr = 8L;
            }
            else
            {
                // Appends start at the current end of the file, which is the first byte after
                // everything loader scanned.
                myFileOutPtr = aFile.length();
            }
            // Paired with delMemoryUser in close.
            fMemoryManager.getInstance().addMemoryUser(this);
        }
        catch (Exception e)
        {
            // The failure is only logged, so the manager is still built. A later persistent write
            // through the missing stream then fails inside putEvent's catch, and putEvent returns
            // false.
            log(fLogger.sFatal, "Unable to open data file for write.. ");
        }
    }

    /**
     * Reopens the file handles after performMaintenance has closed them and renamed the new file
     * into place. Input and output are each tried up to ten times, 200 ms apart. On the tenth
     * failure the application's diskSpaceError is called and the loop ends with no handle.
     * openFileOut also resets the append pointer to the reopened file's size, and the mapping is
     * rebuilt from the new myFileIn.
     */
    protected void reInit()
    {
        File aFile = new File(myFileName + ".mem");
        int retryCount = 0;
        while (retryCount < 10)
        {
            try
            {
                openFileIn(aFile);
                if (fLogger.canLog(fLogger.sSuccess))
                {
                    log(fLogger.sSuccess, "File free space ratio = " + getPercentFree() + "%");
                }
            }
            catch (Exception e)
            {
                retryCount++;
                if (retryCount == 10)
                {
                    String errMsg = "MIXED: Unable to open data file for write for event store";
                    errMsg += (myFileName + ".mem, due to error ");
                    errMsg += e.getMessage();
                    fBaseApplication.getApplication().diskSpaceError(errMsg);
                }
                else
                {
                    log(fLogger.sFatal, "Unable to open data file for write.. Retrying");
                    log(fLogger.sFatal, e);
                }
                try
                {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ignored)
                {
                }
                continue;
            }
            // Reached only when the open succeeded; a failed attempt continues to the next try
            // instead.
            break;
        }
        retryCount = 0;
        while (retryCount < 10)
        {
            try
            {
                openFileOut(myFileName + ".mem");
            }
            catch (Exception e)
            {
                retryCount++;
                if (retryCount == 10)
                {
                    String errMsg = "MIXED: Unable to open data file for write for event store";
                    errMsg += (myFileName + ".mem, due to error ");
                    errMsg += e.getMessage();
                    fBaseApplication.getApplication().diskSpaceError(errMsg);
                }
                else
                {
                    log(fLogger.sFatal, "Unable to open data file for write.. Retrying");
                    log(fLogger.sFatal, e);
                }
                try
                {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ignored)
                {
                }
                continue;
            }
            break;
        }
        myMappedBuffer = map(myFileIn);
        IOClosed = false;
    }

    /**
     * Opens the file for appending behind a buffer of getBufferSize bytes, but only when no output
     * is open. It sets myFileOutPtr to the file's current size, so a new record's POS is its
     * absolute offset.
     */
    private void openFileOut(String aFileName)
            throws IOException
    {
        if (myFileOut == null)
        {
            myFileOut = fFile.openFileOutputStream(aFileName, true);
            myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut,
                    getBufferSize()));
            myFileOutPtr = this.myFileOut.getChannel().size();
        }
    }

    /**
     * Opens the read/write random-access handle, which is used here to overwrite purge markers and
     * the header key and by validate. A handle that is already open is kept.
     */
    private void openFileIn(File aFileName)
            throws IOException
    {
        if (myFileIn == null)
        {
            myFileIn = fFile.openRandomAccessFile(aFileName, "rw");
            myInputStream = new fEventDataInput(myFileIn);
        }
    }

    /**
     * Closes first so the handles are released before the file is deleted. A failed delete is only
     * logged, and the superclass destroy runs either way.
     */
    public synchronized void destroy(boolean aDelete)
    {
        close();
        if (aDelete)
        {
            File f = new File(myFileName + ".mem");
            if (fFile.delete(f))
            {
                log(fLogger.sLog, "File has been deleted");
            }
            else
            {
                log(fLogger.sLog, "File has failed to be deleted");
            }
        }
        super.destroy(aDelete);
    }

    /**
     * Unmaps before closing the handles the mapping was made from. It then drops every index entry
     * and every pending expired entry, so the manager holds no events afterwards.
     */
    public synchronized void close()
    {
        super.close();
        if (myMappedBuffer != null)
        {
            unmap(myFileIn, myMappedBuffer);
        }
        closeAllIO();
        inmem.removeAllElements();
        myExpiredEvents.removeAllElements();
        fMemoryManager.getInstance().delMemoryUser(this);
    }

    /**
     * Looks only at the index, so an entry that has expired but has not yet been read or purged
     * still counts as present.
     */
    public synchronized boolean containsEvent(long aKey)
    {
        return inmem.get(aKey) != null;
    }

    /**
     * Purges with delete notifications enabled.
     */
    public synchronized int purgeEvents(long min, long max)
    {
        return purgeEvents(min, max, true);
    }

    /**
     * Removes every entry whose key lies in min..max, inclusive, clamped to the keys actually
     * stored. It finds the first entry in range and walks forward, marking each record purged on
     * disk and notifying listeners when the index manager or purge listener wants deletes. It then
     * drops the whole run from inmem with one removeBlock call and returns the number purged.
     */
    public synchronized int purgeEvents(long min, long max, boolean notifyListeners)
    {
        long time = 0L;
        long endTime = 0L;
        if (sDebug)
        {
            time = System.currentTimeMillis();
        }
        int processed = 0;
        // tempMax starts as the lowest stored key and becomes the lower bound; tempMin starts as
        // the highest stored key and becomes the upper bound. With stored keys 10 to 40 and a call
        // with 15 and 35, the walk covers 15 to 35.
        long tempMax = getFirstStoredKey();
        long tempMin = getLastStoredKey();
        if (min > tempMax)
        {
            tempMax = min;
        }
        if (max < tempMin)
        {
            tempMin = max;
        }
        // A range lying wholly outside the stored keys clamps to an empty interval and returns 0
        // at once.
        if (tempMin < tempMax)
        {
            if (sDebug)
            {
                endTime = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] " + "purgeEvents called"
                        + min + ", " + max + ", " + notifyListeners + " count=" + processed
                        + " took " + (endTime - time) + "ms");
            }
            return processed;
        }
        fMixedStore tempEv = null;
        int nullChecks = 0;
        // Finds the first entry at or above the lower bound: an exact hit, else the index
        // findNextNearest gives, else the bound is stepped up by one. After more than 100 failed
        // steps the purge logs the bounds and returns 0.
        while ((tempEv == null) && (tempMax <= tempMin) && (isActive))
        {
            if (nullChecks > 100)
            {
                log(fLogger.sFailure, "PurgeEvents : Problem locating event to purge, still in loop, details follow....");
                log(fLogger.sFailure, "PurgeEvents : min[" + tempMax + "] max[" + tempMin + "] startKey[" + min
                        + "] endKey[" + max + "] getMax[" + getLastStoredKey() + "] getMin["
                        + getFirstStoredKey() + "] isNull[True] isActive["
                        + this.isActive + "]");
                if (sDebug)
                {
                    endTime = System.currentTimeMillis();
                    fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] " + "purgeEvents called"
                            + min + ", " + max + ", " + notifyListeners + " count=" + processed
                            + " took " + (endTime - time) + "ms");
                }
                return processed;
            }
            tempEv = (fMixedStore) inmem.find(tempMax);
            if (tempEv == null)
            {
                try
                {
                    int aIdx = inmem.findNextNearest(tempMax);
                    // Only an index from 1 to size-1 is accepted. Any other result, or an
                    // exception from the lookup, counts as a miss.
                    if ((aIdx > 0) && (aIdx < inmem.size()))
                    {
                        tempEv = (fMixedStore) inmem.elementAt(aIdx);
                    }
                }
                catch (Exception ignored)
                {
                }
                if (tempEv != null)
                {
                    tempMax = tempEv.getKey();
                }
                else
                {
                    tempMax += 1L;
                    nullChecks++;
                }
            }
        }
        if (tempEv != null)
        {
            int idx = inmem.findIdx(tempEv.KEY);
            int current = idx;
            // Resets the whole store instead of purging record by record when all of these hold:
            // the file has grown past sMaxFileSize, the range covers every stored key, and either
            // no index manager has interest or a purge listener is set. The return value is the
            // entry count before the reset.
            if ((myFileOutPtr > sMaxFileSize) && (tempMax == getFirstStoredKey())
                    && (tempMin == getLastStoredKey()))
            {
                if (((myIndexManager == null) || (!myIndexManager.hasInterest()))
                        || (myPurgeListener != null))
                {
                    int toProcess = inmem.size();
                    reset();
                    return toProcess;
                }
            }
            // Each pass notifies if needed, marks the record purged, moves current to the next
            // index and takes that key as the new lower bound, so the walk stops past the upper
            // bound or at the end. Example: keys 20, 30 and 40 at indices 1 to 3 with an upper
            // bound of 35 purge 20 and 30, leaving current at 3.
            while ((tempMax <= tempMin) && (inmem.size() >= current) && (isActive))
            {
                if (((myIndexManager != null) && (myIndexManager.hasInterest()))
                        || (myPurgeListener != null))
                {
                    super.del(getEvent(tempEv), notifyListeners);
                }
                try
                {
                    processed++;
                    // The cached event is released now, even though the entry object stays in
                    // inmem until removeBlock.
                    tempEv.anEvent = null;
                    removeEvent(tempEv);
                    current++;
                    if (current != inmem.size())
                    {
                        tempEv = (fMixedStore) inmem.elementAt(current);
                        if (tempEv != null)
                        {
                            tempMax = tempEv.KEY;
                        }
                    }
                    else
                    {
                        tempEv = null;
                        break;
                    }
                }
                catch (Exception e)
                {
                    log(fLogger.sLog, "Exception in purgeEvents, min = " + tempMax + " max = " + tempMin);
                    log(fLogger.sLog, e);
                    // On failure, the lower bound jumps past the upper one so the walk ends.
                    tempMax = tempMin + 1L;
                }
            }
            // current is one past the last purged index, so after the decrement removeBlock
            // receives the first and last purged indices; in the example that is 1 and 2. This is
            // skipped when the store went inactive during the walk.
            if (isActive)
            {
                current--;
                inmem.removeBlock(idx, current);
            }
        }
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] " + "purgeEvents called" + min
                    + ", " + max + ", " + notifyListeners + " count=" + processed + " took "
                    + (diff - time) + "ms");
        }
        return processed;
    }

    /**
     * Uses the same clamping and start search as the unfiltered purge, without the 100-step limit.
     * It removes only the entries whose loaded event matches aFilter, one at a time, notifying
     * through the default form of super.del, and returns the number removed.
     */
    public synchronized int purgeEvents(long min, long max, fFilter aFilter)
    {
        long time = 0L;
        long endTime = 0L;
        if (sDebug)
        {
            time = System.currentTimeMillis();
        }
        int processed = 0;
        long tempMax = getFirstStoredKey();
        long tempMin = getLastStoredKey();
        if (min > tempMax)
        {
            tempMax = min;
        }
        if (max < tempMin)
        {
            tempMin = max;
        }
        if (tempMin < tempMax)
        {
            if (sDebug)
            {
                endTime = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                        + "purgeEvents with filter called" + min + ", " + max + ", count="
                        + processed + " took " + (endTime - time) + "ms");
            }
            return processed;
        }
        fMixedStore tempEv = null;
        while ((tempEv == null) && (tempMax <= tempMin) && (isActive))
        {
            tempEv = (fMixedStore) inmem.find(tempMax);
            if (tempEv == null)
            {
                try
                {
                    int aIdx = inmem.findNextNearest(tempMax);
                    if ((aIdx > 0) && (aIdx < inmem.size()))
                    {
                        tempEv = (fMixedStore) inmem.elementAt(aIdx);
                    }
                }
                catch (Exception ignored)
                {
                }
                if (tempEv != null)
                {
                    tempMax = tempEv.getKey();
                }
                else
                {
                    tempMax += 1L;
                }
            }
        }
        if (tempEv != null)
        {
            // center is the index under inspection. A removal shifts the next entry into the same
            // index, so only a non-match advances it. For keys 20, 30 and 40 where only 30
            // matches, center goes 1, then 2, stays at 2 after the removal, then reads 40.
            int center = inmem.findIdx(tempEv.KEY);
            int i = center;
            while ((tempMax <= tempMin) && (inmem.size() >= i) && (isActive))
            {
                fBaseEvent anEvent = getEvent(tempEv);
                boolean result = false;
                // An entry whose event cannot be loaded is treated as a non-match and kept.
                if (anEvent != null)
                {
                    result = aFilter.isMatch(anEvent);
                }
                if (result)
                {
                    if (((myIndexManager != null) && (myIndexManager.hasInterest()))
                            || (myPurgeListener != null))
                    {
                        super.del(getEvent(tempEv));
                    }
                    try
                    {
                        tempEv.anEvent = null;
                        removeEvent(tempEv);
                        inmem.remove(center);
                        processed++;
                    }
                    catch (Exception e)
                    {
                        log(fLogger.sLog, "Exception in purge Events, min = " + tempMax + " max = " + tempMin);
                        log(fLogger.sLog, e);
                        tempMax = tempMin + 1L;
                    }
                }
                else
                {
                    center++;
                }
                if (center < inmem.size())
                {
                    tempEv = (fMixedStore) inmem.elementAt(center);
                    if (tempEv != null)
                    {
                        tempMax = tempEv.KEY;
                    }
                }
                else
                {
                    // Running off the end forces the bound past the upper one, which ends the
                    // loop.
                    tempMax = tempMin + 1L;
                }
            }
        }
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "purgeEvents with filter called" + min + ", " + max + ", count="
                    + processed + " took " + (diff - time) + "ms");
        }
        return processed;
    }

    /**
     * Purges the single entry with this key, notifying first when the index manager or purge
     * listener wants deletes. Returns 1 if an entry was removed and 0 otherwise. The notification
     * loads the event through getEvent, which moves an expired entry to myExpiredEvents; in that
     * case nothing is left to remove and 0 is returned.
     */
    public synchronized int purgeEvents(long event)
    {
        long time = 0L;
        long size = 0L;
        if (sDebug)
        {
            time = System.currentTimeMillis();
        }
        if (((myIndexManager != null) && (myIndexManager.hasInterest())) || (myPurgeListener != null))
        {
            fBaseEvent anEvent = getEvent(event);
            if (anEvent != null)
            {
                super.del(anEvent);
            }
        }
        fMixedStore tempEv = (fMixedStore) inmem.remove(event);
        if (tempEv != null)
        {
            tempEv.anEvent = null;
            removeEvent(tempEv);
            return 1;
        }
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "purgeEvents with mixedstore called took " + (diff - time) + "ms");
        }
        return 0;
    }

    /**
     * Takes the entry out of inmem and counts its size as free, without writing the purge marker
     * into the file. Notification follows the same rule as the keyed purge. Always returns 1.
     */
    protected synchronized int purgeEvents(fMixedStore anEvent)
    {
        if (((myIndexManager != null) && (myIndexManager.hasInterest())) || (myPurgeListener != null))
        {
            fBaseEvent evt = getEvent(anEvent.getKey());
            if (evt != null)
            {
                super.del(evt);
            }
        }
        inmem.remove(anEvent.getKey());
        myFreeSpace += anEvent.SIZE;
        return 1;
    }

    /**
     * When more than aSize entries are held, trims the oldest by extracting indices 0 through size
     * - aSize - 1 in one block; with 105 entries and aSize 100, that is indices 0 to 4. Each
     * extracted record is marked purged and passed to super.del with notifyListeners false when
     * anyone wants deletes. Returns the lowest key left, or 0 if the block is null or the store
     * went inactive.
     */
    public synchronized long checkCapacity(long aSize)
    {
        if (inmem.size() > aSize)
        {
            Object[] oldEvents = inmem.extractBlock(0,
                                                    (int) (inmem.size() - aSize - 1));
            if (oldEvents == null)
            {
                log(fLogger.sInformative, "We received a null block from the vector: Size = " + aSize
                        + " vectorSize = " + inmem.size());
                return 0L;
            }
            for (int i = 0; i < oldEvents.length; i++)
            {
                fMixedStore oldEvent = (fMixedStore) oldEvents[i];
                if ((myPurgeListener != null)
                        || ((myIndexManager != null) && (myIndexManager.hasInterest())))
                {
                    super.del(getEvent(oldEvent), false);
                }
                oldEvent.anEvent = null;
                removeEvent(oldEvent);
                oldEvents[i] = null;
                if (!isActive)
                {
                    return 0L;
                }
            }
        }
        return getFirstStoredKey();
    }

    /**
     * When auto purge is on and the index is not empty, purges the first contiguous run of entries
     * whose expiry tick has passed. A scan finds the first entry with a non-zero TTL below now.
     * The run then extends while entries keep a non-zero TTL at or below now, and that key range
     * is purged without listener notification. Entries with TTL 0 never expire. Returns 0.
     */
    public synchronized long checkTTL(long aCutoffTime)
    {
        long time = fTimer.nanoTime();
        long retVal = 0L;
        if ((inmem.size() > 0) && (myEnableAutoPurge))
        {
            int purgePos = -1;
            int purgeCount = 0;
            long realTTL = fTimer.getTicks();
            for (int i = 0; i < inmem.size(); i++)
            {
                fMixedStore expiredEvent = (fMixedStore) inmem.elementAt(i);
                if ((expiredEvent.TTL != 0L) && (expiredEvent.TTL < realTTL))
                {
                    purgePos = i;
                    break;
                }
            }
            if (purgePos != -1)
            {
                while (purgePos < inmem.size())
                {
                    fMixedStore expiredEvent = (fMixedStore) inmem.elementAt(purgePos);
                    if ((expiredEvent.TTL != 0L) && (expiredEvent.TTL <= realTTL))
                    {
                        purgePos++;
                        purgeCount++;
                    }
                    else
                    {
                        break;
                    }
                }
                if (purgeCount > 0)
                {
                    // The run spans indices purgePos - purgeCount to purgePos - 1. For expired
                    // entries at 2, 3 and 4, purgePos ends at 5 and purgeCount at 3, so the keys
                    // at indices 2 and 4 become the bounds. No other key lies between those
                    // bounds.
                    long startKey = ((fMixedStore) inmem.elementAt(purgePos - purgeCount)).KEY;
                    long endKey = ((fMixedStore) inmem.elementAt(purgePos - 1)).KEY;
                    purgeEvents(startKey, endKey, false);
                }
            }
        }
        // The timing is printed only when the log level is 0.
        if (fLogger.getLogLevel() == 0)
        {
            fLogger.println(fLogger.sSuccess, " TTl check for " + getName() + " took "
                    + ((fTimer.nanoTime() - time) / 1000000L));
        }
        return retVal;
    }

    /**
     * Returns the entry's write or reload time in timer ticks, not milliseconds; a key that is not
     * stored throws.
     */
    public synchronized long getEventTimeStored(long aKey)
            throws fException
    {
        fMixedStore evt = (fMixedStore) inmem.get(aKey);
        if (evt != null)
        {
            return evt.TIME;
        }
        throw new fException("getEventTimeStored: Event does not exist");
    }

    /**
     * Returns the key at the index just below startKey's, or -1 when that index is below 0. Unlike
     * the methods around it, it is not synchronized.
     */
    public long getPreviousKey(long startKey)
    {
        int result = inmem.findIdx(startKey) - 1;
        if (result > -1)
        {
            return ((fMixedStore) inmem.elementAt(result)).KEY;
        }
        return -1L;
    }

    /**
     * An entry is live while its expiry tick is in the future, its TTL is 0, or auto purge is off.
     * A live entry returns its cached event only when caching is allowed, and refreshes cacheTime
     * so releaseStoreSpace keeps it; otherwise the record is loaded. An expired entry is moved
     * from inmem to myExpiredEvents and null is returned, with its file record left unmarked.
     */
    public synchronized fBaseEvent getEvent(long aKey)
    {
        fMixedStore evt = (fMixedStore) inmem.get(aKey);
        if (evt != null)
        {
            long current = fTimer.getTicks();
            if ((evt.TTL > current) || (evt.TTL == 0L) || (!myEnableAutoPurge))
            {
                if (evt.anEvent != null && allowCaching)
                {
                    evt.cacheTime = current;
                    return evt.anEvent;
                }
                return getEvent(evt);
            }
            else
            {
                this.myExpiredEvents.add(evt);
                inmem.remove(evt);
            }
        }
        return null;
    }

    /**
     * Fills aEvents in ascending key order, starting at the first entry at or above aKey, and
     * returns how many slots were filled; it returns 0 when aKey is above the highest stored key.
     * Expired entries met on the way are moved to myExpiredEvents, dropped from inmem and counted
     * as free space. The fill stops early once the SIZE values of the filled entries exceed
     * 10485760 in total.
     */
    public synchronized int getEvents(long aKey, Object[] aEvents)
    {
        long tempMax = getFirstStoredKey();
        long tempMin = getLastStoredKey();
        if (aKey > tempMax)
        {
            tempMax = aKey;
        }
        if (aKey > tempMin)
        {
            return 0;
        }
        long time = fTimer.getTicks();
        fMixedStore tempEv = null;
        // If findNextNearest returns an index inside the vector, that entry becomes the start. An
        // index at or past the end pushes the bound beyond the upper key, which stops the search.
        // An exception leaves the bound to be stepped up by one.
        while ((tempEv == null) && (tempMax <= tempMin) && (isActive))
        {
            try
            {
                int aIdx = inmem.findNextNearest(tempMax);
                if (aIdx < inmem.size())
                {
                    tempEv = (fMixedStore) inmem.elementAt(aIdx);
                }
                else
                {
                    tempMax = tempMin + 1L;
                }
            }
            catch (Exception e)
            {
                log(fLogger.sLog, "Failed to getEvents[] " + aKey);
                log(fLogger.sLog, e);
            }
            if (tempEv == null)
            {
                tempMax += 1L;
            }
        }
        int processed = 0;
        int aSize = aEvents.length;
        int eventSize = 0;
        if (tempEv != null)
        {
            int i = inmem.findIdx(tempEv.KEY);
            while ((i < inmem.size()) && (processed < aSize) && (isActive))
            {
                if ((tempEv.TTL > time) || (tempEv.TTL == 0L) || (!myEnableAutoPurge))
                {
                    aEvents[processed] = getEvent(tempEv);
                    // A record that fails to load leaves its slot to be overwritten by the next
                    // event, so the array stays packed.
                    if (aEvents[processed] != null)
                    {
                        processed++;
                        eventSize += tempEv.SIZE;
                        if (eventSize > 10485760)
                        {
                            return processed;
                        }
                    }
                    i++;
                }
                else
                {
                    this.myExpiredEvents.add(tempEv);
                    // There is no i++ here, because the removal shifts the next entry into index
                    // i.
                    inmem.remove(i);
                    this.myFreeSpace += tempEv.SIZE;
                }
                if (i < inmem.size())
                {
                    tempEv = (fMixedStore) inmem.elementAt(i);
                }
            }
        }
        return processed;
    }

    /**
     * With aReverse false, this is the forward fill above. Otherwise the start is chosen with
     * findPreviousNearest, and entries are read in ascending index order from there, with no size
     * cap. Expiry is checked only when the store-wide TTL is positive; an expired entry is then
     * skipped but left in inmem, and an entry expiring exactly now still counts as live.
     */
    public synchronized int getEvents(long aKey, Object[] aEvents, boolean aReverse)
    {
        if (!aReverse)
        {
            return getEvents(aKey, aEvents);
        }
        long tempMax = getFirstStoredKey();
        long tempMin = getLastStoredKey();
        if (aKey > tempMax)
        {
            tempMax = aKey;
        }
        if (aKey > tempMin)
        {
            return 0;
        }
        fMixedStore tempEv = null;
        while ((tempEv == null) && (tempMax <= tempMin) && (isActive))
        {
            try
            {
                int aIdx = inmem.findPreviousNearest(tempMax);
                tempEv = (fMixedStore) inmem.elementAt(aIdx);
            }
            catch (Exception inner)
            {
                log(fLogger.sFailure, "Exception during get events from the store");
                log(fLogger.sFailure, inner);
            }
            if (tempEv == null)
            {
                tempMax += 1L;
            }
        }
        int processed = 0;
        int aSize = aEvents.length;
        if (tempEv != null)
        {
            int i = inmem.findIdx(tempEv.KEY);
            while ((i < inmem.size()) && (processed < aSize) && (isActive))
            {
                if (myTTL > 0L)
                {
                    if ((tempEv.TTL >= fTimer.getTicks()) || (!myEnableAutoPurge))
                    {
                        fBaseEvent nextEvent = getEvent(tempEv);
                        if (nextEvent != null)
                        {
                            aEvents[processed] = nextEvent;
                            processed++;
                        }
                        else
                        {
                            log(fLogger.sFatal, "Event unable to be loaded from store for EID:" + tempEv.KEY);
                        }
                    }
                }
                else
                {
                    fBaseEvent nextEvent = getEvent(tempEv);
                    if (nextEvent != null)
                    {
                        aEvents[processed] = nextEvent;
                        processed++;
                    }
                    else
                    {
                        log(fLogger.sFatal, "Event unable to be loaded from store for EID:" + tempEv.KEY);
                    }
                }
                i++;
                if (i < inmem.size())
                {
                    tempEv = (fMixedStore) inmem.elementAt(i);
                }
            }
        }
        return processed;
    }

    /**
     * Delivers the deferred deletes for entries that reads found expired. When the index manager
     * or purge listener wants deletes, each entry's cached event, or else its record loaded from
     * the file, goes to super.del without notifying listeners. The list is then emptied and the
     * TTL manager's maintainStore result is returned; any Throwable is logged and yields 0.
     */
    public synchronized long maintainCache(long nextTime)
    {
        long time = 0L;
        long endTime = 0L;
        int expiredSize = this.myExpiredEvents.size();
        if (sDebug)
        {
            time = System.currentTimeMillis();
        }
        try
        {
            if (this.myExpiredEvents.size() > 0)
            {
                for (int eID = 0; eID < this.myExpiredEvents.size(); eID++)
                {
                    fMixedStore expiredEvent = this.myExpiredEvents.elementAt(eID);
                    if (((myIndexManager != null) && (myIndexManager.hasInterest()))
                            || (myPurgeListener != null))
                    {
                        fBaseEvent evt = null;
                        if (expiredEvent.anEvent != null)
                        {
                            evt = expiredEvent.anEvent;
                        }
                        else
                        {
                            evt = getEvent(expiredEvent);
                        }
                        if (evt != null)
                        {
                            super.del(evt, false);
                        }
                    }
                }
                // The list is cleared whether or not anyone was notified, so each expired entry is
                // offered at most once.
                this.myExpiredEvents.removeAllElements();
            }
            if (sDebug)
            {
                endTime = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                        + "maintainCache called " + "cacheAge=" + nextTime + " expiredEvents="
                        + expiredSize + " took " + (endTime - time) + " ms");
            }
            return this.myTTLManager.maintainStore();
        }
        catch (Throwable thr)
        {
            log(fLogger.sFailure, "Problem in maintaining cache");
            log(fLogger.sFailure, thr);
        }
        return 0L;
    }

    /**
     * Appends the event first, then indexes it. If inmem.add throws, the catch logs a replacement,
     * purges any existing entry with the same key (marking its record purged) and adds the new
     * entry again. Any other exception, including a failed write, is logged and makes the result
     * false.
     */
    public synchronized boolean putEvent(fBaseEvent anEvent)
    {
        boolean retVal = true;
        try
        {
            fMixedStore nE = writeEvent(anEvent);
            try
            {
                inmem.add(nE);
                // lastKey only rises, so an event with a lower key leaves it at the highest key
                // seen.
                if (lastKey < anEvent.getKey())
                {
                    lastKey = anEvent.getKey();
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sInformative, "Replacing event " + anEvent.getKey());
                fMixedStore aEvent = (fMixedStore) inmem.get(anEvent.getKey());
                if (aEvent != null)
                {
                    purgeEvents(aEvent.getKey());
                }
                inmem.add(nE);
            }
            // Only entries with an event-level TTL go to the TTL manager. Entries whose expiry
            // comes only from the store-wide TTL are expired by checkTTL and by reads.
            if (anEvent.getTTL() != 0L)
            {
                this.myTTLManager.add(nE);
            }
            super.add(anEvent);
            this.hasCachedEvents = true;
        }
        catch (Exception e)
        {
            log(fLogger.sFatal, e);
            retVal = false;
        }
        return retVal;
    }

    /**
     * Compacts the store unless auto maintenance is on and the file is still under sMaxFileSize.
     * Every live entry is rewritten into name_new.mem, where name is aNewFile when given, and can
     * be transformed by aModifier on the way. The old file is then deleted, the new one renamed to
     * name.mem and the handles reopened. The same fMixedStore objects are reused, so each one's
     * POS and SIZE are switched to the new file as it is copied.
     */
    public synchronized void performMaintenance(String aNewFile, fMaintenanceListener aListener,
            fEventModifier aModifier)
    {
        long time = 0L;
        long endTime = 0L;
        long fileSize = -1L;
        long percentFree = -1L;
        long used = -1L;
        long inmemSize = -1L;
        super.performMaintenance(aNewFile, aListener, aModifier);
        endTime = 0L;
        // Runs the deferred deletes first, so the expired entries are delivered while the old
        // records they may need to load can still be read.
        maintainCache(0L);
        File aFile = new File(this.myFileName + ".mem");
        if ((sAutoMaintainOnFileLimit) && (aFile.length() < sMaxFileSize))
        {
            return;
        }
        if (sDebug)
        {
            fileSize = aFile.length();
            percentFree = getPercentFree();
            used = getUsage();
            inmemSize = inmem.size();
            time = System.currentTimeMillis();
        }
        long count = 0L;
        String name = this.myFileName;
        if (aNewFile != null)
        {
            name = aNewFile;
        }
        if (fLogger.canLog(fLogger.sSuccess))
        {
            log(fLogger.sSuccess, "Starting to perform maintenance, Free Space = " + getPercentFree());
        }
        long newMgrTime = 0L;
        if (sDebug)
        {
            newMgrTime = System.currentTimeMillis();
        }
        // A leftover _new file is deleted first, because the temporary manager's init would
        // otherwise reload its records.
        File fl = new File(name + "_new");
        if ((fFile.exists(fl)) && (!fFile.delete(fl)))
        {
            log(fLogger.sFailure, "Unable to delete temp file for maintainence ");
        }
        fMixedEventManager tempMgr = new fMixedEventManager(name + "_new", this.myFactory,
                                                            this.lastKey);
        // Caching is switched off on both managers for the copy. The previous setting is restored
        // once the temporary manager is closed.
        boolean cacheVal = this.allowCaching;
        tempMgr.allowCaching = false;
        this.allowCaching = false;
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "performMaintenance create new man took " + (diff - newMgrTime) + "ms");
        }
        // Storage space restarts from zero. The totals are then replaced by the temporary
        // manager's, which count only the copied records.
        this.myStorageSpace = 0L;
        long copyEventTime = 0L;
        if (sDebug)
        {
            copyEventTime = System.currentTimeMillis();
        }
        long aStatusUpdateTime = System.currentTimeMillis() + 2000L;
        // Each entry's event is loaded, optionally replaced by the modifier's result, and written
        // with its original TIME so reloads keep the first write time. A persistent entry then
        // drops the loaded event, while a non-persistent one (POS -1) keeps it because that is its
        // only copy. The listener gets the current index at most every two seconds.
        for (int i = 0; i < inmem.size(); i++)
        {
            fMixedStore anEvent = (fMixedStore) inmem.elementAt(i);
            anEvent.anEvent = getEvent(anEvent);
            if (anEvent.anEvent != null)
            {
                try
                {
                    if (aModifier != null)
                    {
                        anEvent.anEvent = aModifier.modify(anEvent.anEvent);
                    }
                    tempMgr.writeEvent(anEvent);
                    count += 1L;
                }
                catch (IOException e)
                {
                    // A write failure goes to checkIOException and the entry is not counted; the
                    // loop continues with the next entry.
                    checkIOException(e);
                }
            }
            if (anEvent.POS > 0L)
            {
                anEvent.anEvent = null;
            }
            if ((aListener != null) && (aStatusUpdateTime < System.currentTimeMillis()))
            {
                aListener.status(this, i);
                aStatusUpdateTime = System.currentTimeMillis() + 2000L;
            }
        }
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "performMaintenance actual move took " + (diff - copyEventTime) + "ms");
        }
        try
        {
            long flushTime = 0L;
            if (sDebug)
            {
                flushTime = System.currentTimeMillis();
            }
            // The copied records sit in the temporary manager's buffered output until this flush,
            // which must happen before that file is closed and renamed.
            tempMgr.myOutputStream.flush();
            if (sDebug)
            {
                long diff = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                        + "performMaintenance newManager.outputstream.flush took "
                        + (diff - flushTime) + "ms");
            }
        }
        catch (IOException ioe)
        {
            checkIOException(ioe);
            log(fLogger.sFatal, ioe);
        }
        this.myStorageSpace = tempMgr.myStorageSpace;
        this.myFreeSpace = tempMgr.myFreeSpace;
        long closeTime = 0L;
        if (sDebug)
        {
            closeTime = System.currentTimeMillis();
        }
        tempMgr.close();
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "performMaintenance newManager.close took " + (diff - closeTime) + "ms");
        }
        this.allowCaching = cacheVal;
        // The buffering state is read before closeAllIO, and buffering is re-enabled after the
        // handles close if it was on.
        boolean cacheEnabled = isBufferingEnabled();
        long unmapTime = 0L;
        if (sDebug)
        {
            unmapTime = System.currentTimeMillis();
        }
        // The old file is unmapped and all its handles closed, so nothing holds it open when it is
        // deleted.
        if (this.myMappedBuffer != null)
        {
            unmap(myFileIn, this.myMappedBuffer);
        }
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "performMaintenance unmap took " + (diff - unmapTime) + "ms");
        }
        long closeIOTime = 0L;
        if (sDebug)
        {
            closeIOTime = System.currentTimeMillis();
        }
        closeAllIO();
        if (sDebug)
        {
            long diff = System.currentTimeMillis();
            fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                    + "performMaintenance closeAllIO took " + (diff - closeIOTime) + "ms");
        }
        {
            long ebt = 0L;
            if (sDebug)
            {
                ebt = System.currentTimeMillis();
            }
            if (cacheEnabled)
            {
                enableBuffering();
            }
            if (sDebug)
            {
                long diff = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                        + "enableBuffering took " + (diff - ebt) + "ms");
            }
            long ctime = 0L;
            String fl2 = name + "_new.mem";
            File file1 = new File(this.myFileName + ".mem");
            File file2 = new File(fl2);
            if (sDebug)
            {
                ctime = System.currentTimeMillis();
            }
            // Deletion is retried up to ten times, 500 ms apart. If the file still exists after
            // that, the failure is reported and the rename is attempted anyway.
            if (fFile.exists(file1))
            {
                int nT = 0;
                while ((!file1.delete()) && (nT < 10))
                {
                    nT++;
                    try
                    {
                        Thread.sleep(500L);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
                if (nT >= 10)
                {
                    fLogger.println(fLogger.sFailure, "Unable to delete existing store after 10 attempts");
                }
            }
            if (sDebug)
            {
                long diff = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] " + "delete old file took "
                        + (diff - ctime) + "ms");
            }
            // The new file takes the store's file name; a failed rename is only logged.
            if (!fFile.rename(file2, new File(name + ".mem")))
            {
                log(fLogger.sFailure, "Unable to rename the new file");
            }
            // From here on the manager works on name, which differs from the old base name only
            // when aNewFile was given. reInit reopens the handles on the renamed file and sets the
            // append pointer to its size.
            this.myFileName = name;
            ctime = 0L;
            if (sDebug)
            {
                ctime = System.currentTimeMillis();
            }
            reInit();
            if (sDebug)
            {
                long diff = System.currentTimeMillis();
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] " + "reinit took "
                        + (diff - ctime) + "ms");
            }
            this.myExpiredEvents.removeAllElements();
            if (fLogger.canLog(fLogger.sSuccess))
            {
                log(fLogger.sSuccess, "fMixedEventManager : Finished performing maintenance, Moved Events = "
                        + count);
            }
            if (sDebug)
            {
                endTime = System.currentTimeMillis();
                File newFile = new File(this.myFileName + ".mem");
                fLogger.println(fLogger.sLog, "EventManager > [" + getName() + "] "
                        + "performMaintenance called prevfileSize= " + fileSize + " newfileSize="
                        + newFile.length() + " percentFree=" + percentFree + " used=" + used
                        + " inmem size=" + inmemSize + " Moved Events = " + count + " took "
                        + (endTime - time) + "ms");
            }
        }
    }

    /**
     * Rewrites the event stored under anEvent's key: the old record is marked purged and a new one
     * appended. The existing entry takes the new position and size and holds the event with
     * cacheTime 0, so releaseStoreSpace treats it as stale. The in-memory TIME and TTL are
     * unchanged. Any exception is rethrown as fException with a not-found message.
     */
    public synchronized void updateEvent(fBaseEvent anEvent)
            throws fException
    {
        try
        {
            int idx = this.inmem.findIdx(anEvent.getKey());
            fMixedStore nE = (fMixedStore) this.inmem.elementAt(idx);
            removeEvent(nE);
            fMixedStore written = writeEvent(anEvent);
            nE.anEvent = anEvent;
            nE.cacheTime = 0L;
            nE.POS = written.POS;
            nE.SIZE = written.SIZE;
        }
        catch (Exception e)
        {
            throw new fException("Event not found in store");
        }
    }

    /**
     * Deletes a persistent entry's record by overwriting its leading marker in place through the
     * random-access handle. It adds SIZE to free space and drops the entry from the TTL manager.
     * Non-persistent entries (POS -1) have no record and are left untouched. Failures are logged,
     * not thrown, so purge loops carry on.
     */
    private void removeEvent(fMixedStore anEvent)
    {
        if (anEvent.POS != -1L)
        {
            try
            {
                myFileIn.seek(anEvent.POS);
                myFileIn.write(myPurged);
                myFreeSpace += anEvent.SIZE;
                this.myTTLManager.remove(anEvent);
            }
            catch (Exception e)
            {
                log(fLogger.sLog, "Failed to remove event: pos=" + anEvent.POS);
                log(fLogger.sFailure, e);
            }
        }
    }

    /**
     * A non-persistent entry has no record, so its held event is the only copy and is returned
     * directly; persistent entries are read through the superclass.
     */
    private fBaseEvent getEvent(fMixedStore evt)
    {
        if (evt.POS == -1L)
        {
            return evt.anEvent;
        }
        return super.getEvent(evt);
    }

    /**
     * Writes lastKey into the file header, so loader restores the highest key even when no record
     * carries it.
     */
    public synchronized void updateEventId()
            throws IOException
    {
        updateMappedId(lastKey);
    }

    /**
     * Overwrites the header at offset 0, through the mapping when one exists or else by seeking
     * the random-access handle. It does nothing once the store is inactive.
     */
    private void updateMappedId(long k)
            throws IOException
    {
        if (isActive)
        {
            if (myMappedBuffer != null)
            {
                myMappedBuffer.position(0);
                myMappedBuffer.put(writeNativeLong(k));
            }
            else
            {
                myFileIn.seek(0L);
                myFileIn.write(writeNativeLong(k));
            }
        }
    }

    /**
     * Builds the index entry for a new event. For a persistent event it first appends the record:
     * marker, current time in milliseconds, factory type id, then the event's own bytes. A
     * non-persistent event only has its key written to the header. The returned entry is not yet
     * in inmem.
     */
    private fMixedStore writeEvent(fBaseEvent anEvent)
            throws IOException
    {
        long time = fTimer.getTicks();
        long start = 0L;
        if (anEvent.isPersistant())
        {
            // The stream's byte count is sampled before and after the write, so SIZE is the
            // record's exact length whatever the event writes.
            start = myOutputStream.getByteCount();
            try
            {
                myOutputStream.writeInt(sEventData);
                myOutputStream.writeLong(fTimer.currentTimeMillis());
                myOutputStream.writeInt(myFactory.getEventId(anEvent));
                anEvent.writeExternal(myOutputStream);
                // The record is flushed and passed to syncStream before the entry is built, so its
                // offset refers to bytes already handed to the file.
                myOutputStream.flush();
                syncStream();
            }
            catch (IOException e)
            {
                try
                {
                    myOutputStream.close();
                    myFileOut.close();
                }
                catch (Exception ignored)
                {
                }
                // myFileOutPtr has not yet advanced for this record, so truncating to it cuts off
                // any partial bytes and a reload never meets a half-written record. The error is
                // then raised to the application and rethrown, which makes putEvent return false.
                myFileIn.setLength(myFileOutPtr);
                String errMsg = "Failed to write event for " + myFileName + ".mem";
                errMsg += (", due to error " + e.getMessage());
                fBaseApplication.getApplication().diskSpaceError(errMsg);
                throw e;
            }
        }
        else
        {
            updateMappedId(anEvent.getKey());
        }
        fMixedStore newEvent = new fMixedStore();
        newEvent.KEY = anEvent.getKey();
        newEvent.TIME = time;
        newEvent.anEvent = anEvent;
        // Expiry is an absolute tick: the event's own TTL wins, else the store-wide TTL, else 0
        // for never. An entry written at tick 5,000 with no event TTL and a store TTL of 60,000
        // expires at 65,000.
        if (anEvent.getTTL() > 0L)
        {
            newEvent.TTL = (time + anEvent.getTTL());
        }
        else if ((myTTL > 0L))
        {
            newEvent.TTL = (time + myTTL);
        }
        else
        {
            newEvent.TTL = 0L;
        }
        if (anEvent.isPersistant())
        {
            // POS is the append pointer before this record, and the pointer then advances by SIZE.
            // A new file starts at 8, so a first record of 116 bytes gets POS 8 and moves the
            // pointer to 124. Without caching, the entry keeps only the position and size.
            newEvent.POS = myFileOutPtr;
            newEvent.SIZE = ((int) (myOutputStream.getByteCount() - start));
            newEvent.cacheTime = time;
            myFileOutPtr += newEvent.SIZE;
            if (!allowCaching)
            {
                newEvent.anEvent = null;
                newEvent.cacheTime = 0L;
            }
        }
        else
        {
            newEvent.POS = -1L;
            // A non-persistent entry counts the event's own reported size toward storage space,
            // though nothing is written.
            newEvent.SIZE = (anEvent.getSize());
        }
        myStorageSpace += newEvent.SIZE;
        return newEvent;
    }

    /**
     * performMaintenance calls this copy form on the temporary manager. It writes an existing
     * entry's event with that entry's original TIME and moves the same entry's POS and SIZE into
     * this manager's file. It neither flushes nor syncs per record; performMaintenance flushes
     * once at the end. A size that differs from the previous SIZE, as when aModifier changed the
     * event, is logged and the new size is used.
     */
    private fMixedStore writeEvent(fMixedStore newEvent)
            throws IOException
    {
        fBaseEvent anEvent = newEvent.anEvent;
        if (anEvent.isPersistant())
        {
            long start = myOutputStream.getByteCount();
            myOutputStream.writeInt(sEventData);
            myOutputStream.writeLong(fTimer.convertTickToMillis(newEvent.TIME));
            myOutputStream.writeInt(myFactory.getEventId(anEvent));
            anEvent.writeExternal(myOutputStream);
            long diff = myOutputStream.getByteCount() - start;
            if (newEvent.SIZE != diff)
            {
                log(fLogger.sFailure, "Mismatch in size between read/write of the event "
                        + anEvent.getClass().toString() + " Read size = " + newEvent.SIZE
                        + " Write Size = " + diff);
                newEvent.SIZE = ((int) diff);
            }
        }
        else
        {
            updateMappedId(anEvent.getKey());
        }
        if (anEvent.isPersistant())
        {
            newEvent.POS = myFileOutPtr;
            myFileOutPtr += newEvent.SIZE;
        }
        else
        {
            newEvent.POS = -1L;
            newEvent.SIZE = (anEvent.getSize());
        }
        myStorageSpace += newEvent.SIZE;
        return newEvent;
    }

    /**
     * Drops cached events from persistent entries last used more than 1000 ticks ago, or before
     * now when force is set. hasCachedEvents is recomputed from the entries still caching.
     * Non-persistent entries keep their event but have its cache reset, and any event still held
     * loses a transient dictionary. Returns 0.
     */
    public synchronized int releaseStoreSpace(boolean force)
    {
        this.hasCachedEvents = false;
        long current = fTimer.getTicks();
        int aCacheTimeout = 1000;
        if (force)
        {
            aCacheTimeout = 0;
        }
        for (int i = 0; i < inmem.size(); i++)
        {
            fMixedStore entry = (fMixedStore) inmem.elementAt(i);
            if (entry.anEvent != null)
            {
                if (entry.POS != -1L)
                {
                    // At tick 10,000, an entry cached at 8,500 is dropped (9,500 < 10,000) and one
                    // cached at 9,200 is kept (10,200). With force, only entries cached at 10,000
                    // or later survive.
                    if (entry.cacheTime + aCacheTimeout < current)
                    {
                        entry.anEvent = null;
                        entry.cacheTime = 0L;
                        // continue skips the dictionary step, since the event is gone.
                        continue;
                    }
                    else
                    {
                        this.hasCachedEvents = true;
                    }
                }
                else
                {
                    entry.anEvent.resetCache();
                }
                if ((entry.anEvent.getDictionary() != null)
                        && (entry.anEvent.getDictionary().isTransient()))
                {
                    entry.anEvent.setDictionary(null);
                }
            }
        }
        return 0;
    }

    /**
     * Reads one record during reload and handles it according to its marker. position is taken
     * before the marker. It equals the file offset because the stream started at the file's first
     * byte and the header was already consumed, so it becomes the entry's POS.
     */
    private void restoreEvent(fEventInputStream input)
            throws ClassNotFoundException, IOException
    {
        long position = input.getByteCount();
        switch (input.readInt())
        {
            case sEventData:
                fMixedStore nE = readEventFromFile(input);
                if (nE == null)
                {
                    return;
                }
                if (nE.KEY > lastKey)
                {
                    lastKey = nE.KEY;
                }
                nE.POS = position;
                nE.SIZE = ((int) (input.getByteCount() - position));
                // A non-zero event TTL is reapplied from the stored time. readEventFromFile has
                // already set TTL from a positive event TTL or from the store-wide TTL.
                if (nE.anEvent.getTTL() != 0L)
                {
                    nE.TTL = (nE.TIME + nE.anEvent.getTTL());
                }
                try
                {
                    // Only unexpired records are indexed. An expired record stays in the file,
                    // counts as both storage and free space, and is left out when
                    // performMaintenance copies inmem.
                    if ((nE.TTL > fTimer.getTicks()) || (nE.TTL == 0L))
                    {
                        this.myStorageSpace += nE.SIZE;
                        inmem.add(nE);
                        if (nE.anEvent.getTTL() != 0L)
                        {
                            this.myTTLManager.add(nE);
                        }
                        super.add(nE.anEvent);
                    }
                    else
                    {
                        myFreeSpace += nE.SIZE;
                        this.myStorageSpace += nE.SIZE;
                    }
                }
                catch (Exception ev)
                {
                    log(fLogger.sFailure, ev);
                }
                // Unless reloaded events are cached, the entry keeps only its position, and later
                // reads go back to the file.
                if (!cacheReloadedEvents)
                {
                    nE.anEvent = null;
                }
                break;
            case sEventHolder:
                long aKey = input.readLong();
                if (aKey > lastKey)
                {
                    lastKey = aKey;
                }
                break;
            // A purged record is parsed in full only to step over it, and its whole length counts
            // as free and storage space.
            case sEventPurge:
                nE = readEventFromFile(input);
                if (nE == null)
                {
                    return;
                }
                if (nE.KEY > lastKey)
                {
                    lastKey = nE.KEY;
                }
                long diff = input.getByteCount() - position;
                myFreeSpace += diff;
                this.myStorageSpace += diff;
                nE.anEvent = null;
                break;

            // An unknown marker is logged; only the marker int has been consumed, so loader
            // continues with the bytes that follow.
            default:
                log(fLogger.sFailure, "Files stream is corrupt : " + myFileName);
        }
    }

    /**
     * Reads what follows a data or purged marker. The stored milliseconds become ticks in TIME,
     * readEvent supplies the event, the event's key becomes KEY, and TTL follows the same
     * precedence as writeEvent. Returns null when no event is read. An old-version event sets
     * hasOldVersion.
     */
    private fMixedStore readEventFromFile(fEventInputStream input)
            throws ClassNotFoundException, IOException
    {
        fMixedStore nE = new fMixedStore();
        nE.TIME = fTimer.convertMillisToTick(input.readLong());
        nE.anEvent = readEvent(input);
        if (nE.anEvent == null)
        {
            return null;
        }
        nE.KEY = nE.anEvent.getKey();
        if (nE.anEvent.getTTL() > 0L)
        {
            nE.TTL = (nE.TIME + nE.anEvent.getTTL());
        }
        else if ((myTTL > 0L))
        {
            nE.TTL = (nE.TIME + myTTL);
        }
        else
        {
            nE.TTL = 0L;
        }
        if (nE.anEvent.isOldVersion())
        {
            this.hasOldVersion = true;
        }
        return nE;
    }

    /**
     * Rebuilds inmem at startup through a separate buffered stream over name.mem. The header sets
     * lastKey, then restoreEvent runs record by record until the stream's byte count reaches the
     * random-access file's length. A memory failure during the load goes to
     * fMixedReloadExceptionHandler. Any other exception marks the store corrupted and keeps the
     * entries loaded so far. Both streams are closed in finally.
     */
    private void loader()
    {
        FileInputStream rFile = null;
        fEventInputStream input = null;
        try
        {
            long start = fTimer.getTicks();
            rFile = fFile.openFileInputStream(myFileName + ".mem");
            input = new fEventInputStream(new BufferedInputStream(rFile),
                    getFactoryBufferSize());
            input.setMemoryExceptionHandler(new fMixedReloadExceptionHandler(input));
            log(fLogger.sInformative, "Startup: reloading file");
            // The header is read through the same stream, so the stream's byte count, and with it
            // every record's POS, matches file offsets.
            lastKey = input.readLong();
            long fileLength = myFileIn.length();
            while (input.getByteCount() < fileLength)
            {
                restoreEvent(input);
            }
            long end = fTimer.getTicks() - start;
            float realTime = (float) end;
            fileLength = myFileIn.length();
            if ((end != 0L) && (fileLength > 0L))
            {
                // The rate is in KB per 1000 ticks. A 2,048,000-byte file read in 500 ticks gives
                // 2000 KB, and 2000 * 1000 / 500 = 4000.
                realTime = ((fileLength / 1024L) * 1000L / realTime);
            }
            if (realTime != 0.0F)
            {
                log(fLogger.sInformative, "Startup: finsihed reloading file events:" + inmem.size() + " at "
                        + realTime + "KB/s");
            }
            else
            {
                log(fLogger.sInformative, "Startup: finsihed reloading file events:" + inmem.size());
            }
        }
        catch (Exception ioe)
        {
            setCorrupted(true);
            log(fLogger.sFatal, ioe);
            log(fLogger.sFatal, "Startup: finsihed reloading file  vents:" + inmem.size());
        }
        finally
        {
            // Either stream may still be null if opening failed; the exception from closing it is
            // swallowed.
            try
            {
                input.close();
            }
            catch (Exception ignored)
            {
            }
            try
            {
                rFile.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Dumps a store from the command line. It loads fileName with an instance of the named factory
     * class and prints the space totals, key range and count. It then prints each entry's key,
     * position, size, expiry as a date and loaded event. A third argument runs performMaintenance
     * afterwards, and any Throwable is printed through the logger.
     */
    public static void main(String[] argv)
    {
        if (argv.length < 2)
        {
            System.out.println("Usage :-");
            System.out.println("  fMixedEventManager.main fileName factoryClassName [compress=Y]");
            System.exit(0);
        }
        try
        {
            String mainFile = argv[0];
            Object factory = null;
            if (argv.length >= 2)
            {
                // Class.newInstance needs the factory class to have an accessible no-argument
                // constructor.
                factory = Class.forName(argv[1]).newInstance();
            }
            fMixedEventManager m1 = new fMixedEventManager(mainFile, (fBaseEventFactory) factory);
            System.out.println("Size    = " + m1.myStorageSpace);
            System.out.println("Free    = " + m1.myFreeSpace);
            System.out.println("%Free   = " + m1.getPercentFree());
            System.out.println("Minimum = " + m1.getFirstStoredKey());
            System.out.println("Maximum = " + m1.getLastStoredKey());
            System.out.println("Events  = " + m1.getNoEvents());
            for (int i = 0; i < m1.inmem.size(); i++)
            {
                fMixedStore anEvent = (fMixedStore) m1.inmem.elementAt(i);
                Date temp = new Date(fTimer.convertTickToMillis(anEvent.TTL));
                System.out.println("Event ID = " + anEvent.KEY);
                System.out.println("   Pos:" + anEvent.POS);
                System.out.println("  Size:" + anEvent.SIZE);
                System.out.println("  Date:" + temp.toString());
                fBaseEvent gE = m1.getEvent(anEvent.KEY);
                System.out.println("  Evt:" + gE.toString());
            }
            if (argv.length == 3)
            {
                System.out.println("Removing free space");
                m1.performMaintenance();
            }
        }
        catch (Throwable ev)
        {
            fLogger.println(fLogger.sFailure, ev);
        }
    }

    /**
     * Prints a consistency report. It first checks that inmem keys rise strictly. For each entry
     * it then checks that POS lies within the file, that the marker there is a data or holder
     * marker and not a purge marker, that the stored time is not negative, and that the factory
     * knows the stored type id. Non-persistent entries must still hold their event. Nothing is
     * repaired.
     */
    public synchronized void validate()
    {
        int fail = 0;
        report("--------------------------------------------------------------");
        report("Info : Starting validate run on " + getName());
        report("Info : Validating in memory list");
        report("Info :   Size = " + this.inmem.size());
        report("Info :Expired = " + this.myExpiredEvents.size());
        for (int i = 0; i < this.inmem.size() - 1; i++)
        {
            fMixedStore n1 = (fMixedStore) this.inmem.elementAt(i);
            fMixedStore n2 = (fMixedStore) this.inmem.elementAt(i + 1);
            // Equal neighbours fail as well, since the keys must rise strictly.
            if (n1.KEY >= n2.KEY)
            {
                report("Fail : SortedVector objects not in order at pos " + i + " Key1 = "
                        + n1.KEY + " Key2 = " + n2.KEY);
                fail = 1;
            }
        }
        if (fail == 0)
        {
            report("Pass : SortedVector is in order");
        }
        long length = 0L;
        try
        {
            length = myFileIn.length();
        }
        catch (Exception e)
        {
            report("Fail : File length through an exception,  ");
            log(fLogger.sAudit, e);
        }
        report("Info : Checking file indexing for errors");
        int events = 0;
        int holders = 0;
        int fileError = 0;
        for (int i = 0; i < this.inmem.size(); i++)
        {
            fMixedStore currentIdx = (fMixedStore) this.inmem.elementAt(i);
            if (currentIdx != null)
            {
                // An entry past the end of the file is reported without a read. POS -1 passes this
                // check and is handled below.
                if (length < currentIdx.POS)
                {
                    report("Fail : File position for index " + i
                            + " exceeds file length, POS = " + currentIdx.POS + " file length = "
                            + length);
                }
                else
                {
                    if (currentIdx.POS > -1L)
                    {
                        try
                        {
                            // myInputStream wraps myFileIn, so seeking myFileIn positions the
                            // reads that follow.
                            myFileIn.seek(currentIdx.POS);
                            int aID = myInputStream.readInt();
                            switch (aID)
                            {
                                case sEventData:
                                    events++;
                                    break;
                                case sEventPurge:
                                    report("Fail : Index "
                                            + i
                                            + " Is a purged event ???, should not be in the memory list");

                                    fileError++;
                                    break;
                                case sEventHolder:
                                    holders++;
                                    break;

                                default:
                                    fileError++;
                                    report("Fail : Stream/file seems to be corrupt or input stream is out of sequence, pos="
                                            + currentIdx.POS);

                            }
                            long value = myInputStream.readLong();
                            if (value < 0L)
                            {
                                report("Fail : Time stored less than 0, pos = " + currentIdx.POS);
                            }
                            int objID = myInputStream.readInt();
                            if (myFactory.getEvent(objID) == null)
                            {
                                report("Fail : Unable to locate object type stored in file ID = "
                                        + objID + " POS = " + currentIdx.POS);
                            }
                        }
                        catch (Exception e)
                        {
                            report("Fail : myFileIn.seek through an exception, follows");
                            log(fLogger.sAudit, e);
                        }
                    }
                    else if (currentIdx.anEvent == null)
                    {
                        report("Fail : We have a non-persistant event with no entry in memory");
                        fileError++;
                    }
                    else
                    {
                        holders++;
                    }
                }
            }
            else
            {
                report("Fail : Warning: Entry at " + i + " is null");
            }
        }
        report("Info : Read " + events + " Persistant events in file,  " + holders
                + " places holders and " + fileError + " in file indexing");
        report("Info : Finished validate run on " + getName());
        report("--------------------------------------------------------------");
    }

    /**
     * loader installs this handler on the reload stream, and it is called with the memory failure
     * raised while loading. It reports where loading stopped and how many entries were loaded,
     * runs validate and closes all handles. It then renames the store to name.mem_corrupt, so the
     * next start finds no store file and begins empty, and raises memoryError on the application.
     */
    public class fMixedReloadExceptionHandler
            implements fMemoryExceptionHandler
    {
        private final fEventInputStream myReloaderInputStream;

        public fMixedReloadExceptionHandler(fEventInputStream input)
        {
            this.myReloaderInputStream = input;
        }

        public void handleMemoryException(Throwable aThrowable)
        {
            report("Fatal exception while loading file " + myFileName + ", details follow");
            if (this.myReloaderInputStream != null)
            {
                report("Current file position : " + this.myReloaderInputStream.getByteCount());
            }
            report("Loaded  : " + inmem.size() + " events before corruption occured");
            validate();
            report("Renaming file from " + myFileName + " to " + myFileName + ".mem_" + "corrupt");
            report("Please contact " + fRuntime.sCoName + " support for further information, "
                    + "requesting application shutdown.");
            report("Next restart will start with an empty store.");
            closeAllIO();
            if (this.myReloaderInputStream != null)
            {
                this.myReloaderInputStream.close();
            }
            // An older corrupt copy is deleted first so the rename has a free target.
            File bad = new File(myFileName + ".mem_corrupt");
            if (bad.exists())
            {
                fFile.delete(bad);
            }
            fFile.rename(new File(myFileName + ".mem"), bad);
            fBaseApplication.getApplication().memoryError("Corrupt store detected, " + "renamed for next restart");
        }
    }
}
