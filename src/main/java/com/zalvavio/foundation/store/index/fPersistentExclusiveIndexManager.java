/*
 * Backs the exclusive index with file-based queues. An existing index or transaction file is
 * reloaded as it is, while a new index file is built from the event store. At startup, every event
 * still in the transaction file goes back to the outstanding queue, and then EIDs whose events are
 * no longer in the event store are removed. Deliveries left unacknowledged before the restart are
 * therefore offered again.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fPersistentLongOrderedQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fStoreImpl;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class fPersistentExclusiveIndexManager extends fEventExclusiveIndexManager
{

    public fPersistentExclusiveIndexManager(fStoreImpl aStore, String aName, long aStartEID, fFilter aFilter, int aBitsetSize, fStoreIndexStatus aStatus) throws IOException
    {
        super(aStore, aName, aStartEID, aFilter, aBitsetSize, aStatus);
    }
    @Override
    protected void startUpReset()
    {
        // rollbackAllEvents also drops all consumer records and status connections.
        rollbackAllEvents();
        Iterator<Long> aIter = myOutstandingQueue.iterator();
        while (aIter.hasNext())
        {
            long aEID = aIter.next().longValue();
            // Drops EIDs whose events are no longer present in the event store.
            if (!myStore.getEventStore().containsEvent(aEID))
                aIter.remove();
        }
        // Now we have adjusted the queue, re calculate the size
        myOutstandingQueue.calcSize();
        fConstants.logger.info("StoreIndex>"+getName()+" Startup reset complete");
    }
    @Override
    protected fLongOrderedQueue openOrCreate(String aFileName, fEventManager aManager, long aStartEID, fFilter aFilter) 
    {
        fLongOrderedQueue aQueue = null;
        try
        {
            // Only a new file is filled from the event manager. An existing file is reloaded
            // without re-filtering against aFilter or aStartEID, and the .txn file never gets a
            // manager.
            if (!new File(aFileName).exists())
            {
                aQueue = new fPersistentLongOrderedQueue(aFileName, myBitSetSize, new RollbackData());
                // If we have been given a manager then populate
                // the queue
                if (aManager != null)
                {
                    aManager.copy(aQueue, aFilter, aStartEID);
                    // Drop events up to and including the start EID
                    while (!aQueue.isEmpty() && aStartEID >= aQueue.peek())
                        aQueue.poll();
                 }
                fConstants.logger.info("StoreIndex>"+getName()+" Added "+aQueue.size()+" events to the queue");
            }
            else
            {
                aQueue = new fPersistentLongOrderedQueue(aFileName, myBitSetSize, new RollbackData());
                fConstants.logger.info("StoreIndex>"+getName()+" Reloaded "+aQueue.size()+" events in the Index");
            }
        }
        catch (IOException aE) 
        {
            // On IOException the failure is reported and null is returned, which makes getLastAck
            // return -1.
            fBaseApplication.getApplication().fileOperationFailure("Failed during openOrCreate "+aE.getMessage());
        }
        
        return aQueue;
    }

}
