/*
 * Defers cleanup of shared-memory pipes to a singleton task that the scheduler runs every 10000
 * units. Callers queue MappedBufferCloseable objects or base file names under a lock. execute
 * drains the whole queue in one locked step, releases each mapped resource, then deletes the
 * _srv_in and _srv_out files for each name. Names whose files could not be deleted go back on the
 * queue for the next run.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public final class FileCareTaker extends fScheduledTask
{
    /**
     * The instance is created when the class initialises, and creating it also registers it with
     * the scheduler.
     */
    private static final FileCareTaker sInstance = new FileCareTaker();

    public static FileCareTaker getsInstance()
    {
        return sInstance;
    }

    private final LinkedList<Object> myDeleteList = new LinkedList<>();

    private FileCareTaker()
    {
        fThreadScheduler.getInstance().addTask(this, 10000);
    }

    @Override
    public String getName()
    {
        return "Shared Memory File CareTaker";
    }
    
    public void pushForDelete(String fileName)
    {
        addToList(fileName);
    }
    
    public void pushForDelete(MappedBufferCloseable aCloseable)
    {
        addToList(aCloseable);
    }

    protected void addToList(Object item)
    {
        synchronized(myDeleteList)
        {
            myDeleteList.push(item);
        }
    }

    private void deleteFile(String name, LinkedList<String> failedList)
    {
        if ( name == null )
            return;
        File f1 = null;
        File f2 = null;
        f1 = new File(name + "_srv_in");
        f2 = new File(name + "_srv_out");
        if ( f1.exists() )
        {
            if ( !f1.delete() )
            {
                failedList.push(name);
            }
        }
        if ( f2.exists() )
        {
            if ( !f2.delete() )
            {
                failedList.push(name);
            }
        }
    }

    @Override
    public long reSchedule()
    {
        return 10000;
    }

    @Override
    public void execute()
    {
        LinkedList<String> fileNames = new LinkedList<>();
        LinkedList<MappedBufferCloseable> mappedList = new LinkedList<>();
        synchronized(myDeleteList)
        {
            while (myDeleteList.size() != 0 )
            {
                Object item  = myDeleteList.pop();
                if ( item instanceof String )
                {
                    fileNames.push((String) item);
                }
                else if ( item instanceof MappedBufferCloseable )
                {
                    mappedList.push((MappedBufferCloseable) item);
                }
                
            }
        }
        // Mappings are released before any file deletion in the same pass. Errors from closing are
        // ignored and the object is not queued again.
        while ( mappedList.size() != 0 )
        {
            MappedBufferCloseable aCloseable = mappedList.pop();
            try
            {
                aCloseable.closeMappedResource();
            }
            catch (IOException ex)
            {
                // best effort release, failures are ignored
            }
        }
        LinkedList<String>failedList  = new LinkedList<>();
        while (fileNames.size() != 0)
        {
            deleteFile(fileNames.pop(), failedList);
        }
        // Failed names are queued again rather than retried now. A name whose two files both fail
        // to delete is pushed twice.
        while (failedList.size() != 0)
        {
            this.addToList(failedList.pop());
        }
        
    }
    

}
