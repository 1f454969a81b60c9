/*
 * Hands out increasing session ids and persists the most recent one as a single int at the start
 * of a sessionId.store file, so numbering resumes across restarts. Passing null to nStorage makes
 * the inherited load and save steps return at once, leaving the id file as the only persistence.
 * After construction, all file access happens under the instance lock in allocateSessionId and
 * close.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class nSessionIdStorage extends nStorage
{
    private final RandomAccessFile mySessionIdFile;
    private int mySessionID = 0;

    public nSessionIdStorage(String storeDir)
    {
        super(null);
        RandomAccessFile idFile = null;
        File idStore = new File(storeDir+"sessionId.store");
        // An existing file supplies the last id handed out. A read failure is reported, and the
        // process exits if the application is set to exit on disk errors; otherwise the id stays
        // 0.
        if (fFile.exists(idStore))
        {
            try
            {
                idFile = fFile.openRandomAccessFile(idStore, "rw");
                mySessionID = idFile.readInt();
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
                fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
                if (fBaseApplication.getApplication().exitOnDiskError())
                {
                    System.exit(1);
                }
            }
        }
        else
        {
            // A new file starts from a time-seeded random value from 0 to 65535, so ids after a
            // fresh store need not begin at 1.
            int sessionId = new Random(System.currentTimeMillis()).nextInt(65536);
            try
            {
                idFile = fFile.openRandomAccessFile(idStore, "rw");
                idFile.writeInt(sessionId);
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
                fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
                if (fBaseApplication.getApplication().exitOnDiskError())
                {
                    System.exit(1);
                }
            }
            // The id is kept in memory even if the file could not be written, in which case
            // mySessionIdFile stays null and later ids are not persisted.
            mySessionID = sessionId;
        }        
        mySessionIdFile = idFile;
    }

    @Override
    public void close()
    {
        try
        {
            synchronized(this)
            {
                if (mySessionIdFile != null)
                {
                    mySessionIdFile.close();
                }
            }
        }
        catch (IOException e)
        {
        }
    } 

    public int allocateSessionId()
    {
        synchronized (this)
        {
            // Wraps to 1 instead of overflowing, so returned ids stay positive. For example, a
            // stored 41 yields 42, which is written back at offset 0 before it is returned.
            if (mySessionID == Integer.MAX_VALUE)
            {
                mySessionID = 1;
            }
            else
            {
                mySessionID++;
            }            
            try
            {
                if (mySessionIdFile != null)
                {
                    mySessionIdFile.seek(0);
                    mySessionIdFile.writeInt(mySessionID);
                }
            }
            catch (Exception e)
            {
                fLogger.log.report(fLogger.sFailure, e);
            }
            return mySessionID;
        }
    }
    
    
    @Override
    public void reset()
    {   
    }    

    @Override
    public void clear()
    {
    }
    
    @Override
    public void saveState(fEventOutputStream out) throws IOException
    {
    }

    @Override
    public void loadState(fEventInputStream in) throws IOException, ClassNotFoundException
    {
    }
}
