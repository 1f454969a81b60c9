/*
 * Runs as a daemon thread that loads the last status id from a map file in the data directory. It
 * then starts a StatusUpdateThread on a thread of its own, joins it, checks memory use, waits 10
 * seconds and repeats until shutdown. initLock is held while loading, while each update thread is
 * created and during close, so close either prevents the next thread or sees and closes the one
 * just made. The constructor also schedules ConnectionWatcher and ClusterWatcher as recurring
 * tasks.
 */
package com.zalvavio.nirvana.server.status;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fMap;
import com.zalvavio.foundation.persist.fMapFileManager;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.status.utils.ClusterWatcher;
import com.zalvavio.nirvana.server.status.utils.ConnectionWatcher;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

public class StatusWatcher extends fThread
{
    private final ServerStatusManager myManager;
    private final cChannelList myStatusChannel;
    private StatusUpdateThread myUpdateThread;
    private volatile boolean canRun;
    private long myLastId;
    private fMapFileManager fileMap;
    private fMap myMap;
    private Object initLock = new Object();
    

    public StatusWatcher(ServerStatusManager manager, cChannelList channelList)
    {
        // The fields that run uses are set before start, so the new thread sees them.
        super.setDaemon(true);
        super.setName("StatusMonitor");
        myStatusChannel = channelList;
        canRun = true;
        myManager = manager;
        start();
        fThreadScheduler.getInstance().addReoccuringTask(new ConnectionWatcher(), 30000);
        fThreadScheduler.getInstance().addReoccuringTask(new ClusterWatcher(), 5000);
    }

    private void initialize()
    {
    	synchronized (initLock)
    	{
	        if (canRun)
	        {
	            try
	            {
	                // Of all the maps in the file, the last one enumerated is used. If there are
	                // none, an 8 byte map, exactly one long, is allocated and seeded with 0.
	                String xName = fEnvironment.getDataDir() + "/" + "RealmSpecific" + File.separator + "StatusId.map";
	                fileMap = new fMapFileManager(xName);
	                Enumeration e = fileMap.getMaps();
	                while (e.hasMoreElements())
	                {
	                    myMap = (fMap) e.nextElement();
	                }
	                if (myMap == null)
	                {
	                    myMap = fileMap.allocate(8);
	                    myLastId = 0;
	                    myMap.writeLong(myLastId);
	                    myMap.reset();
	                }
	                else
	                {
	                    myLastId = myMap.readLong();
	                }
	            }
	            catch (Exception e)
	            {
	                // On failure the error is only logged, which may leave myMap null and myLastId
	                // unchanged.
	                nConstants.logger.warn(e);
	            }
	        }
    	}
    }

    public void close()
    {
    	synchronized(initLock)
    	{
	        // Cleared under initLock, so run, which checks canRun under the same lock, cannot
	        // start another update thread after this point.
	        canRun = false;
	        try
	        {
	            if (myUpdateThread != null)
	            {
	                // Blocks for up to about 10 seconds while the update thread stops.
	                myUpdateThread.close();
	            }
	            if (fileMap != null)
	                fileMap.close();
	        }
	        catch (IOException e)
	        {
	            nConstants.logger.warn(e);
	        }
    	}
    }

    public void run()
    {
        this.setName("UM Thread Monitor");
        initialize();

        while (cConstants.sCanRunFlag && canRun)
        {
            // Create thread , start , sit there until she dies ....wait 10 seconds and repeat ...
            Thread myUpdateMonitor;
            synchronized (initLock)
            {
                if (!canRun)
                {
                    break;
                }
                // Each round builds a fresh StatusUpdateThread seeded with myLastId as read by
                // initialize.
                myUpdateThread = new StatusUpdateThread(myManager, myMap, myLastId, myStatusChannel);
                myUpdateMonitor = VMHelper.allocateThread(myUpdateThread);
                myUpdateMonitor.setName("UM Server Status Generator");
                myUpdateMonitor.setDaemon(true);
                myUpdateMonitor.start();
            }
            try
            {
                // Returns once the update thread's run ends, which happens on close or when
                // cConstants.sCanRunFlag turns false.
                myUpdateMonitor.join();
            }
            catch (Exception e)
            {
                com.zalvavio.nirvana.server.nConstants.logger.log(e);
            }
            // When currentUsage reports more than 80, the memory manager's out-of-memory handling
            // is called with no exception.
            if (fMemoryManager.getInstance().currentUsage() > 80L)
            {
               fMemoryManager.getInstance().handleOutOfMemoryException(null);
            }
            try
            {
                Thread.sleep(10000L);
            }
            catch (Exception e2)
            {
            }
        }
    }

    public void sendInitialStatus(String streamId)
    {
        // Requests made before run has created the first update thread are dropped without any
        // log.
        if (myUpdateThread != null)
        {
            myUpdateThread.sendInitialStatus(streamId);
        }
    }
}
