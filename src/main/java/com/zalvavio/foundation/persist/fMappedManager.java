/*
 * Keeps an ordered collection of events in pages handed out by a page manager over a file, so that
 * stored events can be rebuilt when the manager is constructed again. The constructor rebuilds the
 * collection by reading each record page. It treats the page with unique id 0 as a header holding
 * the last issued key, and later writes keep that header current. Persistent events are serialized
 * into chained pages and reloaded on demand through the event factory, while other events are held
 * only as objects. Subclasses supply the allocator and output stream; capacity, time-to-live and
 * key-range purges remove stores from the collection, release their pages and lower the byte
 * count.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.system.memory.MappedInputStream;
import com.zalvavio.foundation.system.memory.PagedOutputStream;
import com.zalvavio.foundation.system.memory.fMemoryAllocator;
import com.zalvavio.foundation.system.memory.fMemoryPageManager;
import com.zalvavio.foundation.system.memory.fMemoryRemap;
import com.zalvavio.foundation.system.memory.fPage;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public abstract class fMappedManager
  extends fEventManager
{
  private final fMemoryPageManager myManager;
  private final String myFileName;
  private final PagedOutputStream eos;
  private final MappedInputStream eis;
  /**
   * Page with unique id 0 whose first eight bytes hold the last issued key; it is found while
   * scanning, or allocated locked when the file has none.
   */
  private fPage myHeader;
  /**
   * Running total of the byte sizes of the stores in the collection, raised as stores are added
   * and lowered as they are purged; reported by getUsage and usedSpace.
   */
  private long myStorageSpace = 0;
  /**
   * Last key written to the header, so updateEventId writes only when lastKey has moved past it.
   */
  private long myLastStoredKey;

  public fMappedManager(final String aName, final fBaseEventFactory aFactory, final fIndexManagement anindex, final long aKey, final long aTTL, final long maxSize, final int pageSize, final int windowSize) throws Exception
  {
    super(fEventManager.getPageSize(), aFactory);
    myIndexManager = anindex;
    myTTL = aTTL;
    myCapacity = maxSize;
    myFileName = parseFileName(aName + ".mem");
    fMemoryManager.getInstance().addMemoryUser(this);

    myManager = new fMemoryPageManager(createAllocator(myFileName, pageSize, windowSize));
    eos = createOutputStream(myManager);
    eis = new MappedInputStream();
    lastKey = aKey;

    // The header page replaces lastKey with its stored value, and any record whose key is larger
    // raises it further.
    Iterator<fPage> iter = myManager.getRecords();
    while (iter.hasNext())
    {
      fPage p = iter.next();
      if (p.getUniqueId() == 0)
      {
        myHeader = p;
        myHeader.seek(0);
        lastKey = myHeader.getLong();
        continue;
      }
      try
      {
        fMappedStore s = new fMappedStore(p);
        if (s.getKey() > lastKey)
        {
          lastKey = s.getKey();
        }
        inmem.add(s);
        myStorageSpace += s.getSize();
        // The event is only re-added to the superclass when an index manager wants it, because
        // getEvent forces a page read and deserialization here.
        if (myIndexManager != null && myIndexManager.hasInterest())
        {
          super.add(s.getEvent());
        }
      }
      catch (IOException io)
      {
        // A page that cannot be read is freed, the manager unregisters and closes the file, and
        // construction fails rather than continuing with a partial collection.
        myManager.deallocate(p);
        checkIOException(io);
        fMemoryManager.getInstance().delMemoryUser(this);
        myManager.close();
        throw new Exception("Failed to map page, unable to continue");
      }
    }
    if (myHeader == null)
    {
      myHeader = myManager.allocateLocked();
    }
    // Whether found or freshly allocated, the header is rewritten with the final lastKey.
    myHeader.seek(0);
    myHeader.putOrderedLong(lastKey);
  }

  /**
   * Called from the superclass constructor path before subclass fields are initialised, so an
   * implementation may rely only on its arguments.
   */
  public abstract fMemoryAllocator createAllocator(String aName,final int pageSize,final int windowSize) throws Exception;

  /**
   * Also called from the constructor; the returned stream is shared by every store that serializes
   * an event.
   */
  public abstract PagedOutputStream createOutputStream(final fMemoryPageManager manager) throws IOException;

  public boolean hasOldVersion()
  {
    return false;
  }

  /**
   * Perform a file sync
   */
  public void performSync() throws IOException
  {
    myManager.sync();
  }

  @Override
  public void destroy(final boolean deleteFile)
  {
    // The file is deleted only after close has released the page manager; each failed delete logs,
    // asks the JVM to finalize and collect garbage, and waits 100 ms, for at most ten retries.
    close();
    if (deleteFile)
    {
      File f = new File(myFileName);
      int count = 0;
      while (f.exists() && !f.delete() && count++ < 10)
      {
        fLogger.println(fLogger.sFailure, "File was unable to be deleted " + myFileName);
        System.runFinalization();
        System.gc();
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    super.destroy(deleteFile);
  }

  public synchronized void close()
  {
    // Returns at once when the manager is no longer active, so repeated calls do nothing.
    if (!isActive)
    {
      return;
    }
    super.close();
    fMemoryManager.getInstance().delMemoryUser(this);
    inmem.removeAllElements();
    try
    {
      myManager.close();
    }
    catch (Exception e)
    {
      fLogger.println(fLogger.sFailure, e);
    }
  }

  /**
   * Writes the last issued key into the header only when it has advanced past the last value
   * written, so calls after every purge cost nothing when no key was issued.
   */
  public synchronized void updateEventId() throws IOException
  {
    if (lastKey > myLastStoredKey)
    {
      myHeader.seek(0);
      myHeader.putLongVolatile(lastKey);
      myLastStoredKey = lastKey;
    }
  }

  public long getUsage()
  {
    return myStorageSpace;
  }

  /**
   * Enforces the capacity and time-to-live limits first, then strips cached state from the
   * remaining events. Persistent events lose their object entirely and are rebuilt from their
   * pages by getEvent; non-persistent ones keep it because they have no pages. Always returns 0.
   */
  public synchronized int releaseStoreSpace(final boolean aMinimumFootPrint)
  {
    long cap = getCapacity();
    if (cap > 0)
    {
      checkCapacity(cap);
    }
    if (getTTL() > 0)
    {
      checkTTL(getTTL());
    }
    for (int i = 0; i < inmem.size(); i++)
    {
      fBaseStore s = (fBaseStore) inmem.elementAt(i);
      if (s.anEvent != null)
      {
        s.anEvent.resetCache();
        if (s.anEvent.getDictionary() != null && s.anEvent.getDictionary().isTransient())
        {
          s.anEvent.setDictionary(null);
        }
        if (s.anEvent.isPersistant())
        {
          s.anEvent = null;
        }
      }
    }
    return 0;
  }

  /**
   * Persistent events are serialized into pages by the store constructor, other events are held as
   * objects. Non-persistent events write their key to the header immediately, while persistent
   * ones leave that to updateEventId. Errors are logged and true is always returned.
   */
  public synchronized boolean putEvent(final fBaseEvent anEvent)
  {
    fMappedStore aStore = new fMappedStore(anEvent);
    try
    {
      inmem.add(aStore);
      super.add(anEvent);
      if (!anEvent.isPersistant())
      {
        myHeader.seek(0);
        myHeader.putLongVolatile((anEvent.getKey()));
        myLastStoredKey = anEvent.getKey();
      }
    }
    catch (Exception ex)
    {
      fLogger.println(ex);
    }
    // Capacity counts events, not bytes: with capacity 10, the eleventh put triggers
    // checkCapacity.
    if (myCapacity > 0 && inmem.size() > myCapacity)
    {
      checkCapacity(myCapacity);
    }
    myStorageSpace += aStore.getSize();
    return true;
  }

  public synchronized long maintainCache(final long numToReformat)
  {
    return -1;
  }

  public float getCacheHitRatio()
  {
    return 1;
  }

  /**
   * Walks from the front: the first loop skips entries whose TIME plus aTTL is still after now,
   * returning 0 if none remain, and the second extends max over the expired run that follows. With
   * four entries where only indexes 2 and 3 have expired, min becomes 2 and max 3, and those keys
   * are purged with updateMaxKey false. Nothing happens while auto purge is off.
   */
  public synchronized long checkTTL(final long aTTL)
  {
    long delCount = 0;
    if (inmem.size() > 0 && myEnableAutoPurge)
    {
      int min = 0;
      int max = 0;
      int count = 0;
      long now = fTimer.getTicks();

      while (count < inmem.size() && ((fMappedStore) inmem.elementAt(count)).TIME + aTTL > now)
      {
        min = count + 1;
        max = min;
        count++;
      }

      if (count >= inmem.size())
      {
        return 0;
      }

      while (count < inmem.size() && ((fMappedStore) inmem.elementAt(count)).TIME + aTTL < now)
      {
        max = count;
        count++;
        delCount++;
      }
      purgeEvents(((fMappedStore) inmem.elementAt(min)).KEY, ((fMappedStore) inmem.elementAt(max)).KEY, false);
    }
    return delCount;
  }

  /**
   * Removes the surplus from the front of the collection: for 12 entries and capacity 10 the call
   * is extractBlock(0, 1). Each removed store is reported to the superclass when a purge listener
   * or interested index exists, its pages are released and its size subtracted; the header key is
   * then refreshed and the first remaining key returned.
   */
  public synchronized long checkCapacity(final long aCapacity)
  {
    if (inmem.size() > aCapacity)
    {
      Object[] v = inmem.extractBlock(0, (int) (inmem.size() - aCapacity - 1));
      int sizeMin = 0;
      if (v != null)
      {
        for (int xx = 0; xx < v.length; xx++)
        {
          fMappedStore s = (fMappedStore) v[xx];
          if (s != null)
          {
            sizeMin += s.mySize;
            if (myPurgeListener != null || (myIndexManager != null && myIndexManager.hasInterest()))
            {
              super.del(s.getEvent(), false);
            }
            s.release();
          }
          v[xx] = null;
        }
      }
      myStorageSpace -= sizeMin;
    }
    try
    {
      updateEventId();
    }
    catch (IOException e)
    {
      checkIOException(e);
    }
    return getFirstStoredKey();
  }

  /**
   * Purges the inclusive key range and lets the superclass update its maximum key.
   */
  public synchronized int purgeEvents(final long aMinKey, final long aMaxKey)
  {
    return purgeEvents(aMinKey, aMaxKey, true);
  }

  public synchronized int purgeEvents(final long aMinKey, final long aMaxKey, final boolean updateMaxKey)
  {
    // The range is clamped to the stored keys first; an empty range returns 0.
    int purgeCount = 0;
    fMappedStore aStore;
    int idx;
    long min = getFirstStoredKey();
    long max = getLastStoredKey();
    if (aMinKey > min)
    {
      min = aMinKey;
    }
    if (aMaxKey < max)
    {
      max = aMaxKey;
    }
    if (max < min)
    {
      return purgeCount;
    }
    aStore = null;
    int i = 0;
    // Finds the first stored key at or after min: an exact hit is used, otherwise a next-nearest
    // index is accepted only if above 0 and below the size, else min steps by one. The search
    // gives up and logs after 101 tries.
    while (aStore == null && min <= max && isActive)
    {
      if (i++ > 100)
      {
        fLogger.println(fLogger.sFailure, "PurgeEvents : Problem locating event to purge, still in loop, details follow....");
        fLogger.println(fLogger.sFailure, "PurgeEvents : min[" + min + "] max[" + max + "] startKey[" + aMinKey + "] endKey[" + aMaxKey + "] getMax[" + getLastStoredKey() + "] getMin[" + getFirstStoredKey() + "] isNull[True] isActive[" + isActive + "]");
        return purgeCount;
      }
      aStore = (fMappedStore) inmem.find(min);
      if (aStore == null)
      {
        try
        {
          idx = inmem.findNextNearest(min);
          if (idx > 0 && idx < inmem.size())
          {
            aStore = (fMappedStore) inmem.elementAt(idx);
          }
        }
        catch (Exception e)
        {
        }
        if (aStore != null)
        {
          min = aStore.getKey();
        }
        else
        {
          min++;
        }
      }
    }
    // Each store from idx on is reported, released and counted while its key is at most max; an
    // exception while reading the next element ends the walk.
    if (aStore != null)
    {
      idx = inmem.findIdx(min);
      int offset = idx;
      while (min <= max && inmem.size() >= offset)
      {
        if ((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null)
        {
          del(aStore.getEvent(), updateMaxKey);
        }
        if (aStore != null)
        {
          myStorageSpace -= aStore.getSize();
          purgeCount++;
          aStore.release();
        }
        try
        {
          offset++;
          aStore = (fMappedStore) inmem.elementAt(offset);
          if (aStore != null)
          {
            min = aStore.KEY;
          }
        }
        catch (Exception ex)
        {
          min = max + 1;
        }
      }
      // offset points one past the last purged store, so it is stepped back before the block is
      // removed. With keys 5, 6, 7, 8 and range 6..7, purging starts at index 1, stops once key 8
      // at index 3 is loaded, and removeBlock(1, 2) runs.
      offset--;
      inmem.removeBlock(idx, offset);
    }
    try
    {
      updateEventId();
    }
    catch (IOException e)
    {
      checkIOException(e);
    }
    return purgeCount;
  }

  /**
   * Same clamping and search as the range purge, without the retry limit, but only stores whose
   * event matches aFilter are removed.
   */
  public synchronized int purgeEvents(final long aMinKey, final long aMaxKey, final fFilter aFilter)
  {
    fMappedStore aStore;
    long min = getFirstStoredKey();
    long max = getLastStoredKey();
    if (aMinKey > min)
    {
      min = aMinKey;
    }
    if (aMaxKey < max)
    {
      max = aMaxKey;
    }
    if (max < min)
    {
      return 0;
    }
    aStore = null;
    while (aStore == null && min <= max && isActive)
    {
      aStore = (fMappedStore) inmem.find(min);
      if (aStore == null)
      {
        try
        {
          int idx = inmem.findNextNearest(min);
          if (idx > 0 && idx < inmem.size())
          {
            aStore = (fMappedStore) inmem.elementAt(idx);
          }
        }
        catch (Exception e)
        {
        }
        if (aStore != null)
        {
          min = aStore.getKey();
        }
        else
        {
          min++;
        }
      }
    }
    int purgeCount = 0;
    if (aStore != null)
    {
      int offset = inmem.findIdx(min);

      while (min <= max && inmem.size() >= offset)
      {
        if (aFilter.isMatch(aStore.getEvent()))
        {
          if ((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null)
          {
            super.del(aStore.getEvent());
          }
          try
          {
            // offset is not advanced after a removal, so the following store is read from the same
            // index; an exception here ends the walk.
            inmem.remove(offset);
            aStore.release();
            purgeCount++;
            myStorageSpace -= aStore.getSize();
          }
          catch (Exception ex)
          {
            min = max + 1;
          }
        }
        else
        {
          offset++;
        }

        // Running off the end clears the store and sets min past max to stop the loop.
        if (offset < inmem.size())
        {
          aStore = (fMappedStore) inmem.elementAt(offset);
        }
        else
        {
          aStore = null;
          min = max + 1;
        }
        if (aStore != null)
        {
          min = aStore.KEY;
        }
      }
    }
    try
    {
      updateEventId();
    }
    catch (IOException e)
    {
      checkIOException(e);
    }
    return purgeCount;
  }

  /**
   * Returns the key stored just before aKey's position, or -1 when aKey sits at index 0.
   */
  public long getPreviousKey(final long aKey)
  {
    int idx = inmem.findIdx(aKey) - 1;
    if (idx > -1)
    {
      return ((fMappedStore) inmem.elementAt(idx)).KEY;
    }
    return -1;
  }

  /**
   * With auto purge on, an entry older than the time to live is purged on read and reported as
   * absent.
   */
  public synchronized fBaseEvent getEvent(final long aKey)
  {
    fMappedStore s = (fMappedStore) inmem.get(aKey);
    if (s == null)
    {
      return null;
    }
    else if (myTTL > 0 && s.TIME + myTTL < fTimer.getTicks() && myEnableAutoPurge)
    {
      purgeEvents(aKey);
      return null;
    }
    return s.getEvent();
  }

  /**
   * Starts at the first store at or after aStartKey and fills aRet in key order until it is full
   * or the collection ends, returning how many slots were filled.
   */
  public synchronized int getEvents(final long aStartKey, final Object[] aRet)
  {
    long min = getFirstStoredKey();
    long max = getLastStoredKey();
    fMappedStore ds;
    if (aStartKey > min)
    {
      min = aStartKey;
    }
    if (aStartKey > max)
    {
      return 0;
    }
    long now = fTimer.getTicks();

    ds = null;
    while (ds == null && min <= max && isActive)
    {
      try
      {
        int idx = inmem.findNextNearest(min);
        if (idx < inmem.size())
        {
          ds = (fMappedStore) inmem.elementAt(idx);
        }
        else
        {
          min = max + 1;
        }
      }
      catch (Exception ex)
      {
        fLogger.println(fLogger.sLog, "Failed to getEvents[] " + aStartKey);
        fLogger.println(fLogger.sLog, ex);
      }
      if (ds == null)
      {
        min++;
      }
    }
    int counter = 0;
    int max_events = aRet.length;

    if (ds != null)
    {
      int offset = inmem.findIdx(ds.KEY);
      while (offset < inmem.size() && counter < max_events && isActive)
      {
        // Drop events whose time to live has expired
        if (myTTL != 0 && ds.TIME + myTTL < now && myEnableAutoPurge)
        {
          // offset is left unchanged after the purge, since the store at it has been removed.
          purgeEvents(ds.getKey());
        }
        else
        {
          // getEvent can return null, for example when reloading fails; such slots are overwritten
          // by the next event rather than counted.
          aRet[counter] = getEvent(ds.getKey());
          if (aRet[counter] != null)
          {
            counter++;
          }
          offset++;
        }
        if (offset < inmem.size())
        {
          ds = (fMappedStore) inmem.elementAt(offset);
        }
      }
    }
    return counter;
  }

  /**
   * With matchDurableClientID set, the start is found by stepping min one key at a time, and
   * expired events are skipped but left in the store.
   */
  public synchronized int getEvents(final long aStartKey, final Object[] aRet, final boolean matchDurableClientID)
  {
    if (!matchDurableClientID)
    {
      return getEvents(aStartKey, aRet);
    }

    long min = getFirstStoredKey();
    long max = getLastStoredKey();
    fMappedStore aStore;
    if (aStartKey > min)
    {
      min = aStartKey;
    }
    if (aStartKey > max)
    {
      return 0;
    }

    aStore = null;
    while (aStore == null && min <= max)
    {
      aStore = (fMappedStore) inmem.find(min);
      if (aStore == null)
      {
        min++;
      }
    }

    int max_events = aRet.length;
    int counter = 0;

    if (aStore != null)
    {
      int offset = inmem.findIdx(min);
      while (offset < inmem.size() && counter < max_events)
      {
        fMappedStore ds = (fMappedStore) inmem.elementAt(offset);

        if (myTTL > 0)
        {
          if (ds.TIME + myTTL >= fTimer.getTicks() || !myEnableAutoPurge)
          {
            aRet[counter] = ds.getEvent();
            counter++;
          }
        }
        else
        {
          aRet[counter] = ds.getEvent();
          counter++;
        }
        offset++;
      }
    }
    return counter;
  }

  /**
   * The lookup holds the lock but reading TIME does not; 0 means the key is not stored.
   */
  public long getEventTimeStored(final long key) throws fException
  {
    fMappedStore b;
    synchronized (this)
    {
      b = (fMappedStore) inmem.get(key);
    }
    if (b != null)
    {
      return b.TIME;
    }
    return 0;
  }

  public synchronized boolean containsEvent(final long key)
  {
    return (inmem.get(key) != null);
  }

  public int size()
  {
    return inmem.size();
  }

  public long usedSpace()
  {
    return myStorageSpace;
  }

  public String getName()
  {
    return myFileName;
  }

  public synchronized void performMaintenance() {}

  public synchronized void performMaintenance(fMaintenanceListener l) {}

  public void performMaintenance(String path) {}

  public void performMaintenance(fEventModifier modifier) {}

  public void performMaintenance(String path, fMaintenanceListener l, fEventModifier modifier) {}

  public boolean supportCaching()
  {
    return true;
  }

  /**
   * Frees the old pages before re-serializing, resets TIME to now so the time to live restarts,
   * and stores the new object. Any failure, a missing key included, surfaces as an fException.
   */
  public synchronized void updateEvent(fBaseEvent anEvent) throws fException
  {
    fMappedStore s;
    int offset;
    try
    {
      offset = inmem.findIdx(anEvent.getKey());
      s = (fMappedStore) inmem.elementAt(offset);
      if (s != null)
      {
        if (s.myRecord != null)
        {
          myManager.deallocate(s.myRecord);
        }
        s.anEvent = anEvent;
        s.TIME = fTimer.getTicks();
        s.update(anEvent);
      }
    }
    catch (Exception e)
    {
      throw new fException("Event not found in store");
    }
  }

  /**
   * Free space as a truncated whole-number percentage of used space: free 25 and used 200 gives
   * 12.
   */
  public long getPercentFree()
  {
    return (myManager.free() * 100 / myManager.used());
  }

  /**
   * Holds one event. Persistent events live in a page chain whose first 20 bytes are event type,
   * store time and key, followed by the serialized event; non-persistent events are kept only as
   * objects.
   */
  private class fMappedStore extends fBaseStore
      implements
      fMemoryRemap
  {
    /**
     * 4 bytes of int type plus 8 of time plus 8 of key, written by update and skipped by
     * reloadEvent.
     */
    private static final int sHeaderSize = 20;
    private final long KEY;
    private final int EventType;
    private fPage myRecord;
    /**
     * Bytes held by the store: the summed size of its page chain, or the event's own size when it
     * has no pages.
     */
    private long mySize;

    public fMappedStore(final fBaseEvent anEvent)
    {
      this.TIME = fTimer.getTicks();
      EventType = anEvent.getId();
      KEY = anEvent.getKey();
      if (anEvent.isPersistant())
      {
        update(anEvent);
      }
      else
      {
        this.anEvent = anEvent;
        myRecord = null;
      }
    }

    /**
     * Rebuilds a store from an existing page: only the header is read, the event is reloaded on
     * first getEvent, and the size sums every page in the chain.
     */
    public fMappedStore(final fPage aPage) throws IOException
    {
      myRecord = aPage;
      // eis is shared by all stores and is repointed at this record before each read.
      eis.setRecord(myRecord);
      EventType = eis.readInt();
      this.TIME = eis.readLong();
      KEY = eis.readLong();
      mySize = myRecord.size();
      fPage p = myRecord.getChain();
      while (p != null)
      {
        mySize += p.size();
        p = p.getChain();
      }
    }

    public long getSize()
    {
      return mySize;
    }

    public void mapMoved(final fPage oldRecord, final fPage newRecord)
    {
      if (myRecord == newRecord)
      {
        myRecord = oldRecord;
      }
    }

    public fBaseEvent getEvent()
    {
      if (anEvent == null)
      {
        anEvent = reloadEvent();
      }
      return anEvent;
    }

    /**
     * Persistent events go through the shared output stream; the finished page is flipped for
     * reading and set to report remaps to this store. If writing fails the record is null and the
     * size 0.
     */
    public void update(final fBaseEvent anEvent)
    {
      if (anEvent.isPersistant())
      {
        fPage aPage;
        try
        {
          eos.writeInt(EventType);
          eos.writeLong(this.TIME);
          eos.writeLong(KEY);
          anEvent.writeExternal(eos);
          aPage = eos.getRecord();
          aPage.flip();
          aPage.setRemapListener(this);
        }
        catch (IOException ioe)
        {
          fEventManager.checkIOException(ioe);
          fLogger.println(fLogger.sFailure, ioe);
          aPage = null;
        }
        myRecord = aPage;
        mySize = 0;
        fPage p = myRecord;
        while (p != null)
        {
          mySize += p.size();
          p = p.getChain();
        }
      }
      else
      {
        this.anEvent = anEvent;
        mySize = this.anEvent.getSize();
      }
    }

    public long getKey()
    {
      return KEY;
    }

    /**
     * Creates an empty event of the stored type from the factory and fills it from the page after
     * the 20-byte header; any failure is logged and yields null.
     */
    private fBaseEvent reloadEvent()
    {
      fBaseEvent anEvent = myFactory.getEvent(EventType);
      try
      {
        eis.setRecord(myRecord);
        myRecord.seek(sHeaderSize);
        anEvent.readExternal(eis);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        fLogger.println(fLogger.sFailure, e);
        anEvent = null;
      }
      return anEvent;
    }

    /**
     * Hands the record back to the page manager; stores without pages have nothing to free.
     */
    public void release()
    {
      try
      {
        if (myRecord != null)
        {
          myManager.deallocate(myRecord);
        }
      }
      catch (IOException ioe)
      {
        fEventManager.checkIOException(ioe);
        fLogger.println(ioe);
      }
    }
  }

  /**
   * Removes a single key, returning 1 if it was stored and 0 otherwise.
   */
  public synchronized int purgeEvents(long key)
  {
    fMappedStore s = (fMappedStore) inmem.remove(key);
    if (((myIndexManager != null && myIndexManager.hasInterest()) || myPurgeListener != null) && s != null)
    {
      super.del(s.getEvent());
    }
    if (s != null)
    {
      myStorageSpace -= s.getSize();
      s.release();
      return 1;
    }
    return 0;
  }
}
