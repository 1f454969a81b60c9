/*
 * Keeps a pool of ByteBuffers of one size, so callers borrow with allocate and hand back with
 * release instead of allocating each time. The pool is pre-filled only when fNIOManager allows
 * buffer reuse, and fNIOManager also decides, per allocation, whether buffers are direct or heap.
 * The counters record fresh allocations and reuses. Queue access is synchronized on the queue
 * object itself.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.nio.ByteBuffer;

/**
 * Generic buffer pool manager 
 */
public class fBufferManager implements fBufferManagement
{
    private Queue myQueue;
    private int myBufSize;
    private int myQueueSize;
    private long myBufReused = 0;
    private long myBufCreated = 0;

    public fBufferManager(int cnt, int bufSize)
    {
        // Queue capacity is twice the pool size, e.g. cnt 16 gives room for 32, leaving headroom
        // above myQueueSize.
        myQueue = new Queue(cnt * 2);
        myQueueSize = cnt;
        myBufSize = bufSize;

        if (fNIOManager.allowBufferReuse())
        {
            for (int i = 0; i < myQueueSize; i++)
            {
                myQueue.put(allocateBuffer(bufSize));
                myBufCreated++;
            }
        }
    }

    public fBufferManager()
    {
        this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
    }

    public int getBufferSize()
    {
        return myBufSize;
    }

    public ByteBuffer allocate()
    {
        ByteBuffer buf = null;
        synchronized (myQueue)
        {
            buf = (ByteBuffer) myQueue.pop();
        }
        // A null from pop means no idle buffer, so a new one is made and counted as created rather
        // than reused.
        if (buf == null)
        {
            buf = allocateBuffer(myBufSize);
            myBufCreated++;
        }
        else
        {
            myBufReused++;
        }
        return buf;
    }

    public void release(ByteBuffer buf)
    {
        // clear the buffer for the next user
        // only return to the queue if it is less than the maximum size
        if (buf.capacity() != myBufSize) return;
        // Only buffers of the current size reach here; ones made before a setBufferSize change are
        // dropped by the capacity check above.
        buf.clear();
        synchronized (myQueue)
        {
            // Past myQueueSize idle buffers, or with reuse disabled, the buffer is not kept and is
            // left for garbage collection.
            if (myQueue.size() < myQueueSize && fNIOManager.allowBufferReuse())
            {
                myQueue.put(buf);
            }
        }

    }
    public long buffersCreated()
    {
        return myBufCreated;
    }
    public long buffersReused()
    {
        return myBufReused;
    }
    public void setBufferCount(int aSize)
    {
        if (myQueueSize == aSize) return;//Nothing to do
        myQueueSize = aSize;
        synchronized (myQueue)
        {
            // Only grows the pool: with 4 idle buffers and a new count of 6, two are added;
            // lowering the count adds none and only caps later releases.
            while(myQueueSize>(myQueue.size()))
            {
                myQueue.put(allocateBuffer(myBufSize));
                myBufCreated++;
            }
        }

    }
    public void setBufferSize(int aSize)
    {
        if(aSize==myBufSize) return;
        synchronized(myQueue)
        {
            myBufSize = aSize;
            // Idle buffers all have the old capacity, so they are discarded and the pool is
            // rebuilt at the new size from the current count.
            while(myQueue.size()!=0)
            {
                myQueue.pop();
            }
            myQueue = new Queue(myQueueSize*2);
            if (fNIOManager.allowBufferReuse())
            {
                for (int i = 0; i < myQueueSize; i++)
                {
                    ByteBuffer b = allocateBuffer(myBufSize);

                    myQueue.put(b);
                    myBufCreated++;
                }
            }
        }
    }

    public void close()
    {
        while(myQueue.size()!=0)
        {
            myQueue.pop();
        }
        myQueue=null;
    }
    
    private ByteBuffer allocateBuffer(int bufSize)
    {
        if (fNIOManager.useDirectByteBuffers())
        {
            return ByteBuffer.allocateDirect(bufSize);
        }
        return ByteBuffer.allocate(bufSize);
    }
}
