package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.collections.fLockingCircularQueue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.logger.fLogger;

import java.nio.ByteBuffer;

/**
 * Pool of ByteBuffers all of size myBufSize. Pooled buffers are handed out first, and new ones are
 * allocated when the pool is empty.
 */
public class fBufferManager implements fBufferManagement
{
    private final fLockingCircularQueue<ByteBuffer> myQueue;
    private int myBufSize;
    private int myQueueSize;
    private volatile long myBufReused;
    private volatile long myBufCreated;
    
    /**
     * Constructor.
     * It will create all buffers that the buffer manager needs.
     */
    public fBufferManager()
    {
        this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
    }

    /**
     * The full constructor
     * @param aBufCount - the buffer count
     * @param aBufSize - the buffer size
     */
    public fBufferManager(int aBufCount, int aBufSize)
    {
        myQueue = new fLockingCircularQueue<ByteBuffer>(aBufCount * 2);
        myQueueSize = aBufCount;
        myBufSize = aBufSize;
        
        myBufReused = 0;
        myBufCreated = 0;
        
        // Buffers are allocated up front only when reuse is allowed. Otherwise the pool starts
        // empty and allocate() creates buffers on demand.
        if (fNIOManager.allowBufferReuse())
        {
    		try
            {
    			for(int counter=0;counter<myQueueSize;counter++)
    			{
    			    myQueue.put(allocateBuffer(aBufSize));
    			    myBufCreated++;
    			}
            }
    		catch (Throwable t)
    		{
    		    // Any allocation failure, such as running out of direct or heap memory, is fatal.
    		    // It is reported to stderr and the log, then the JVM exits with status 2.
    		    System.err.println("*****************************************************************************************************");
    		    System.err.println("Unable to allocate "+myQueueSize+" of network buffers of "+aBufSize+" bytes");
    		    System.err.println("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
    		    System.err.println("*****************************************************************************************************");
                fLogger.println("*****************************************************************************************************");
                fLogger.println("Unable to allocate "+myQueueSize+" of network buffers of "+aBufSize+" bytes");
                fLogger.println("Server Unable to start. Please review the MaxDirectMemorySize and the Xmx Xms settings for the server");
                fLogger.println("*****************************************************************************************************");
                System.exit(2);
    		}
        }
    }
  
    /**
     * Close the manager and clear out all buffers
     */
    public void close()
    {
        myQueue.reset();
    }

    /**
     * Get the buffer size
     * @return The buffer size
     */
    public int getBufferSize()
    {
        return myBufSize;
    }
    
    /**
     * Allocate a buffer from the management system
     * @return A reused or newly created buffer
     */
    public ByteBuffer allocate()
    {
        // pop returns null when the pool is empty. Buffers created here are not counted in
        // buffersCreated.
        ByteBuffer buf = myQueue.pop();
        if (buf == null)
        {
            buf = allocateBuffer(myBufSize);
        }
        else
        {
            myBufReused++;
        }
        return buf;
    }

    /**
     * Release the buffer back to the management queue
     * @param aBuf - the buffer to release
     */
    public void release(ByteBuffer aBuf)
    {
        // Buffers whose capacity differs from the current size, for example ones handed out before
        // setBufferSize, are dropped rather than pooled.
        if (aBuf.capacity() != myBufSize)
        {
            return;
        }
        // clear() resets position and limit so the next user gets the full capacity.
        aBuf.clear();
        myQueue.put(aBuf);
    }
    
    /**
     * Returns the total number of buffers created
     * @return the total number of buffers created
     */
    public long buffersCreated()
    {
        return myBufCreated;
    }
    
    /**
     * Returns the total number of buffers reused
     * @return the total number of buffers reused
     */
    public long buffersReused()
    {
        return myBufReused;
    }

    /**
     * Sets the buffer count; this implementation ignores the value
     * @param aNumber - the number of buffers
     */
	public void setBufferCount(int aNumber)
	{
		//Not used
	}

    /**
     * Sets the new buffer size
     * This will clear any buffers from the queue
     * and will then allocate them again
     * @param aNumber - the new buffer size
     */
	public void setBufferSize(int aNumber)
	{
		// Same size is a no-op, which avoids discarding and reallocating the whole pool.
		if (aNumber == myBufSize)
		{
			return;
		}
		myBufSize = aNumber;
	    // Every pooled buffer is discarded before the new-sized set is allocated.
	    myQueue.reset();
	    if (fNIOManager.allowBufferReuse())
	    {
	        for(int counter=0;counter<myQueueSize;counter++)
	        {
	            myQueue.put(allocateBuffer(myBufSize));
	            myBufCreated++;
	        }
	    }
	}
	
	private ByteBuffer allocateBuffer(int aBufSize)
	{
	    // The choice between direct and heap memory is made on each allocation, not fixed at
	    // construction.
	    if (fNIOManager.useDirectByteBuffers())
	    {
	        return ByteBuffer.allocateDirect(aBufSize);
	    }
	    else
	    {
	        return ByteBuffer.allocate(aBufSize);
	    }
	}
}
