package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.bitset.fMetaData;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Implements the fMetaData interface to hold essential information about the message, In this case it only carries the redeliveryCount
 */
public class RollbackData implements fMetaData
{
    /**
     * One long, so size() must match the 8 bytes that load and save move.
     */
    private static final int S_BYTE_SIZE = 8;
    private long redeliveryCount;

    /**
     * Creates an instance with a redelivery count of zero
     */
    public RollbackData()
    {
        this.redeliveryCount = 0;
    }

    /**
     * @return redelivery count for this message
     */
    public long getRedeliveryCount()
    {
        return redeliveryCount;
    }

    /**
     * Increments the redelivery count
     */
    public void incrementRedeliveryCount()
    {
        this.redeliveryCount++;
    }

    /**
     * Instanciates RollbackData
     */
    public fMetaData instance()
    {
        // Returns a new zeroed instance, not a copy of this count.
        return new RollbackData();
    }

    /**
     * @return bytesize
     */
    public int size()
    {
        return S_BYTE_SIZE;
    }

    /**
     * Loads the fMetaData
     */
    public void load(ByteBuffer aByteBuffer) throws IOException
    {
        // Reads at the buffer's current position and moves it forward by 8, so calls must follow
        // the same order save used. Byte order is the buffer's own.
        redeliveryCount = aByteBuffer.getLong();
    }

    /**
     * Saves the fMetaData
     */
    public void save(ByteBuffer aByteByffer) throws IOException
    {
        // Writes at the current position and needs at least 8 bytes remaining.
        aByteByffer.putLong(redeliveryCount);
    }

    /**
     * writes the fMetaData to specified output stream
     */
    public void write(fEventOutputStream aOutputStream) throws IOException
    {
        aOutputStream.writeLong(redeliveryCount);
    }

    /**
     * Reads the from the specified inputstream and updates RollbackData
     */
    public void read(fEventInputStream aInputStream) throws IOException
    {
        redeliveryCount = aInputStream.readLong();
    }

}
