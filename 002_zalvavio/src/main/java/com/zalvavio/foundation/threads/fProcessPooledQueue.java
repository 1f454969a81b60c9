/*
 * Runs a queue's handler on tasks from a shared static write pool that is created on first use.
 * push adds an object and schedules this queue once, and execute drains the queue through the
 * handler. reQueue tells the pool whether to run execute again, clearing isAdded when it declines
 * so that the next push schedules afresh. Producers are paused and resumed through the handler's
 * high and low water mark callbacks.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.io.fConnectionSettings;

import java.io.IOException;

public class fProcessPooledQueue extends fProcessQueue implements fTask
{
    /**
     * Read only when the pool is built, so setMinThreadCount affects only a pool not yet created.
     */
    public static int sMyMinThreadCount = 5;
    public static int sMyMaxThreadCount = 1000;
    
    private static fThreadPool sMyWritePool = null;
    private static Object lock = new Object();
    
    /**
     * Setup the write thread pool
     */
    protected static void setupPool()
    {
        // The check and the creation happen under a static lock, so concurrent first callers build
        // a single pool.
        synchronized (lock)
        {
            if (sMyWritePool == null)
            {
                sMyWritePool = new fThreadPool("WritePool", sMyMinThreadCount, 8, sMyMaxThreadCount);
            }
        }
    }

    /**
     * Accessor method for static integer <code>sMyMinThreadCount</code> via convention methods,
     */
    public static int getMinThreadCount()
    {
        return sMyMinThreadCount;
    }
    
    /**
     * Mutator method for static integer <code>sMyMinThreadCount</code> via convention methods,
     * @param sMyMinThreadCount the min thread count
     */
    public static void setMinThreadCount(int sMyMinThreadCount)
    {
        fProcessPooledQueue.sMyMinThreadCount = sMyMinThreadCount;
    }
    

    /**
     * Accessor method for static integer <code>sMyMaxThreadCount</code> via convention methods,
     */
    public static int getMaxThreadCount()
    {
        return sMyMaxThreadCount;
    }
    
    /**
     * Mutator method for static integer <code>sMyMaxThreadCount</code> via convention methods,
     * @param sMyMaxThreadCount the max thread count
     */
    public static void setMaxThreadCount(int sMyMaxThreadCount)
    {
        fProcessPooledQueue.sMyMaxThreadCount = sMyMaxThreadCount;
        // A pool that already exists picks up the new maximum at once.
        if (sMyWritePool!=null)
            sMyWritePool.setMaxSize(sMyMaxThreadCount);
    }
    
    /**
     * Get the internal write pool, creating it if needed
     * @return the write pool
     */
    public static fThreadPool getWritePool()
    {
        if (sMyWritePool == null)
            setupPool();
        
        return sMyWritePool;
    }
    
    private fQueue myQueue;
    private boolean isSuspended = false;
	private boolean isOpen = true;
	private Object myMutex;
	/**
	 * Whether this queue has a pool task pending; it is read and written under myMutex.
	 */
	private boolean isAdded = false;
	public fProcessPooledQueue(fQueueHandler aHandler, int lowWater, int highWater)
	{
		this(aHandler, lowWater, highWater, 5, "fProcessThreadedQueue");
	}

	public fProcessPooledQueue(fQueueHandler aHandler, int lowWater, int highWater, int priority, String name)
	{
		super(aHandler, lowWater, highWater);
		myQueue = new Queue<>(fConnectionSettings.getHWMark());
		myMutex = new Object();
		if (sMyWritePool==null)
		    setupPool();
	}

	public int length()
	{
		return myQueue.size();
	}

	public long size()
	{
		return myQueue.size();
	}

	public boolean isSuspended()
	{
		return isSuspended;
	}

	public void setHighWaterMark(int aMark)
	{
		super.setHighWaterMark(aMark);
	}

	public void setLowWaterMark(int aMark)
	{
		super.setLowWaterMark(aMark);
	}

	public void push(Object o)
	{
		push(o, true);
	}

	/**
	 * A high water mark of -1 disables suspension. The object is queued under myMutex, and the
	 * task is added only if none is pending.
	 */
	public void push(Object anObject, boolean notify)
	{
		if ((myQueue.size() >= myHighWaterMark) && (myHighWaterMark!=-1) && (!isSuspended))
		{
			isSuspended = true;
			myHandler.reachedHWM();
		}
		synchronized (myMutex)
		{
			myQueue.put(anObject);
			if (!isAdded)
			{
			    sMyWritePool.addTask(this);
			    isAdded = true;
			}
		}
		
	}

	public void close()
	{
		isOpen = false;
	}

	/**
	 * Drains until empty, processing the head before popping it. IOExceptions are ignored and the
	 * object is popped anyway, so a failing object is not retried. The length passed includes the
	 * current object, for example 3 for the first of three.
	 */
	public void execute()
	{
		while (myQueue.size() != 0)
		{
            try
            {
                myHandler.processObject(myQueue.top(), length(), true);
            }
            catch (IOException e)
            {
            }
            pop();
		}
	}
	
	public boolean reQueue()
	{
		synchronized (myMutex)
		{
		    isAdded = (myQueue.size() != 0) && isOpen;
		    return isAdded;
		}
	}

    private Object pop()
	{
		// Resumes producers once the size before popping is at or below the low water mark, unless
		// that mark is -1. For example, with a low water mark of 2, popping from a queue of 2
		// calls reachedLWM.
		if ((isSuspended) && (myQueue.size() <= myLowWaterMark) &&
			(myLowWaterMark!=-1) && (isSuspended))
		{
			isSuspended = false;
			myHandler.reachedLWM();
		}
		synchronized (myMutex)
		{
			return myQueue.pop();
		}
	}
}
