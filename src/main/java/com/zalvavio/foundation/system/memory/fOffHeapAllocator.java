/*
 * Singleton that counts bytes of direct, mapped and raw off-heap memory against the JVM's direct
 * memory limit. Each allocation adds its size to one atomic counter first. While the total reaches
 * the limit, it takes the size back out and asks the page monitor for a swap-out scan, then tries
 * again. If the actual allocation throws, the reservation is undone before the error is rethrown.
 * Callers give back the same size through release or freeMemory.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;
import jdk.internal.misc.VM;

/**
 * Purpose: Allocates off heap memory space, keeping the total within the direct memory quota
 */
public class fOffHeapAllocator {
	
    private static final Unsafe unsafe = fUtilities.getUnsafe();

	private static final fOffHeapAllocator sAllocator = new fOffHeapAllocator();
	private final long sMaxDirectMemory;
	/**
	 * Shared by all threads. Reserving with addAndGet before checking lets simultaneous callers
	 * each see their own total.
	 */
	private final AtomicLong totalAllocatedMemory = new AtomicLong(0);

	public static fOffHeapAllocator getAllocator() { return sAllocator; }
	
	private fOffHeapAllocator() { 
		// VM.maxDirectMemory is the JVM's configured direct memory limit, read once when the
		// singleton is created.
		sMaxDirectMemory = VM.maxDirectMemory();
		fLogger.println(fLogger.sLog, "Startup> Direct Memory Manager detected "+sMaxDirectMemory+
							" direct memory quota");
	}
	
	public long getTotalDirectMemory() { 
		return sMaxDirectMemory; 
	}

	public long getUsedDirectMemory() { 
		return totalAllocatedMemory.get(); 
	}

	public ByteBuffer allocate(int size) {
		int count = 0;
		// Reserve the quota; while it is exceeded, back out and trigger a page swap-out scan
		while ((totalAllocatedMemory.addAndGet(size)) >= sMaxDirectMemory) {
			totalAllocatedMemory.addAndGet(-1 * size);
			
			// From the twelfth failed attempt onward (count 11 and up), every retry also reports
			// the error to the memory manager and the application. The loop still keeps going.
			if (count > 10) {
				Constants.log("Exceeded direct memory allocation");
				fMemoryManager.getInstance().handleOutOfMemoryException(new OutOfMemoryError("Exceeded direct memory allocation"));
				fBaseApplication.getApplication().memoryError("Exceeded direct memory allocation");
			}
			handleOOMException();
			count++;
		}

		try {
			return ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
			release(size);
			throw e;
		}
	}

    public ByteBuffer allocateMapped(FileChannel channel, long position, int size) throws IOException {
        int count = 0;
        // A mapped region counts against the same limit as direct buffers.
        while ((totalAllocatedMemory.addAndGet(size)) >= sMaxDirectMemory) {
            totalAllocatedMemory.addAndGet(-1 * size);
            
            if (count > 10) {
                Constants.log("Exceeded direct memory allocation");
                fMemoryManager.getInstance().handleOutOfMemoryException(new OutOfMemoryError("Exceeded direct memory allocation"));
                fBaseApplication.getApplication().memoryError("Exceeded direct memory allocation");
            }
            handleOOMException();
            count++;
        }
        
        try {
            return channel.map(FileChannel.MapMode.READ_WRITE, position, (long) size);
        } catch (IOException | RuntimeException e) {
            release(size);
            throw e;
        }
    }

    public long allocateMemory(int size) {
        int count = 0;
        while ((totalAllocatedMemory.addAndGet(size)) >= sMaxDirectMemory) {
            totalAllocatedMemory.addAndGet(size * -1);
            
            if (count > 10) {
                Constants.log("Exceeded direct memory allocation");
                fMemoryManager.getInstance().handleOutOfMemoryException(new OutOfMemoryError("Exceeded direct memory allocation"));
                fBaseApplication.getApplication().memoryError("Exceeded direct memory allocation");
            }
            handleOOMException();
            count++;
        }
        
        try {
            // Returns a raw address. Only freeMemory with the same size gives back both the memory
            // and its reservation.
            return unsafe.allocateMemory(size);
        } catch (OutOfMemoryError e) {
            release(size);
            throw e;
        }
    }

    public void release(int size) {
        // Taking away size * -1L subtracts the reservation made for that size.
        totalAllocatedMemory.addAndGet((size * -1L));
    }
    
    public void freeMemory(long base, int size) {
        totalAllocatedMemory.addAndGet((size * -1L));
        
        unsafe.freeMemory(base);
    }

	public void handleOOMException() {
		fPageMonitor.getInstance().outOfMemoryException();
	}
	

}
