/*
 * Keeps an index over a store's events using two ordered EID queues: an outstanding queue of
 * events waiting for delivery, and a transactional queue of events handed to a consumer but not
 * yet acknowledged. eventAdded feeds the outstanding queue. get or allocateEvent moves an EID from
 * outstanding to transactional and into the consumer's own volatile queue, raising the redelivery
 * count held in RollbackData metadata, so no other consumer can take that EID until it is rolled
 * back. Acknowledgement drops the EID from transactional, while rollback moves it and its metadata
 * back to outstanding. Subclasses supply queue storage through openOrCreate and a startUpReset
 * hook, both called from the constructor. Per-consumer records and the status object are shared by
 * every path.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fMetaData;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fEventIndexManager;
import com.zalvavio.foundation.store.fStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class fEventExclusiveIndexManager extends fEventIndexManager
{
    /**
     * Returned by get and allocateEvent when no event is handed out, and compared against nextFrom
     * results when walking the outstanding queue.
     */
    private static final long   OUT_OF_RANGE = -1;
    final int           myBitSetSize;
    private final fStoreIndexStatus myStatus;
    /**
     * Holds EIDs handed out but not yet acknowledged; its RollbackData metadata carries each
     * event's redelivery count while the event is in flight.
     */
    private final fLongOrderedQueue myTransactional;
    
    /**
     * EIDs at or below this value are never indexed: eventAdded ignores them, and both subclasses'
     * openOrCreate drop them after copying.
     */
    final long startEID;
    /**
     * Events waiting for delivery, in EID order; the persistent subclass prunes it directly during
     * startUpReset.
     */
    final fLongOrderedQueue myOutstandingQueue;
    
    private final String        myName;
    private final IndexChangeMonitor myMonitor;
    /**
     * Per-consumer records keyed by consumer ID. A record with a null queue marks a light-weight
     * consumer, whose events are acknowledged as soon as they are allocated.
     */
    private final LinkedHashMap<String, ConsumerDetails> myTransientLists;
    
    fEventExclusiveIndexManager(fStore aStore, String aName, long aStartEID, fFilter aFilter, int aBitsetSize, fStoreIndexStatus aStatus)
    {
        super(aStore);
        myName = aName;
        myTransientLists = new LinkedHashMap<String, ConsumerDetails>();
        myBitSetSize = aBitsetSize;
        myStatus =aStatus;
        
        startEID = aStartEID;
       
        // myName and myBitSetSize must be assigned before these calls, because the subclasses'
        // openOrCreate reads myBitSetSize and getName(). The .txn queue is given no manager, so it
        // is never filled from the event store.
        myOutstandingQueue = openOrCreate(aName+".idx", aStore.getEventStore(), aStartEID, aFilter);
        myTransactional = openOrCreate(aName+".txn", null, -1, null);
        myMonitor = new IndexChangeMonitor(this, aStore.getEventStore(), aFilter);
        // Runs last so the hook can use both queues, the status and the consumer map.
        startUpReset();
    }
    @Override
    public void close()
    {
        super.close();
        // The monitor is closed first. The nested finally still closes the transactional queue
        // when closing the outstanding queue throws, and either IOException goes to the
        // application's file failure handler instead of propagating.
        myMonitor.close();
        try
        {
            try
            {
                myOutstandingQueue.close();
            }
            finally
            {
                myTransactional.close();
            }
        }
        catch (IOException aE) 
        {
            fBaseApplication.getApplication().fileOperationFailure(myName+" failed during close "+aE.getMessage());
        }
    }
    @Override
    public String getName()
    {
        return myName;
    }
    @Override
    public void destroy()
    {
        super.destroy();
        // Files are deleted only after close() has released both queues.
        close();
        myOutstandingQueue.delete();
        myTransactional.delete();
    }
    @Override
    public long getLastAck()
    {
        // Returns the highest EID below which nothing is outstanding or in flight, which is the
        // smaller queue head minus one. For example, outstanding head 10 and transactional head 7
        // give 6. With both queues empty it falls back to the monitor's last EID, and it returns
        // -1 when no outstanding queue was opened.
        if (myOutstandingQueue != null)
        {
            if (myOutstandingQueue.size() == 0 && myTransactional.size() == 0)
                return myMonitor.getLastEID();
            if (myOutstandingQueue.size() == 0)
                return myTransactional.peek()-1;
            if (myTransactional.size() == 0)
                return myOutstandingQueue.peek()-1;
            return Math.min(myOutstandingQueue.peek()-1, myTransactional.peek()-1);
        }
        return -1;
    }
    @Override
    public long getEventDepth()
    {
        return myOutstandingQueue.size();
    }
    @Override
    public long getUnAcknowledgeDepth()
    {
        return myTransactional.size();
    }
    @Override
    public long getUnAcknowledgeDepth(String aConsumerID)
    {
        fLongOrderedQueue aQueue = getPendingIndex(aConsumerID);
        if (aQueue != null)
            return aQueue.size();
        return 0;
    }
    @Override
    public long get(String aConsumerID, long aEID)
    {
        // Hands aEID to aConsumerID without any window check. It returns the number of earlier
        // deliveries, for example 0 on first delivery, after which the stored count becomes 1. It
        // returns -1 when the EID is not outstanding.
        long aCount = OUT_OF_RANGE;
        if (myOutstandingQueue.contains(aEID))
        {
            RollbackData metaData = (RollbackData) myOutstandingQueue.getMetaData(aEID);
            if (metaData == null) 
                metaData = new RollbackData();
            aCount = metaData.getRedeliveryCount();
            metaData.incrementRedeliveryCount();
            myTransactional.offer(aEID);
            myTransactional.putMetaData(aEID, metaData);
            // The metadata is attached to the transactional entry before the outstanding entry is
            // cleared, so the count survives a later rollback.
            myOutstandingQueue.clear(aEID);
            ConsumerDetails aDetails  = myTransientLists.get(aConsumerID);
            // An unknown consumer is registered on the fly as a shared connection with an
            // unbounded window (Integer.MAX_VALUE) and its own volatile queue.
            if (aDetails == null)
            {
                aDetails = new ConsumerDetails(myStatus.addConnection(aConsumerID, true, -1), 
                        new fVolatileLongOrderedQueue(myBitSetSize, new RollbackData()), Integer.MAX_VALUE);
                myTransientLists.put(aConsumerID, aDetails);
            }
            aDetails.getQueue().offer(aEID);   
            myStatus.setLastRead(fTimer.currentTimeMillis());
        }
        return aCount;
    }
    @Override
    public void setFilter(fFilter aFilter)
    {
        myMonitor.setFilter(aFilter);
        // A null filter only updates the monitor: existing outstanding events are kept and nothing
        // is re-added.
        if (aFilter != null)
        {
            Iterator<Long> aIter = myOutstandingQueue.iterator();
            fEventManager aEvtMgr = myStore.getEventStore();
            while (aIter.hasNext())
            {
                fBaseEvent aEvent = aEvtMgr.getEvent(aIter.next());
                // Events missing from the event store are dropped as well as non-matching ones.
                if (aEvent == null || !aFilter.isMatch(aEvent))
                    aIter.remove();
            }   
            // The size is recomputed after removals made through the iterator.
            myOutstandingQueue.calcSize();
        }
    }
    @Override
    public long getNextAfter(long aEID)
    {
       return myOutstandingQueue.nextFrom(aEID);
    }
    @Override
    public long getNextAvailable()
    {
        // Returns -1 for an empty queue instead of calling peek.
        long aEID = -1;
        if (!myOutstandingQueue.isEmpty())
            aEID = myOutstandingQueue.peek();
        return aEID;
    }
    @Override
    public long getRedeliveryCount(long aEID)
    {
        RollbackData aData = (RollbackData) myTransactional.getMetaData(aEID);
        if (aData != null)
            return aData.getRedeliveryCount();
        return 0;
    }
    @Override
    public long getLength()
    {
        return myOutstandingQueue.size();
    }
    @Override
    public boolean isEmpty()
    {
        return myOutstandingQueue.isEmpty();
    }
    @Override
    public boolean hasEvent(long aEID)
    {
        return myOutstandingQueue.contains(aEID);
    }
    @Override
    public long getFirstKey()
    {
        return myOutstandingQueue.peek();
    }
    @Override
    public long getLastKey()
    {
        return myOutstandingQueue.last();
    }
    @Override
    public void clearAll()
    {
       myOutstandingQueue.clear();
       myTransactional.clear();
       myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    
    @Override
    public void clear(long aStartEID, long anEndEID)
    {
        // Each EID is cleared before nextFrom is called with it, so the walk always advances. It
        // follows only the outstanding queue and stops at OUT_OF_RANGE or at the first EID past
        // anEndEID.
        myOutstandingQueue.clear(aStartEID);
        myTransactional.clear(aStartEID);
        long aEID = myOutstandingQueue.nextFrom(aStartEID);
        while (aEID != OUT_OF_RANGE && aEID <= anEndEID)
        {
            myOutstandingQueue.clear(aEID);
            myTransactional.clear(aEID);
            aEID = myOutstandingQueue.nextFrom(aEID);
        }
        myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    @Override
    public boolean remove(long aEID)
    {
        return myOutstandingQueue.remove(aEID);
    }
    @Override
    public void register(String aUniqueID, boolean aLightWeight, boolean isShared, int aWndow)
    {
        // A second register for the same ID is ignored, so its window and light-weight setting
        // stay as first given. A light-weight consumer gets no queue, so allocateEvent
        // acknowledges its events at once and never checks its window.
        ConsumerDetails aDetails  = myTransientLists.get(aUniqueID);
        if (aDetails == null)
        {
            fVolatileLongOrderedQueue aQueue = aLightWeight?null: 
                new fVolatileLongOrderedQueue(myBitSetSize, new RollbackData());
            aDetails = new ConsumerDetails(myStatus.addConnection(aUniqueID, isShared, aWndow), aQueue, aWndow);
            myTransientLists.put(aUniqueID, aDetails);
            fConstants.logger.info("StoreIndex>"+myName+" Allocating a Volatile TX Queue for "+aUniqueID+
                    " Current Size of Transient Lists:"+myTransientLists.size());
        }
    }
    @Override
    public void eventAdded(long aEID)
    {
        // Strictly greater, matching the start-EID trimming in openOrCreate.
        if (aEID > startEID)
        {
            myOutstandingQueue.add(aEID);
            myStatus.setLastWrite(fTimer.currentTimeMillis());;
        }
    }
    
    @Override
    public void eventDeleted(long aEID)
    {
        myOutstandingQueue.clear(aEID);
        myTransactional.clear(aEID);
        myStatus.setLastWrite(fTimer.currentTimeMillis());
    }
    @Override
    public int getFreeEventSize(String aConsumerID)
    {
        // Returns -1 for an unknown consumer and the full window for a light-weight one. Otherwise
        // it returns window minus pending, for example window 10 with 3 pending gives 7. A record
        // rebuilt with window -1 yields a negative value.
        ConsumerDetails  aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
            return -1;
        fLongOrderedQueue aQueue = aDetails.getQueue();
        if (aQueue == null)
            return aDetails.getWindowSize();
        return aDetails.getWindowSize()-aQueue.size();
    }
    @Override
    public long[] clearConsumer(String aConsumer)
    {
        // Returns the EIDs that were pending for the consumer, or an empty array when the consumer
        // is unknown or light-weight.
        long[] aEIDList = new long[0];
        ConsumerDetails aDetails = myTransientLists.get(aConsumer);
        if (aDetails != null)
        {
            if (aDetails.getQueue() != null)
            {
                // EIDs are copied out first, so the rollbacks run after the iteration finishes
                // rather than during it.
                aEIDList = new long[aDetails.getQueue().size()];
                int aIndex = 0;
                Iterator<Long> aIter = aDetails.getQueue().iterator();
                while (aIter.hasNext())
                {
                    aEIDList[aIndex] = aIter.next();
                    aIndex++;
                }
                
                for (int i = 0; i < aEIDList.length; i++)
                {
                    aDetails.rollback(aEIDList[i]);
                    rollbackEvent(aEIDList[i]);
                }
                
                
            }
            myTransientLists.remove(aConsumer);
            fConstants.logger.info("StoreIndex>"+myName+" Destroying  Volatile TX Queue for "+aConsumer+
                    " Current size : "+myTransientLists.size());
        }
       // The status connection is removed even when no record existed.
       myStatus.removeConnection(aConsumer);
       return aEIDList;
    }
    
    @Override
    public int rollbackEvent(String aConsumerID, long aEID)
    {
        // Negative EIDs are skipped. An event returns to the outstanding queue and is counted only
        // when the consumer's record accepts the rollback, so the result is 0 or 1.
        int aCount = 0;
        ConsumerDetails aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
        {
            fConstants.logger.info("StoreIndex>"+myName+" Deallocate an event we have no record of");
        }
        else 
        {
            
            if (aEID >= 0 && aDetails.rollback(aEID))
            {
                rollbackEvent(aEID);
                aCount++;
            }
        }
        return aCount;
    }
    @Override
    public int rollbackEvents(String aConsumerID, long[] aEIDList)
    {
        ConsumerDetails aDetails;
        int aCount = 0;
        aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
        {
            fConstants.logger.info("StoreIndex>"+myName+" Deallocate an event we have no record of");
        }
        else 
        {
            // Same rule applied to each entry; the result counts the accepted rollbacks.
            for (long aEID:aEIDList)
            {
               if (aEID >= 0 && aDetails.rollback(aEID))
               {
                    rollbackEvent(aEID);
                    aCount++;
               }
            }
        }
        return aCount;
    }
    
    @Override
    public void rollbackAllEvents()
    {
        long aEID;
        fMetaData aMeta;
        // Size is captured before draining, only for the log line.
        long aSize = myTransactional.size();
        while (myTransactional.size() != 0)
        {
            // Metadata is read after poll and copied to the outstanding entry when present, so
            // redelivery counts carry over.
            aEID = myTransactional.poll();
            aMeta = myTransactional.getMetaData(aEID);
            myOutstandingQueue.add(aEID);
            if (aMeta != null)
            {
                myOutstandingQueue.putMetaData(aEID, aMeta);
            }
        }
        // All consumer records and status connections are dropped, since no event is in flight any
        // more.
        myTransientLists.clear();
        fConstants.logger.info("StoreIndex>"+myName+" Reset for all outstanding events, "+
                "Rolled back "+aSize+" events, now have "+myOutstandingQueue.size()+" events pending delivery");
        myStatus.clearConnections();
        myStatus.setStoreSize(myOutstandingQueue.size());
        myStatus.setLastRead(fTimer.currentTimeMillis());
            
    }
    @Override
    public int acknowledgeEvent(String aConsumerID, long aEID)
    {
        // The last-read time is stamped even for an unknown consumer. The EID leaves the
        // transactional queue only when the consumer's record accepts the acknowledgement, so the
        // result is 0 or 1.
        int aCount = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        ConsumerDetails aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
        {
            fConstants.logger.info("StoreIndex>"+myName+" Acknowledging an event we have no record of");
        }
        else 
        {
            if (aEID >= 0 && aDetails.ack(aEID))
            {
                myTransactional.clear(aEID);
                aCount++;
            }
        }
        return aCount;
    }
    @Override
    public int acknowledgeEvents(String aConsumerID, long[] aEIDList) 
    {
        ConsumerDetails aDetails;
        int aCount = 0;
        myStatus.setLastRead(fTimer.currentTimeMillis());
        aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
        {
            fConstants.logger.info("StoreIndex>"+myName+" Acknowledging an event we have no record of");
        }
        else 
        {
            for (long aEID:aEIDList)
            {
               if (aEID >= 0 && aDetails.ack(aEID))
                {
                    myTransactional.clear(aEID);
                    aCount++;
                }
            }   
        }
        return aCount;
    }
    @Override
    public boolean atMaxPending(String aConsumerID)
    {
        // Returns false for unknown or light-weight consumers. A rebuilt record with window -1
        // always reports true.
        ConsumerDetails  aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null)
            return false;
        fLongOrderedQueue aQueue = aDetails.getQueue();
        if (aQueue == null)
            return false;
        return aQueue.size() >= aDetails.getWindowSize();
    }
    @Override
    public long allocateEvent(String aConsumerID, long aEID)
    {
        // Checks, in order, that the event is outstanding, the consumer is known and its window
        // has room, returning -1 on the first failure. Otherwise it returns the redelivery count
        // before this delivery, for example 2 for an event delivered twice before.
        if (!myOutstandingQueue.contains(aEID))
            return OUT_OF_RANGE;
        
        ConsumerDetails  aDetails = myTransientLists.get(aConsumerID);
        if (aDetails == null) 
        {
            fConstants.logger.warn("Unable to allocate event : "+aConsumerID+" EID:"+aEID);
            return OUT_OF_RANGE;
        }
        fLongOrderedQueue aQueue = aDetails.getQueue();
        
        if (aQueue != null && aQueue.size() >= aDetails.getWindowSize())
        {
            fConstants.logger.warn("Exceeded window for : "+aConsumerID+" EID:"+aEID+" Window:"+aDetails.getWindowSize()+
                    " Current:"+aQueue.size()+" Active:"+aQueue.toString());
            return OUT_OF_RANGE;
        }
        RollbackData metaData = (RollbackData) myOutstandingQueue.getMetaData(aEID);
        if (metaData == null) 
            metaData = new RollbackData();
        
        long aCount = metaData.getRedeliveryCount();
        metaData.incrementRedeliveryCount();
        // For a light-weight consumer the event is acknowledged at once and never enters the
        // transactional queue, so after the clear below it cannot be rolled back and its raised
        // count is discarded.
        if (aQueue != null)
        {
            myTransactional.add(aEID);
            myTransactional.putMetaData(aEID, metaData);
            aDetails.getQueue().add(aEID);
        }
        else
        {
            myStatus.setLastRead(fTimer.currentTimeMillis());
            aDetails.ack(aEID);
        }
        aDetails.setLastRead();
        // Clearing from outstanding comes last, after the event is recorded as in flight.
        myOutstandingQueue.clear(aEID);
        return aCount;
    }
    @Override
    public fStoreIndexStatus getStatus()
    {
        // Refreshes each connection's transaction depth before returning the shared status: the
        // pending count, or -1 for light-weight connections and those without a record.
        Iterator<fStoreIndexConnectionStatus> aIter = myStatus.getConnectionIterator();
        while (aIter.hasNext())
        {
            fStoreIndexConnectionStatus aStatus = aIter.next();
            ConsumerDetails aDet=  myTransientLists.get(aStatus.getUniqueID());
            fLongOrderedQueue aQueue = aDet != null ? aDet.getQueue() : null;
            if (aQueue != null)
                aStatus.setTransactionDepth(aQueue.size());
            else
                aStatus.setTransactionDepth(-1);
        }
        return myStatus;
    }
    @Override
    public fLongOrderedQueue getPendingIndex(String aConsumerID)
    {
        ConsumerDetails aDetails = myTransientLists.get(aConsumerID);
        if (aDetails != null)
            return aDetails.getQueue();
        
        return null;
    }
    @Override
    public ConsumerDetails getUnAcknowledged(String aConsumerID)
    {
        return myTransientLists.get(aConsumerID);
    }
    @Override
    public void acknowledgeEvent(long aEID)
    {
        // Ignores consumer records: it only drops the EID from the transactional queue and leaves
        // every consumer queue as it is.
        myTransactional.clear(aEID);
    }
    @Override
    public void rollbackEvent(long aEID)
    {
        // Only an in-flight event can be rolled back; anything else is logged and ignored.
        if (myTransactional.contains(aEID))
        {
            myOutstandingQueue.add(aEID);
            RollbackData aData = (RollbackData) myTransactional.getMetaData(aEID);
            // The count was raised when the event was handed out, so it moves as it is, as in
            // rollbackAllEvents.
            if (aData != null)
                myOutstandingQueue.putMetaData(aEID, aData);
            myTransactional.clear(aEID);
            
            myStatus.setLastRead(fTimer.currentTimeMillis());
        }
        else
        {
            fConstants.logger.info("StoreIndex>"+myName+" Rollback for an event we have no record of, this typically " +
                    "means the event has been purged or removed from the Shared Durable, unable to rollback");
        }
    }
    @Override
    public void writeExternal(fEventOutputStream aOut) throws IOException
    {
        // The outstanding queue is written before the transactional one, and readExternal reads
        // them in the same order.
        myOutstandingQueue.writeExternal(aOut);
        myTransactional.writeExternal(aOut);
    }
    @Override
    public void readExternal(fEventInputStream aIn) throws IOException
    {
        myOutstandingQueue.readExternal(aIn);
        myTransactional.readExternal(aIn);
        // Consumer records are cleared, since their queues describe the state before the read.
        myTransientLists.clear();
    }
    @Override
    public void rebuildVolatileList(String aUniqueID)
    {
        // Creates a record for aUniqueID holding every in-flight EID, replacing any existing one,
        // with window -1. As a result, allocateEvent refuses this consumer and atMaxPending
        // reports true, while its events can still be acknowledged or rolled back.
        fVolatileLongOrderedQueue aQueue = new fVolatileLongOrderedQueue(myBitSetSize, new RollbackData());
        ConsumerDetails aDetails = new ConsumerDetails(myStatus.addConnection(aUniqueID, true, -1), aQueue, -1);
        Iterator<Long> aIter = myTransactional.iterator();
        while (aIter.hasNext())
            aQueue.offer(aIter.next());
        myTransientLists.put(aUniqueID, aDetails);
        
        // Now we need to set the status of the monitor
        if (myMonitor != null)
        {
            // Computed as in getLastAck, with Long.MAX_VALUE marking an empty queue. For example,
            // transactional head 5 and outstanding head 9 give 4, and both queues empty give -1.
            long aValue = Long.MAX_VALUE, aValue1 = Long.MAX_VALUE;
            if (!myTransactional.isEmpty())
                aValue = myTransactional.peek()-1;
            if (!myOutstandingQueue.isEmpty())
                aValue1 = myOutstandingQueue.peek()-1;
            aValue = Math.min(aValue, aValue1);
            if (aValue == Long.MAX_VALUE)
                aValue = -1;
            myMonitor.setLastEID(aValue);
        }
    }
    @Override
    public String toString()
    {
        StringBuffer aBuff = new StringBuffer("Outstanding:");
        aBuff.append(myOutstandingQueue.toString()).append("\n");
        aBuff.append("Transaction:").append(myTransactional.toString());
        Iterator<ConsumerDetails> aIter = myTransientLists.values().iterator();
        while (aIter.hasNext())
            aBuff.append("\t").append(aIter.next().toString()).append("\n");
        return aBuff.toString();
    }
    /**
     * Called from the base constructor, before any subclass constructor body runs. When aManager
     * is given, the queue is filled with matching events after aStartEID.
     */
    protected abstract fLongOrderedQueue openOrCreate(String aFilename, fEventManager aManager, long aStartEID, fFilter aFilter);
    /**
     * Called once, at the end of the base constructor.
     */
    protected abstract void startUpReset();
    @Override
    public int rollback(String aConsumerID)
    {
        // Returns every pending event of the consumer to the outstanding queue and empties its
        // queue, but keeps the record registered, unlike clearConsumer. The result is the number
        // of EIDs that were pending, counted whether or not each rollback was accepted, and 0 for
        // unknown or light-weight consumers.
        long[] aEIDList;
        Object obj=null;
        int aCount = 0;
        ConsumerDetails aDetails = myTransientLists.get(aConsumerID);
        if (aDetails != null)
        {
            fLongOrderedQueue aQueue = aDetails.getQueue();
            if (aQueue != null)
            {  
                aEIDList = new long[aDetails.getQueue().size()];
                
                Iterator<Long> aIter = aDetails.getQueue().iterator();
                while (aIter.hasNext())
                {
                    aEIDList[aCount] = aIter.next();
                    aCount++;
                }
                for (long aEID:aEIDList)
                {
                    aDetails.rollback(aEID);
                    rollbackEvent(aEID);
                }
                aQueue.clear();
            }
        }
        return aCount;
    }
    @Override
    public void pause()
    {
        // Pausing and resuming only affect the change monitor.
        myMonitor.pause();
    }
    @Override
    public void resume()
    {
        myMonitor.resume();
    }
}
