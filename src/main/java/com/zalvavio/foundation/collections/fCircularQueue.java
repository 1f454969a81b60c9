package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.utils.fUtilities;

/**
 * Circular buffer Queue can only be sized to the power of 2 sizes ie it will NOT allow the space to overwrite previous objects
 * unless you set the overwrite flag to true<br><br> Example of how it works, write and read pointer wrap around the length of the buffer
 * but the buffer also requires an object to be removed, this is to allow for a buffer full state and to also stop internal element
 * shuffling for add and remove calls<br><br> writer  <----+ <br>| +--+--+--+--+--+--+--+--+ <br>b |
 * A|  |  |  |  |B |C |D |  <br>u +--+--+--+--+--+--+--+--+ <br>f ^ <br>f reader
 * 
 * @param <T> The objects type
 */
public class fCircularQueue<T> implements fQueue<T>
{
    private Object[] myBuffer;
    /**
     * Both counters only grow, and wrap onto slots through the mask; their difference is the
     * element count.
     */
    private long myEndIdx;
    private long myStartIdx;
    /**
     * Buffer length is always a power of two, so masking a counter picks its slot: with length 8
     * the mask is 7, and counter 13 maps to slot 5.
     */
    private int myMask;
    private boolean allowOverwrite;
    private boolean allowAutoResize;

    /**
     * Allocates a circular buffer with at least size elements and overwrite enabled
     * 
     * @param size
     */
    public fCircularQueue(int size)
    {
        this(size, true);
    }

    /**
     * Allocates a circular buffer with at least size elements
     * 
     * @param size
     * @param allowOverwrite
     */
    public fCircularQueue(int size, boolean allowOverwrite)
    {
        this(size, allowOverwrite, false);
    }

    /**
     * Allocates a circular buffer with at least size elements and optional auto resize
     * 
     * @param size
     * @param allowOverwrite
     * @param allowAutoResize
     */
    public fCircularQueue(int size, boolean allowOverwrite, boolean allowAutoResize)
    {
        // The masking done elsewhere is only correct if this length is a power of two.
        myBuffer = new Object[fUtilities.findNextPowerOfTwo(size)];
        this.allowOverwrite = allowOverwrite;
        this.allowAutoResize = allowAutoResize;
        myMask = myBuffer.length - 1;
        reset();
    }

    /**
     * The queue to replicate
     * 
     * @param queue
     */
    @SuppressWarnings("unchecked")
    public fCircularQueue(fCircularQueue queue)
    {
        // Items are shared with the source rather than cloned, and the auto-resize flag is not
        // copied, so the copy starts with it off.
        myBuffer = new Object[queue.myBuffer.length];
        myEndIdx = queue.myEndIdx;
        myStartIdx = queue.myStartIdx;
        allowOverwrite = queue.allowOverwrite;
        myMask = myBuffer.length - 1;

        System.arraycopy(queue.myBuffer, 0, myBuffer, 0, myBuffer.length);
    }

    /**
     * Resizes the buffer to the new size specified
     * 
     * @param size The new size of the buffer
     */
    @SuppressWarnings("unchecked")
    public void resize(int size)
    {
        // The temporary queue has overwrite on, so if size is below the current count only the
        // newest items survive. Counters restart from zero afterwards.
        fCircularQueue<T> queue = new fCircularQueue<T>(size);
        try
        {
            while (myEndIdx != myStartIdx)
            {
                queue.put(get());
            }

            myBuffer = queue.myBuffer;
            myEndIdx = queue.myEndIdx;
            myStartIdx = queue.myStartIdx;
            myMask = myBuffer.length - 1;
        }
        catch (Exception e)
        {
        }
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.fQueue#put(T)
     */
    @SuppressWarnings("unchecked")
    public void put(T item)
    {
        // Null is ignored because a null slot is how the buffer marks a free place.
        if (item == null) return;
        int index = (int) (myEndIdx & myMask);

        // An occupied write slot means the buffer is full.
        if (myBuffer[index] != null)
        {
            if (allowAutoResize && !allowOverwrite)
            {
                resize(myBuffer.length * 2);
                // The mask changed with the resize, so the slot must be recomputed.
                index = (int) (myEndIdx & myMask);
            }
        }

        if (myBuffer[index] != null)
        {
            if (!allowOverwrite) throw new Error("Overwrite disabled");
            if (myEndIdx == myStartIdx)
            {
                myBuffer[index] = null;
                myStartIdx++;
            }
            // Overwriting drops the oldest item, so the start moves past it and size stays at
            // length.
            myStartIdx++;
        }
        myBuffer[index] = item;
        myEndIdx++;

    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.fQueue#pop()
     */
    @SuppressWarnings("unchecked")
    public T pop()
    {
        return get();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.fQueue#top()
     */
    @SuppressWarnings("unchecked")
    public T top()
    {
        return look();
    }

    /**
     * @return true if we are going to overwrite an item in the buffer
     */
    public boolean wouldOverwrite()
    {
        final int index = (int) (myEndIdx & myMask);
        // An occupied write slot means the next put would drop or reject an item.
        return myBuffer[index] != null;
    }

    /**
     * Returns the max length of the circular buffer
     * 
     * @return the max length of the circular buffer
     */
    public int length()
    {
        return myBuffer.length;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.collections.fQueue#size()
     */
    public int size()
    {
        return (int) (myEndIdx - myStartIdx);
    }

    /**
     * Returns the top object on the circular buffer
     * 
     * @return the top object on the circular buffer
     */
    @SuppressWarnings("unchecked")
    public T look()
    {
        // Returns null when the queue is empty; nothing is removed.
        return (T) myBuffer[(int) (myStartIdx & myMask)];

    }

    /**
     * Returns the next object on the circular buffer
     * 
     * @return the next object on the circular buffer
     */
    @SuppressWarnings("unchecked")
    public T get()
    {
        T rtn = null;
        // Casting before masking keeps the same low bits, so this is the slot put used. On empty,
        // null is returned and the start is unchanged.
        final int index = (int) myStartIdx & myMask;
        if (myBuffer[index] != null)
        {
            rtn = (T) myBuffer[index];
            myBuffer[index] = null;
            myStartIdx++;
        }
        return rtn;
    }

    /**
     * Resets the buffer to a starting state
     */
    public void reset()
    {
        for (int i = 0; i < myBuffer.length; i++)
        {
            myBuffer[i] = null;
        }
        myEndIdx = 0;
        myStartIdx = 0;
    }

    public boolean contains(T b)
    {
        // Compares by identity over every slot, so a null argument matches any free slot.
        for (Object cur : myBuffer)
        {
            if (cur == b)
            {
                return true;
            }
        }

        return false;
    }

    public Object look(int i)
    {
        if (i >= myBuffer.length)
        {
            return null;
        }

        // i counts from the oldest item and wraps: length 8, start slot 6, i 3 gives slot 1. Slots
        // past the count hold null.
        int idx = ((int) (myStartIdx & myMask) + i) % myBuffer.length;

        return myBuffer[idx];
    }
}
