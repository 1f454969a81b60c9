package com.zalvavio.foundation.io;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;

/**
 * Daemon thread that runs the flush write handlers registered with it each time it is signalled.
 */
public class fWriteHandlerFlusher extends fThread
{
    /**
     * 1000000 ns, a 1 ms pause after each fast pass.
     */
    private static long ms = 1000000;

    /**
     * Slots are reused after remove, and an index returned by put stays with its handler until it
     * is removed.
     */
    private fConnectionFlushWriteHandler[] myConnections = new fConnectionFlushWriteHandler[1024];

    private volatile boolean close = false;

    private int size = 0;

    private long myRunTotals;

    private long myExceededTime;

    private long mySignalCount = 0;

    /**
     * Creates and starts a daemon thread that flushes the registered write handlers.
     * 
     * @param id number to attach to flusher thread
     */
    public fWriteHandlerFlusher(int id)
    {
        setName("Flusher:" + id);
        setDaemon(true);
        start();
    }

    /**
     * Adds an entry to the flush pool
     * 
     * @param con entry to flush
     * @return index into the array
     */
    public synchronized int put(fConnectionFlushWriteHandler con)
    {
        // Size is counted before a slot is found. When full, the array doubles, e.g. 1024 to 2048,
        // and the new handler takes slot 1024.
        size++;
        for (int lLoop = 0; lLoop < myConnections.length; lLoop++)
        {
            if (myConnections[lLoop] == null)
            {
                myConnections[lLoop] = con;
                return lLoop;
            }
        }
        int oldLength = myConnections.length;
        myConnections = expand(myConnections);
        for (int lLoop = oldLength; lLoop < myConnections.length; lLoop++)
        {
            if (myConnections[lLoop] == null)
            {
                myConnections[lLoop] = con;
                return lLoop;
            }
        }
        return 0;
    }

    private static fConnectionFlushWriteHandler[] expand(fConnectionFlushWriteHandler[] array)
    {
        fConnectionFlushWriteHandler[] newArray = new fConnectionFlushWriteHandler[array.length * 2];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Removes this handler from the pool for flusher entries to run
     * 
     * @param pos index returned by put
     * @param con handler to remove
     */
    public synchronized void remove(int pos, fConnectionFlushWriteHandler con)
    {
        // Tries the index from put first. If that slot holds a different handler, the whole array
        // is searched.
        fConnectionFlushWriteHandler lHandler = myConnections[pos];
        if (lHandler != null && lHandler == con)
        {
            myConnections[pos] = null;
            size--;
        }
        else if (lHandler != null)
        {
            // try to locate the correct object now
            for (int lLoop = 0; lLoop < myConnections.length; lLoop++)
            {
                if (myConnections[lLoop] == con)
                {
                    myConnections[lLoop] = null;
                    size--;
                }
            }
        }
    }

    /**
     * Signal this Flusher pool to try to flush the handles
     */
    public void signal()
    {
        synchronized (this)
        {
            // Signals are counted so none are lost while a pass is running, and each pass consumes
            // one.
            mySignalCount++;
            notify();
        }
    }

    /**
     * Gets the number of total entries in the handle pool to be run
     * 
     * @return run totals
     */
    public long getRunTotals()
    {
        return myRunTotals;
    }

    /**
     * Gets the number of times the handler times have exceeded 1200 microseconds. This function will reset the entry when called.
     * 
     * @return number of times set
     */
    public synchronized long getExceededTime()
    {
        // Read-and-reset, so each call returns only the count since the last call.
        long old = myExceededTime;
        myExceededTime = 0;
        return old;
    }

    /**
     * Returns the size of this thread handler pool.
     * 
     * @return size of the pool
     */
    public synchronized int size()
    {
        return size;
    }

    /**
     * On each signal runs every active handler that is able to run, then parks
     * briefly unless the pass took longer than 1200 microseconds.
     */
    public void run()
    {
        fCircularQueue active = new fCircularQueue(1024, false, true);
        // After closeWhenEmpty the thread keeps running until every handler has been removed.
        while (close == false || size != 0)
        {
            try
            {
                synchronized (this)
                {
                    // The close condition is also checked inside this wait, so the thread leaves
                    // once closed and empty without needing another signal.
                    while (mySignalCount == 0 && (close == false || size != 0))
                    {
                        try
                        {
                            this.wait(1000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    if (mySignalCount == 0)
                    {
                        break;
                    }
                    mySignalCount--;
                }
                long start = System.nanoTime();
                int lLoop;
                // Runnable handlers are collected first and run afterwards, so they run outside
                // this flusher's lock.
                for (lLoop = 0; lLoop < myConnections.length; lLoop++)
                {
                    fConnectionFlushWriteHandler channel = myConnections[lLoop];
                    if (channel != null && channel.active())
                    {
                        if (channel.canRun())
                        {
                            active.put(channel);
                        }
                        else
                        {
                            // The handler is active but could not run now, so
                            // signal again to retry it on the next pass.
                            signal();
                        }
                    }
                }
                myRunTotals += active.size();
                while (active.size() != 0)
                {
                    fConnectionFlushWriteHandler toRun = (fConnectionFlushWriteHandler) active.get();
                    toRun.run();
                }
                long totalRun = System.nanoTime() - start;
                // 1200000 ns is 1.2 ms. A slow pass is counted, and the next pass starts without
                // parking.
                if (totalRun > 1200000)
                {
                    synchronized (this) { myExceededTime++; }
                }
                else
                {
                    LockSupport.parkNanos(ms);
                }
            }
            catch (Throwable e)
            {
                // Errors are logged and the loop continues. Handlers left in the active queue run
                // on the next pass.
                if (e instanceof IOException)
                {
                    fLogger.println("fWriteHandlerFlusher failed - " + e);
                }
                else
                {
                    fLogger.println(e);
                }
                continue;
            }
        }
    }

    /**
     * Closes the handle pool when it is empty
     */
    public void closeWhenEmpty()
    {
        close = true;
    }
}
