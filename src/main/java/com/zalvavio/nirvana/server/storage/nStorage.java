package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An abstracted class to facilitate loading and saving state information to
 * disk.
 */
public abstract class nStorage
{
    /**
     * 1 MiB read buffer, used for both the buffered stream and the event stream.
     */
    private final static int sBufferSize = 1024 * 1024;
    private final File myFile;
    private final File myBackup;
    private final AtomicBoolean hasChanged = new AtomicBoolean(false);

    /**
     * Creates the storage
     * 
     * @param storeDir the file name of the storage file to use
     */
    public nStorage(String storeDir)
    {
    	// A null path means there is no backing file. Load and save then return early, and
    	// getFileName or getBackupFileName must not be called.
    	if (storeDir!=null) {
	        myFile = new File(storeDir);
	        // The backup is the same path with "_old", the name saveToFile moves the previous file
	        // to.
	        myBackup = new File(storeDir + "_old");
    	} else {
	        myFile = null;
	        myBackup = null;    		
    	}
    }

    /**
     * Closes the storage releasing any resources
     */
    public abstract void close();

    /**
     * Returns if the in memory information has changed and should ideally be
     * flushed to disk
     * 
     * @return if the in memory information has changed
     */
    public boolean hasChanged()
    {
        return hasChanged.get();
    }
    
    /**
     * Sets a flag to indicate that the in memory has changed and should ideally
     * be flushed to disk
     */
    public void setHasChanged()
    {
        // AtomicBoolean lets any thread flag a change without holding a lock. Setting it again has
        // no further effect.
        hasChanged.getAndSet(true);
    }    
    
    /**
     * Clears the storage and resets it
     */
    public abstract void reset();
    
    /**
     * Removes any data from the storage (in memory only -changes happen to disk file once flushed)
     */
    public abstract void clear();

    /**
     * Attempts to load the state information from disk
     * 
     * @throws IOException if unable to read data
     * @throws ClassNotFoundException if unable to load the class associated with the data
     */
    public void loadFromFile() throws IOException, ClassNotFoundException
    {
        // With no file, in-memory state is left untouched.
        if (myFile == null) return;
        
        InputStream fis = null;
        BufferedInputStream bis = null;
        fEventInputStream ois = null;

        try
        {
            fis = fFile.openFileInputStream(myFile);
            bis = new BufferedInputStream(fis, sBufferSize);
            ois = new fEventInputStream(bis, sBufferSize, false);
            long start = System.currentTimeMillis();
            loadState(ois);
            long end = System.currentTimeMillis();
            long took = end - start;
            fLogger.println("Startup> Loading " + myFile.getName() + " took " + took + "ms");
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
            if (bis != null)
            {
                bis.close();
            }
            if (ois != null)
            {
                ois.close();
            }
        }
    }

    /**
     * Attempts to load the state information from the backup file
     * 
     * @throws IOException if unable to read data
     * @throws ClassNotFoundException if unable to load the class associated with the data
     */
    public void loadFromBackup() throws IOException, ClassNotFoundException
    {
        // myFile and myBackup are null together, so checking one covers both.
        if (myFile == null) return;

        InputStream fis = null;
        fEventInputStream ois = null;
        try
        {
            // Reads the copy that saveToFile moved aside before the most recent rotation.
            fis = fFile.openFileInputStream(myBackup);
            ois = new fEventInputStream(fis, sBufferSize, false);
            loadState(ois);
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
            if (ois != null)
            {
                ois.close();
            }
        }
    }

    /**
     * Attempts to write the state information to disk 
     * 
     * @throws IOException if unable to write data
     */
    public void saveToFile() throws IOException
    {
    	// The flag is cleared before writing, so a change made while saving sets it again and
    	// causes a later save. The failure paths below also set it again.
    	hasChanged.getAndSet(false);
        if (myFile == null) return;
    	
        fEventOutputStream oos = null;
        FileOutputStream fos = null;

        try
        {
            // State is written to "_new" first, so the current file stays whole until the new one
            // is complete.
            File onew = new File(myFile.getAbsolutePath() + "_new");
            if (fFile.exists(onew))
            {
                fLogger.println(fLogger.sFailure, "Configuration Manager: New instance of file " + onew.getAbsolutePath() + " exists, deleting now to overwrite");
                // A leftover "_new", for example from an interrupted save, is discarded.
                fFile.delete(onew);
            }

            fos = fFile.openFileOutputStream(onew);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            oos = new fEventOutputStream(bos, false);
            
            long start = System.currentTimeMillis();
            saveState(oos);
            long end = System.currentTimeMillis();
            long took = end-start;
            fLogger.println("Storage> Saving "+myFile.getName()+" took "+took+"ms");

            // Flush outer to inner, then sync so the data is on the media before the rename. A
            // failed sync is only logged and the save continues.
            oos.flush();
            fos.flush();
            FileDescriptor fd = fos.getFD();
            if (fd.valid())
            {
                try
                {
                    fd.sync();
                }
                catch (SyncFailedException fe)
                {
                    fLogger.println(fLogger.sFailure, "Configuration Manager: unable to sync with underlying media");
                    fLogger.println(fLogger.sFailure, fe);
                }
            }
        }
        catch (Exception e)
        {
            setHasChanged();
            fLogger.println(fLogger.sAudit, "Configuration Manager: Unable to save server state to file " + myFile.getAbsolutePath());
            fLogger.println(fLogger.sFailure, e);
            // the existing file is kept when the new one could not be written
            return;
        }
        finally
        {
            try
            {
                if  (fos != null) 
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sAudit, "Configuration Manager: Unable to save server state to file " + myFile.getAbsolutePath());
                fLogger.println(fLogger.sFailure, e);
            }

            try
            {
                if (oos != null)
                {
                    oos.close();
                }
            }
            catch (Exception e)
            {
                fLogger.println(fLogger.sAudit, "Configuration Manager: Unable to save server state to file " + myFile.getAbsolutePath());
                fLogger.println(fLogger.sFailure, e);
            }            
        }
        // Rotation: delete "_old", move the current file to "_old", then move "_new" into place.
        // Between the two renames there is no main file, and loadFromBackup can recover from
        // "_old".
        try
        {
            File f2 = new File(myFile.getAbsolutePath() + "_old");
            if (fFile.exists(f2))
            {
                fFile.delete(f2);
            }
            // If the current file cannot be moved aside, the flag is set so a later save retries.
            if (fFile.exists(myFile) && !myFile.renameTo(f2))
            {
                setHasChanged();
            }
            File onew = new File(myFile.getAbsolutePath() + "_new");
            boolean renameOk = onew.renameTo(myFile);
            // A failed rename of "_new" leaves the flag set, so the next save tries again.
            if (hasChanged() || hasChanged.get()|| !renameOk)
            {
            	setHasChanged();
            }
        }
        catch (Exception e)
        {
            fLogger.println(fLogger.sAudit, "Configuration Manager: Unable to save server state to file " + myFile.getAbsolutePath());
            fLogger.println(fLogger.sFailure, e);
        }
    }

    /**
     * Called as part of {@link #saveToFile()}, this should write in memory state
     * information to the provided output stream and persist it to disk on flush
     * 
     * @param out the stream to write to
     * @throws IOException if an error occurs writing the state information
     */
    public abstract void saveState(fEventOutputStream out) throws IOException;
    
    
    /**
     * Called as part of {@link #loadFromFile()}, this should read state
     * information from the provided input and store it in memory
     * 
     * @param in the file input stream to read from
     * @throws IOException if an error occurs reading the state information
     * @throws ClassNotFoundException if a required class cannot be found
     */
    public abstract void loadState(fEventInputStream in) throws IOException, ClassNotFoundException;
    
    /**
     * Returns the filename used to store state information to
     * 
     * @return the file name used to store state information to
     */
    public String getFileName()
    {
        return myFile.toString();
    }

    /**
     * Returns the backup filename used to store state information to
     * 
     * @return the backup filename used to store state information to
     */   
    public String getBackupFileName()
    {
        return myBackup.toString();
    }
}
