package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMappedMemoryManager;
import com.zalvavio.nirvana.server.nConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the mapping for the binding file
 * 
 */
public class nDurableManagerFileMapping extends nFileMapping
{

    /** Flag indicating whether the file is currently mapped to memory */
    private AtomicBoolean isMapped = new AtomicBoolean(false);

    /** The instance of the RandomAccessFile */
    private RandomAccessFile myRas;

    /** The instance of the MappedByteBuffer */
    private MappedByteBuffer myMap;

    /**
     * Constructor
     * 
     * @param name
     *            the file to map
     */
    public nDurableManagerFileMapping(String name)
    {
        super(name);
    }

    /**
     * Method to process the file on open
     * 
     * @throws IOException the IO issue
     */
    @Override
    public synchronized void openFile() throws IOException
    {
        // getAndSet lets only the first caller map the file. Later calls do nothing until
        // closeFile clears the flag; a failed mapping clears it at once and closes the file.
        if(!isMapped.getAndSet(true))
        {
            nDurableConstants.log(fLogLevel.LOG,"Manager> Mapping file to memory " + myFileName);
            
            boolean mapped = false;
            try
            {
                myRas = fFile.openRandomAccessFile(myFileName, "rw");
                // The whole file is mapped, and its length is cast to int, so only lengths up to
                // Integer.MAX_VALUE map in full.
                myMap = fMappedMemoryManager.getInstance().map(myFileName, myRas, (int)myRas.length());
                mapped = true;
            }
            finally
            {
                if(!mapped)
                {
                    isMapped.set(false);
                    if(myRas != null)
                    {
                        try
                        {
                            myRas.close();
                        }
                        catch(IOException ignored)
                        {
                        }
                        myRas = null;
                    }
                }
            }
        }
    }
    
    /**
     * Method to process the file on close
     * 
     * @return true if the file was closed
     * @throws IOException the IO issue
     */
    @Override
    public synchronized boolean closeFile() throws IOException
    {
        // Returns true when already unmapped. It returns false only when the flag was set but no
        // file handle exists.
        if(isMapped.getAndSet(false))
        {
            nDurableConstants.log(fLogLevel.LOG,"Manager> Releasing file from memory " + myFileName);
            if(!(myRas == null))
            {
                // Unmapped before the file is closed, while the handle is still open.
                fMappedMemoryManager.getInstance().unmap(myFileName, myRas, myMap);
                myRas.close();
                myRas = null;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // Clears the flag without unmapping. A failed delete is only logged.
        isMapped.set(false);
        File mappedFile = new File(myFileName);
        if(mappedFile.exists())
        {
            if(!mappedFile.delete())
            {
                nDurableConstants.log(fLogLevel.LOG,"Manager> Unable to delete file " + myFileName);
            }
        }
    }

    /**
     * method to check if this mapping is persistent
     */
    @Override
    public boolean isPersistent()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void putLong(int pos, long value)
    {
        // A write while unmapped is dropped with a warning rather than thrown. pos is a byte
        // offset into the mapped file.
        if(isMapped.get())
        {
            myMap.putLong(pos, value);
        }
        else
        {
            nConstants.logger.warn("Manager>  Attempting to store EID to unmapped Durable Manager : " + myFileName);
        }
    }
}
