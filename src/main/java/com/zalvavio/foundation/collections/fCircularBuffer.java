package com.zalvavio.foundation.collections;

/**
 * The circular buffer under the name the queues, threads and connections use for it. It is the
 * same power-of-two ring as fCircularQueue: get() removes the oldest item, look() reads it.
 *
 * @param <T> The objects type
 */
public class fCircularBuffer<T> extends fCircularQueue<T>
{
    /**
     * Allocates a circular buffer with at least size elements and overwrite enabled
     *
     * @param size
     */
    public fCircularBuffer(int size)
    {
        super(size);
    }

    /**
     * Allocates a circular buffer with at least size elements
     *
     * @param size
     * @param allowOverwrite
     */
    public fCircularBuffer(int size, boolean allowOverwrite)
    {
        super(size, allowOverwrite);
    }

    /**
     * Allocates a circular buffer with at least size elements and optional auto resize
     *
     * @param size
     * @param allowOverwrite
     * @param allowAutoResize
     */
    public fCircularBuffer(int size, boolean allowOverwrite, boolean allowAutoResize)
    {
        super(size, allowOverwrite, allowAutoResize);
    }

    /**
     * The buffer to replicate
     *
     * @param buffer
     */
    public fCircularBuffer(fCircularBuffer buffer)
    {
        super(buffer);
    }
}
