/*
 * Creates the shared file for a single-producer, single-consumer byte ring and writes into it,
 * paired with MemoryMappedPipeReader. The constructor zero-fills bufferSize plus a 256-byte
 * trailer, stores -1 as a ready marker and maps the whole file. waitForReaderToConnect then polls
 * the flag that the reader sets. write waits until the reader frees space, copies what fits and
 * publishes the new write sequence, recursing for the rest. close lets the reader drain, stores
 * Long.MAX_VALUE as the write sequence to mark end of stream, and leaves unmapping to
 * FileCareTaker.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.NativeAccess;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

@SuppressFBWarnings("UUF_UNUSED_FIELD")
public final class MemoryMappedPipeWriter implements MappedBufferCloseable
{
    private static final int CACHE_LINE_SIZE = 64;
    private static final int TRAILER_SIZE = 256;

    private final FileChannel channel;
    private final MappedByteBuffer mappedBuffer;
    private volatile boolean isClosed = false;

    private final int bufferSize;
    private final int mask;
    private final int readerConnectedIndex;
    private final int readSequenceIndex;
    private final int writeSequenceIndex;
    private final DirectBufferAccess directBufferAccess;

    private final RandomAccessFile randomAccessFile;

    private long A1, A2, A3, A4, A5, A6, A7;
    private long writeSequence;

    private long B1, B2, B3, B4, b5, B6, B7;
    /**
     * Last read sequence fetched from the trailer. It lets waitForReader skip the volatile read
     * while cached progress already leaves room.
     */
    private long readSequenceCache;

    private long C1, C2, C3, C4, C5, C6, C7;
    private long treadSequenceCache;

    public MemoryMappedPipeWriter(File file, int bufferSize) throws IOException
    {
        if (Integer.bitCount(bufferSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + bufferSize);
        }

        this.randomAccessFile = new RandomAccessFile(file, "rw");

        if ( SHMConstants.sDebug )
            fDriver.log("SHM> creating and zeroing file "  + file);
        long size = bufferSize + TRAILER_SIZE;
        long remaining = size;

        this.bufferSize = bufferSize;
        mask = bufferSize - 1;
        readSequenceIndex = bufferSize + (CACHE_LINE_SIZE * 1);
        writeSequenceIndex = bufferSize + (CACHE_LINE_SIZE * 2);
        readerConnectedIndex = bufferSize + (CACHE_LINE_SIZE * 3) + 8;
        readSequenceCache = 0;
        writeSequence = 0;

        // Writes zeros in 1024-byte batches so every trailer slot starts at 0. With bufferSize
        // 1024 that is 1280 bytes: one batch of 1024 and one of 256.
        while (remaining != 0)
        {
            final int batchSize = (int) Math.min(sZERO_BUFFER.length, remaining);
            this.randomAccessFile.write(sZERO_BUFFER, 0, batchSize);
            remaining -= batchSize;
        }

        this.randomAccessFile.setLength(size);
        this.randomAccessFile.getFD().sync();

        final ByteBuffer writeInitialBuffer = ByteBuffer.allocate(8);
        writeInitialBuffer.asLongBuffer().put(-1L);

        channel = this.randomAccessFile.getChannel();

        // The -1 marker is written only after the zeroing and the sync. The reader will not
        // connect until this slot is non-zero.
        channel.position(writeSequenceIndex+8);
        channel.write(writeInitialBuffer);
        channel.force(true);
        mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0,  size);
        // Load into memory all the mapped areas
        mappedBuffer.load();
        mappedBuffer.order(ByteOrder.nativeOrder());
        directBufferAccess = new DirectBufferAccess(mappedBuffer);
        
        if ( SHMConstants.sDebug )
            fDriver.log("SHM> Completed startup for writer " + file);
    }

    public void waitForReaderToConnect(long aWaittime)  throws IOException
    {
        long timeout = System.currentTimeMillis() + aWaittime;

        while ( (0L == mappedBuffer.getLong(readerConnectedIndex)) && (timeout > System.currentTimeMillis()) )
        {
            LockSupport.parkNanos(1L);
        }

        // Throws if the flag is still 0 once aWaittime milliseconds on the system clock have
        // passed.
        if ( 0L == mappedBuffer.getLong(readerConnectedIndex) )
        {
            throw new IOException("Client failed to connect in time");
        }
    }

    public void close() throws IOException
    {
        if ( !isClosed )
        {
            isClosed = true;
            // The drain wait is bounded by 10000 on the fTimer tick clock. It ends early if the
            // reader consumes everything or marks itself closed with Long.MAX_VALUE.
            long dt1 = fTimer.getTicks() + 10000L;
            // Allow the reader to drain the mapped memory
            long currentP = mappedBuffer.getLong(readSequenceIndex);
            if ( currentP != Long.MAX_VALUE )
            {
                while (  (writeSequence != currentP)  && (dt1 > fTimer.getTicks()) )
                {
                    if ( NativeAccess.isAvailable() )
                    {    
                        NativeAccess.pause();
                    }
                    else
                    {
                        Thread.yield();
                    }
                    currentP = mappedBuffer.getLong(readSequenceIndex);
                    if ( currentP == Long.MAX_VALUE  )
                        currentP = writeSequence;
                }
            }
            // Communicate writer has now closed
            mappedBuffer.putLong(writeSequenceIndex, Long.MAX_VALUE);
            FileCareTaker.getsInstance().pushForDelete(this);
        }
    }
    
    @Override
    public void closeMappedResource() throws IOException 
    {
        MemoryMap.unmap(channel, mappedBuffer);
        try
        {
            channel.close();
        }
        catch (Exception e)
        {
            fLogger.println(e);
        }
        try
        {
            randomAccessFile.close();
        }
        catch (Exception e)
        {
            fLogger.println(e);
        }
    }

    public void write(byte[] aBuffer) throws IOException
    {
        write(aBuffer, 0, aBuffer.length);
    }

    public void write(byte[] aBuffer,int aOffset, int aLen) throws IOException
    {
        if ( isClosed )
        {
            throw new IOException("SHM> has been closed");
        }
        
        // Long.MAX_VALUE is what the reader stores on close, so seeing it means no space will ever
        // be freed.
        final long writeRemoteIndex = this.waitForReader();
        if ( writeRemoteIndex == Long.MAX_VALUE ) 
            throw new IOException("SHM> Remote client has closed the stream");
            
        int writeIndex = (int) writeSequence & mask;
        // Copies the least of the room before the ring end, the free space and aLen. With
        // bufferSize 1024, writeSequence 1500 and the reader at 1000, 524 bytes are free and the
        // index is 476, with 548 bytes to the end. So a 600-byte write copies 524 now and recurses
        // for the remaining 76.
        int copyCount = Math.min(bufferSize - writeIndex, Math.min((int)(bufferSize - (writeSequence - writeRemoteIndex)),aLen));
        directBufferAccess.put(writeIndex, aBuffer, aOffset, copyCount);
        writeSequence += copyCount;
        // Publishing after the copy means the reader sees the new sequence only once the bytes are
        // in place.
        directBufferAccess.putOrderedLong(writeSequenceIndex, writeSequence);
        if ( copyCount < aLen )
        {
            write(aBuffer, aOffset + copyCount, aLen - copyCount);
        }
        
    }
    
    public void flush()
    {
        
    }

    private long waitForReader()
    {
        // The slot about to be written last held data at writeSequence - bufferSize, so the reader
        // must be past it. For writeSequence 2024 and bufferSize 1024 that is 1000, so a read
        // sequence of 1000 still means the ring is full.
        long readRemoteIndex = writeSequence - bufferSize;
        long cachedReadSequence = readSequenceCache;

        if (readRemoteIndex >= cachedReadSequence)
        {
            cachedReadSequence = directBufferAccess.getLongVolatile(readSequenceIndex);
            while (readRemoteIndex >= cachedReadSequence)
            {
                // A close from another thread ends the wait, and the last sequence read is
                // returned as it stands.
                if ( isClosed )
                {
                    break;
                }
                LockSupport.parkNanos(Constants.LOCK_WAIT);
                cachedReadSequence = directBufferAccess.getLongVolatile(readSequenceIndex);
            }
            readSequenceCache = cachedReadSequence;
        }
        return cachedReadSequence;
    }

    private static final byte sZERO_BUFFER[] = new byte[1024];
}
