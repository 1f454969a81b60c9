/*
 * Holds one shared pool of fWriteHandlerFlusher threads and hands out the least loaded one. The
 * flushers are created lazily on the first allocateFlusher, sized by sMyFlushedCount, which starts
 * at 1. setFlushCount grows the pool by starting new flushers and shrinks it by telling the
 * surplus ones to close once empty. Both methods run under the static lock. The instance registers
 * itself with fMonitor when it is built and always reports an OK state.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;

public class fWriteHandlerFlushManager implements fMonitorable
{
    private static final Object lock = new Object();

    private static final fWriteHandlerFlushManager sMyInstance = new fWriteHandlerFlushManager();

    protected int sMyFlushedCount = 1;

    private fWriteHandlerFlusher[] myFlushers = null;

    /**
     * Gets the singleton instance of the manager
     * 
     * @return manager instance
     */
    public static fWriteHandlerFlushManager getInstance()
    {
        return sMyInstance;
    }

    protected fWriteHandlerFlushManager()
    {
        fMonitor.getInstance().add(this);
        // myFlushers is still null here, so this only records the count; no flusher thread starts
        // until allocateFlusher.
        setFlushCount(sMyFlushedCount);
    }

    /**
     * Sets the maximum number of flusher threads to use
     * 
     * @param count number of active handler threads
     */
    public void setFlushCount(int count)
    {
        synchronized (lock)
        {
            // Before the first allocation, only the count is stored, and allocateFlusher later
            // builds an array of that size.
            if (myFlushers != null)
            {
                if (count > sMyFlushedCount)
                {
                    fWriteHandlerFlusher[] flushers = new fWriteHandlerFlusher[count];
                    // Existing flushers keep their slots and the new ones are numbered from the
                    // old count. For example, going from 2 to 4 keeps the first two and starts
                    // Flusher:2 and Flusher:3.
                    for (int lLoop = 0; lLoop < sMyFlushedCount; lLoop++)
                        flushers[lLoop] = myFlushers[lLoop];
                    for (int lLoop = sMyFlushedCount; lLoop < count; lLoop++)
                        flushers[lLoop] = new fWriteHandlerFlusher(lLoop);
                    myFlushers = flushers;
                }
                else if (count < sMyFlushedCount)
                {
                    fWriteHandlerFlusher[] flushers = new fWriteHandlerFlusher[count];
                    for (int lLoop = 0; lLoop < count; lLoop++)
                        flushers[lLoop] = myFlushers[lLoop];
                    // The dropped flushers leave the array at once, but each keeps running until
                    // its own registered entries drain.
                    for (int lLoop = count; lLoop < sMyFlushedCount; lLoop++)
                        myFlushers[lLoop].closeWhenEmpty();
                    myFlushers = flushers;
                }
            }
            sMyFlushedCount = count;
        }
    }

    public long getTotalWork()
    {
        long work = 0;
        // The null check covers calls made before allocateFlusher has created any flushers.
        for (int lLoop = 0; myFlushers != null && lLoop < myFlushers.length; lLoop++)
        {
            if (myFlushers[lLoop] != null)
            {
                work += myFlushers[lLoop].getRunTotals();
            }
        }
        return work;
    }

    public long getTotalExceededTime()
    {
        long work = 0;
        for (int lLoop = 0; myFlushers != null && lLoop < myFlushers.length; lLoop++)
        {
            if (myFlushers[lLoop] != null)
            {
                // Each flusher resets its counter when read, so this sum covers only the time
                // since the previous call.
                work += myFlushers[lLoop].getExceededTime();
            }
        }
        return work;
    }

    /**
     * Gets the max number of flusher threads to use
     * 
     * @return max flushers
     */
    public int getFlushCount()
    {
        return sMyFlushedCount;
    }

    /**
     * Creates the flushers on first use and returns the one with the fewest
     * entries
     * 
     * @return flusher to use
     */
    protected fWriteHandlerFlusher allocateFlusher()
    {
        synchronized (lock)
        {
            if (myFlushers == null)
            {
                myFlushers = new fWriteHandlerFlusher[sMyFlushedCount];
                for (int lLoop = 0; lLoop < myFlushers.length; lLoop++)
                    myFlushers[lLoop] = new fWriteHandlerFlusher(lLoop);
            }
            int lFlusher = 0;
            for (int lLoop = 0; lLoop < myFlushers.length; lLoop++)
            {
                // Keeps the first flusher with the smallest size. With sizes 3, 1 and 1 the index
                // moves to 1 and stays there, because 1 is not greater than 1.
                if (myFlushers[lFlusher].size() > myFlushers[lLoop].size())
                    lFlusher = lLoop;
            }
            return myFlushers[lFlusher];
        }
    }

    /**
     * @see com.zalvavio.foundation.base.fMonitorable#state()
     */
    public fMonitorState state()
    {
        return fMonitorState.OK;
    }

    /**
     * @see com.zalvavio.foundation.base.fMonitorable#rectify()
     */
    public void rectify() throws Exception
    {
    }

}
