/*
 * Configures the shared-memory driver. The base directory is stored in the inherited adapter
 * field, and the buffer size and timeout in the inherited read-buffer and auth-timeout fields. The
 * constructors chain down to the six-argument form, whose defaults are "shm" and enabled.
 * Streaming adds nothing of its own and defers to the superclass.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Describes the configuration parameters for the SharedMemory driver
 * 
 */

public class fSharedMemoryConfig extends fDriverConfig
{

    public fSharedMemoryConfig()
    {
    }

    /**
     * Delegates with enabled set to true, which then uses protocol "shm".
     */
    public fSharedMemoryConfig(String name, String baseDir, int bufferSize, int timeout)
    {
        this(name, baseDir, bufferSize, timeout, true);
        this.myReadBufferSize = bufferSize;
        this.myAuthTimeOut = timeout;
    }

    public fSharedMemoryConfig(String name, String baseDir, int bufferSize, int timeout, boolean enabled)
    {
        this(name, "shm", baseDir, bufferSize, timeout, enabled);
        this.myReadBufferSize = bufferSize;
        this.myAuthTimeOut = timeout;
    }

    public fSharedMemoryConfig(String name, String protoc, String baseDir, int bufferSize, int timeout, boolean enabled)
    {
        super(name, protoc, baseDir, bufferSize, enabled);
        this.myReadBufferSize = bufferSize;
        this.myAuthTimeOut = timeout;
    }

    /**
     * The base directory lives in the adapter slot, so this setter and getURL both act on it.
     */
    public String getBaseDirectory()
    {
        return this.myAdapter;
    }

    public void setBaseDirectory(String myBaseDirectory)
    {
        this.myAdapter = myBaseDirectory;
    }

    @Override
    public String getURL()
    {
        return myProtocol + "://" + myAdapter;
    }

    public int getBufferSize()
    {
        return myReadBufferSize;
    }

    public void setBufferSize(int size)
    {
        myReadBufferSize = size;
    }

    public void setTimeout(int timeout)
    {
        myAuthTimeOut = timeout;
    }

    public int getTimeout()
    {
        return myAuthTimeOut;
    }

    /**
     * No fields of its own are streamed, so the stream holds only what the superclass reads and
     * writes.
     */
    @Override
    public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        super.writeExternal(out);
    }
}
