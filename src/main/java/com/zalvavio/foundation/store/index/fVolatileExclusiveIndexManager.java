/*
 * Backs the exclusive index with in-memory queues. The file name is ignored, the index is refilled
 * from the event store each time the object is built, and the transaction queue always starts
 * empty. startUpReset does nothing, since no in-flight state is carried over.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fStoreImpl;

import java.io.IOException;

public class fVolatileExclusiveIndexManager extends fEventExclusiveIndexManager
{

    public fVolatileExclusiveIndexManager(fStoreImpl aStore, String aName, long aStartEID, fFilter aFilter, int aBitsetSize, fStoreIndexStatus aStatus) throws IOException
    {
        super(aStore, aName, aStartEID, aFilter, aBitsetSize, aStatus);
    }

    @Override
    protected fLongOrderedQueue openOrCreate(String aFilename, fEventManager aManager, long aStartEID, fFilter aFilter)
    {
        fLongOrderedQueue aQueue = new fVolatileLongOrderedQueue(myBitSetSize, new RollbackData());
        if (aManager != null)
        {
            aManager.copy(aQueue, aFilter, aStartEID);
            // Drop events up to and including the start EID
            while (!aQueue.isEmpty() && aStartEID >= aQueue.peek())
                aQueue.poll();
         }
        return aQueue;
    }

    @Override
    protected void startUpReset()
    {
    }
    

}
