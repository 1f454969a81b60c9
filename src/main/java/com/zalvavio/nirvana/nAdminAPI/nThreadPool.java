package com.zalvavio.nirvana.nAdminAPI;

/**
 * What a realm reports of one of its thread pools.
 */
public class nThreadPool
{
    private final String myName;
    private final int mySize;
    private final int myIdle;
    private final int myQueue;
    private final long myTotal;

    /**
     * @param aSize threads in the pool
     * @param aIdle threads idle
     * @param aQueue tasks waiting for a thread
     * @param aTotal tasks run so far
     */
    public nThreadPool(String aName, int aSize, int aIdle, int aQueue, long aTotal)
    {
        myName = aName;
        mySize = aSize;
        myIdle = aIdle;
        myQueue = aQueue;
        myTotal = aTotal;
    }

    public String getName()
    {
        return myName;
    }

    public int getSize()
    {
        return mySize;
    }

    public int getIdle()
    {
        return myIdle;
    }

    public int getQueue()
    {
        return myQueue;
    }

    public long getTotal()
    {
        return myTotal;
    }
}
