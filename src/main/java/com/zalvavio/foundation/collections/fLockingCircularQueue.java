package com.zalvavio.foundation.collections;

/**
 * A circular queue that several threads may share: every access holds the queue's lock.
 *
 * @param <T> The objects type
 */
public class fLockingCircularQueue<T> extends fCircularQueue<T>
{
    /**
     * Allocates a locking circular queue with at least size elements and overwrite enabled
     *
     * @param size
     */
    public fLockingCircularQueue(int size)
    {
        super(size);
    }

    public synchronized void put(T item)
    {
        super.put(item);
    }

    public synchronized T pop()
    {
        return super.pop();
    }

    public synchronized T top()
    {
        return super.top();
    }

    public synchronized T get()
    {
        return super.get();
    }

    public synchronized T look()
    {
        return super.look();
    }

    public synchronized int size()
    {
        return super.size();
    }

    public synchronized boolean wouldOverwrite()
    {
        return super.wouldOverwrite();
    }

    public synchronized void resize(int size)
    {
        super.resize(size);
    }

    public synchronized void reset()
    {
        super.reset();
    }
}
