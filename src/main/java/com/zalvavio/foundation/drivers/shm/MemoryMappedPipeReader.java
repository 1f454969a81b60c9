/*
 * Reads bytes from a single-producer, single-consumer ring held in a file that
 * MemoryMappedPipeWriter creates. The file holds bufferSize data bytes followed by a 256-byte
 * trailer. The trailer holds the read sequence, the write sequence, the writer's ready marker and
 * a reader-connected flag at fixed offsets. The constructor waits for the full file size and for
 * the marker, then sets the flag. read copies from the ring and publishes the new read sequence so
 * the writer can reuse space. Long.MAX_VALUE in either sequence slot means that side has closed,
 * and close leaves unmapping to FileCareTaker.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

@SuppressFBWarnings("UUF_UNUSED_FIELD")
public final class MemoryMappedPipeReader implements MappedBufferCloseable
{
    private static final int CACHE_LINE_SIZE = 64;
    private static final int TRAILER_SIZE = 256;

    private final FileChannel channel;
    private final MappedByteBuffer mappedBuffer;
    private boolean isClosed = false;

    private final int mask;
    private final int readSequenceIndex;
    private final int writeSequenceIndex;
    private final DirectBufferAccess directBufferAccess;
    private final RandomAccessFile randomAccessFile;
    private final int bufferSize;

    /**
     * These seven longs, and the B and C groups below, are never read or written by the shown
     * code. The class annotation silences the unused-field warning for them.
     */
    private long A1, A2, A3, A4, A5, A6, A7;
    /**
     * Total bytes consumed. It only grows, and masking it gives the ring position.
     */
    private long readSequence;

    private long B1, B2, B3, B4, B5, B6, B7;
    private long timeOutSequence;

    private long C1, C2, C3, C4, C5, C6, C7;
    private long treadSequence;

    private long timeoutStart = -1;


    public MemoryMappedPipeReader(File file, int bufferSize, long aTimeOut) throws IOException
    {
        if (Integer.bitCount(bufferSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + bufferSize);
        }

        if (!file.exists())
        {
            throw new IllegalStateException("mapping file does not exist: " + file);
        }

        final long size = bufferSize + TRAILER_SIZE;
        if ( SHMConstants.sDebug )
            fDriver.log("SHM> Opening Random Access File to " + file + " Expected length : " + size);
        randomAccessFile = new RandomAccessFile(file, "rw");
        // Wait until the writer has sized the file, or the timeout expires
        long timeoutStartDate = fTimer.getTicks() + aTimeOut;
        // The writer zero-fills and sizes the file first, so a shorter length means creation is
        // still in progress. The wait is bounded by aTimeOut on the fTimer tick clock.
        while ( ( randomAccessFile.length() != size ) && ( timeoutStartDate > fTimer.getTicks() ) )
        {
            LockSupport.parkNanos(1);
        }

        if ( randomAccessFile.length() != size )
        {
            if ( SHMConstants.sDebug )
                fDriver.log("SHM> Timed out waiting for dfile to be created");
            randomAccessFile.close();
            throw new IOException("SHM> Timed out waiting for mapped file to be created");
        }
        this.bufferSize = bufferSize;
        channel = randomAccessFile.getChannel();
        mappedBuffer = MemoryMap.map(channel, size);
        mappedBuffer.load();
        mappedBuffer.order(ByteOrder.nativeOrder());

        mask = bufferSize - 1;

        // The trailer slots are 64 bytes apart. With bufferSize 1024, the read sequence is at
        // 1088, the write sequence at 1152, the ready marker at 1160 and the connected flag at
        // 1224.
        readSequenceIndex = bufferSize + (CACHE_LINE_SIZE * 1);
        writeSequenceIndex = bufferSize + (CACHE_LINE_SIZE * 2);
        final int readerConnectedIndex = bufferSize + (CACHE_LINE_SIZE * 3) + 8;
        
        // Make certain the writer has initialised the index position, as if the writer is not up and running then the reader just cant 
        // connect.
        long waitDate = fTimer.currentTimeMillis() + aTimeOut;
        int pos =  writeSequenceIndex + 8;
        // The writer stores -1 at this slot only after zeroing the file, so a non-zero value means
        // it has finished initialising. An interrupt restores the interrupt flag and ends the wait
        // early.
        while ( (mappedBuffer.getLong(pos) == 0) && (waitDate > fTimer.currentTimeMillis())) 
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException ie1)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if ( mappedBuffer.getLong(pos) == 0)
        {
            randomAccessFile.close();
            throw new IOException("Timed out waiting for writer to complete");
        }


        // This is the flag the writer polls in waitForReaderToConnect.
        mappedBuffer.putLong(readerConnectedIndex, 1L);

        if ( SHMConstants.sDebug )
            fDriver.log("SHM> Successful start up for Reader");
        timeOutSequence = 0;
        directBufferAccess = new DirectBufferAccess(mappedBuffer);

    }


    @Override
    public void close() throws IOException
    {
        if ( !isClosed )
        {
            isClosed = true;
            // A writer waiting for space then reads Long.MAX_VALUE and fails its write instead of
            // blocking.
            mappedBuffer.putLong(readSequenceIndex, Long.MAX_VALUE);
            directBufferAccess.close();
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
    
    /**
     * Returns true only when readSequence has not moved for more than 20000 on
     * fTimer.currentTimeMillis. The first stalled call only starts the clock and returns false,
     * and any progress resets it.
     */
    public boolean hasTimedOut()
    {
        boolean timeout = timeOutSequence == readSequence;
        if ( timeout )
        {
            if ( timeoutStart == -1 )
            {
                timeoutStart = fTimer.currentTimeMillis();
                timeout = false;
            }
            else
            {
                timeout = ( (fTimer.currentTimeMillis() - timeoutStart) > 20000L);
            }
        }
        else
        {
            timeOutSequence = readSequence;
            timeoutStart = -1;
        }
        return timeout;
    }

    public int available()
    {
        return (int)(directBufferAccess.getLongVolatile(writeSequenceIndex) - readSequence);
    }

    public int read(byte[] aBuffer) throws IOException
    {
        return read(aBuffer, 0, aBuffer.length);
    }

    public int read(byte[] aBuffer, int offset,  int length) throws IOException
    {
        if ( isClosed )
        {
            throw new IOException("SHM> Stream has been closed");
        }
        long writeS = directBufferAccess.getLongVolatile(writeSequenceIndex);
        // Blocks only when nothing is unread and the writer has not closed. spinWhileEqual returns
        // the changed write sequence, or throws once this reader's access is closed.
        if ( (readSequence == writeS) && (writeS != Long.MAX_VALUE) )
        {
            boolean looping = true;
            do
            {
                writeS = directBufferAccess.spinWhileEqual(writeSequenceIndex, readSequence, Constants.SPIN_COUNT );
                if ( readSequence != writeS )
                {
                    looping = false;
                }
            }
            while ( looping );
        }
        if ( writeS == Long.MAX_VALUE ) 
            throw new IOException("SHM> Remote connection has closed stream");
        long available = (writeS - readSequence);
        // Copies the least of the room before the ring end, the unread count and length. With
        // bufferSize 1024, readSequence 1000, writeS 1100 and length 500, the index is 1000 and
        // only 24 bytes fit before the wrap. So 24 are returned, and the next call copies the
        // other 76 from index 0.
        int copyCount = (int)Math.min(bufferSize - (int)(readSequence & mask), Math.min(length, available));
        int index = (int)readSequence & mask;
        directBufferAccess.get(index, aBuffer, offset, copyCount);
        readSequence += copyCount;
        // Publishing after the copy means the writer never reuses bytes that are still unread.
        directBufferAccess.putOrderedLong(readSequenceIndex, readSequence);
        return copyCount;
    }
}
