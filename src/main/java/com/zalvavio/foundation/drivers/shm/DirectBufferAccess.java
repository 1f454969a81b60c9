/*
 * Gives offset-based access to the native memory behind a mapped ByteBuffer through Unsafe, with
 * every offset added to the buffer's base address. Byte-array copies move the payload in and out.
 * Volatile, ordered and compare-and-set long operations read and publish the sequence counters
 * that the pipe reader and writer share. spinWhileEqual waits for a counter to change, either
 * through NativeAccess or through a Java loop that goes from busy spinning to parking. close only
 * raises a flag: writes after it are dropped and waits throw IOException.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.utils.NativeAccess;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

import sun.misc.Unsafe;

@SuppressWarnings("restriction")
public final class DirectBufferAccess
{
    /**
     * Base address of the mapping. Offsets are added to it without bounds checks, so callers must
     * keep offset plus length inside the mapped region.
     */
    private final long address;
    private volatile boolean closed;
    private static final Unsafe unsafe;

    private static final long BYTE_ARRAY_OFFSET;
    private static final boolean sEnableFastLoop;

    public DirectBufferAccess(ByteBuffer aMappedByteBuffer)
    {
        this.address = fUtilities.getMemoryAddress(aMappedByteBuffer);
        closed = false;
    }

    public void close()
    {
        closed = true;
        // Pauses the closing thread so that a thread looping in spinWhileEqual can see the flag
        // and leave before the caller goes on.
        LockSupport.parkNanos(100*Constants.LOCK_WAIT);
    }

    public void get(int sourceOffset, byte[] dstArray, int dstOffset, int len)
    {
        unsafe.copyMemory(null, address + sourceOffset, dstArray, BYTE_ARRAY_OFFSET + dstOffset, len);
    }

    public void put(int destOffset, byte[] srcArray, int srcOffset, int len)
    {
        if ( closed )
            return;
        unsafe.copyMemory(srcArray, BYTE_ARRAY_OFFSET + srcOffset, null, address + destOffset, len);
    }

    public long getLongVolatile(int index)
    {
        return unsafe.getLongVolatile(null, address + index);
    }

    public void putLongVolatile(int index, long value)
    {
        if ( closed )
            return;
        unsafe.putLongVolatile(null, address + index, value);
    }

    /**
     * An ordered store cannot move ahead of earlier writes such as the payload copy, but other
     * threads may see it later than they would see a volatile store.
     */
    public void putOrderedLong(int index, long value)
    {
        if ( closed )
            return;
        unsafe.putOrderedLong(null, address + index, value);
    }

    public boolean compareAndSetLong(int index, long expectedValue, long updateValue)
    {
        return unsafe.compareAndSwapLong(null, address + index, expectedValue, updateValue);
    }



    public long spinWhileEqual(final int index, final long aValue, final long spinLimit) throws IOException
    {
        if ( closed )
            throw new IOException("SHM> Stream has been closed");
        if ( NativeAccess.isAvailable())
        {
            return NativeAccess.spinWhileEqual(address + index, aValue, spinLimit);
        }
        else
        {
            long pauseCount = 0;
            long currentRead = getLongVolatile(index);
            // With more than four processors the wait starts at state 0, a busy spin; otherwise it
            // starts at state 2 and parks on every pass.
            long pauseState = (sEnableFastLoop) ? 0 : 2;
            while ((currentRead == aValue) && !closed)
            {
                // pauseCount is compared before it increments. With spinLimit 100 the loop makes
                // 101 passes in one state and moves up on the 102nd, then restarts the count. The
                // states are 0 for a busy spin, 1 for a one-nanosecond park, and 2 or more for a
                // LOCK_WAIT park.
                if (pauseCount++ > spinLimit)
                {
                    pauseState++;
                    if ( SHMConstants.sDebug )
                    {
                        if ( pauseState == 1) 
                        {
                            fDriver.log("SHM> Yielding");
                        }
                        else if ( pauseState == 2)
                        {
                            fDriver.log("SHM> Parking");
                        }
                    }
                    pauseCount = 0;
                }

                if (pauseState == 1)
                {
                    LockSupport.parkNanos(1);
                }
                else if (pauseState >= 2)
                {
                    LockSupport.parkNanos(Constants.LOCK_WAIT);
                }
                // Once closed, the slot is not re-read, so the loop ends and the check below
                // throws instead of returning a stale value.
                if ( !closed )
                    currentRead = getLongVolatile(index);
            }
            if ( closed )
                throw new IOException("SHM> Stream has been closed");
            return currentRead;
        }
    }

    static 
    {
        unsafe = fUtilities.getUnsafe();
        BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(byte[].class);
        sEnableFastLoop = (Runtime.getRuntime().availableProcessors() > 4);
    }

}
