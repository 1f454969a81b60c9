/*
 * Brings persisted channels and queues back into service at startup and closes them at shutdown.
 * start gathers the channels that match its reload criteria into myReloadQueue while holding the
 * server's channel read lock. It then creates one Reload thread per processor, and each thread
 * pops channels from the shared queue and passes them to process. start waits until the queue is
 * empty and every thread has flagged completion, then makes sure the timeout channel exists and
 * marks queues used by shared named subscribers. start(long) reuses the same queue and thread
 * machinery to restart one channel.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.system.memory.fPageMonitor;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPublishedJoin;
import com.zalvavio.nirvana.server.handler.nChannelMgntEventHandler;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nJoinInfoCacheManager;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

/**
 * The ChannelQueueTask is responsible for reloading the Persisted Channels/Queues from disk 
 *
 */
public class nChannelQueueTask implements fApplicationControl 
{
    /**
     * Work list shared by the Reload threads; every size check and pop is made while synchronized
     * on it. It holds a value only while a reload runs and is set back to null afterwards, so it
     * must be assigned before any Reload is created.
     */
    private Queue myReloadQueue;

    /**
     * Create a new nChannelQueueTask
     */
    public nChannelQueueTask()
    {
        
    }

    /**
     * Makes sure the events of a store are back on its channel queue before the store is used;
     * the same check as nHandler.checkRestarted.
     */
    public static void checkRestarted(cChannelList aChannel)
    {
        nHandler.checkRestarted(aChannel);
    }

    public void start()
	{
		// The page monitor is started before any store is loaded; stop shuts it down after closing
		// the channels.
		fPageMonitor.getInstance().start();

		tlr myServer = tlr.getInstance();

        // Round robin channel objects between number of CPUs
        myReloadQueue = new Queue();

        fLogger.log.report(fLogger.sLog, "Startup: Reloading all Channels/Queues and starting management tasks");
        
        // Collect the channels that need reloading now
        try
        {
            // Read access is held only while the channel list is iterated, and the finally
            // releases it even if a cast or attribute lookup throws.
            myServer.getChannelLock().allocateReadAccess();
            Iterator it = myServer.getChannels();
            while(it.hasNext())
            {
            	cChannelList ch = (cChannelList) it.next();
            	// A channel is queued if its type attribute is 2, 3 or 8, if it is the status
            	// channel, if its name contains "-p2p/", if it is hidden, or if it is cluster
            	// wide; all other channels are not put on the queue here.
            	if (ch.getAttributes().getType() == 3 || 
            			ch.getAttributes().getType() == 2 ||
            			ch.getAttributes().getType() == 8 ||
            			ch.getName().equals("/RealmSpecific/NirvanaStatusChannel") || 
            			ch.getName().indexOf("-p2p/") != -1 || 
            			ch.isHidden() || ch.getAttributes().isClusterWide())
            		myReloadQueue.put(ch);
            }   
        }
        finally
        {
            myServer.getChannelLock().deallocateReadAccess();
        }

        nPublishedJoin.sMyJoinCache = nJoinInfoCacheManager.getInstance();

        Reload[] myReloadThreads;
        // Hold the queue lock until every reload thread has been created
        synchronized(myReloadQueue)
        {
            // Create a reload thread for each processor
            myReloadThreads = new Reload[nEnvironmentTask.getNumberOfProcessors()];
            // Each Reload starts its thread in its constructor, and because this block holds the
            // queue lock, every new thread blocks at its first pop until all threads exist. With
            // four processors, threads named "Nirvana Store Reloaded:0" to ":3" are created.
            for (int x=0;x<myReloadThreads.length;x++)
                myReloadThreads[x] = new Reload(x);
        }

    	// An empty queue only means every channel has been taken, not finished, since the last
    	// channels popped may still be inside process; hence the second wait on the complete
    	// flags.
    	while (myReloadQueue.size() != 0)
        {
        	try
        	{
                // Interrupts are swallowed and the loop simply checks again.
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
            }
        }

        // Polls every 100 ms until each thread's volatile complete flag is set; run sets it in
        // finally even after a Throwable, so a thread that failed still counts as done.
        boolean allComplete = false;
        while (!allComplete)
        {
        	allComplete = true;
        	for (int x = 0;x<myReloadThreads.length;x++)
            {
        		if (!myReloadThreads[x].complete)
        			allComplete = false;
            }
        	
        	if (!allComplete)
        	{
        		try
            	{
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
        	}
        }
        
        // Drops the thread references and the queue once all work is done; start(long) creates a
        // fresh queue when it next needs one.
        for (int x = 0;x<myReloadThreads.length;x++)
        	myReloadThreads[x] = null;
        myReloadQueue = null;

        // We need to check for a timeout channel and create one if not found
        if (myServer.get_nChannel("/RealmSpecific/NirvanaTimeoutChannel")==null)
        {
        	// A creation failure is logged and startup continues without the timeout channel.
        	try {
        		fLogger.log.report(fLogger.sLog, "Startup: Creating Client configuration channel");
        		nChannelMgntEventHandler.createTimeoutChannel();
            } catch (Exception e) {
                fLogger.log.report(fLogger.sFailure, e);
            }
        }
        
        // For each named subscriber flagged as shared, the queue whose ID it records is marked as
        // having a named subscriber; a queue that cannot be found is only reported.
        Iterator it = myServer.getChannels();
        while(it.hasNext())
        {
        	cChannelList ch = (cChannelList) it.next();
        	
        	if(ch.hasNamedSubscribers()){
        		Iterable<nNamedSubscriber> collSubs = ch.getNamedManager().get();
        		Iterator<nNamedSubscriber> subs = collSubs.iterator();
        		while(subs.hasNext()){
        			nNamedSubscriber sub = subs.next();
        			if(sub.isShared()){
        				long sharedQueueID = sub.getSharedQueueID();
           				cChannelList queue = myServer.get_nChannel(sharedQueueID);
        				if(queue!=null){
        					queue.setNamedSubscriber(true);
        				}else{
        					fLogger.log.report(fLogger.sFailure, "No shared queue found for sharedID " + sharedQueueID);
        				}
        			}
        		}
        	}
        }
    }        

	/**
	 * Restarts one channel by its ID on a single Reload thread and blocks until that thread
	 * finishes; a channel already restarted returns at once. The channel is queued before the
	 * thread is created, so the thread's first pop finds it.
	 */
	public void start(long channelID) {
		tlr myServer = tlr.getInstance();
		cChannelList channel = myServer.get_nChannel(channelID);
		
		if (channel.isRestarted())
        {
			return;
        }

		// Creates the queue only when no reload is holding one.
		if (myReloadQueue == null)
			myReloadQueue = new Queue();
		
		myReloadQueue.put(channel);
		
		Reload r = new Reload(1);
		
		// Waits on r, matching the notify in Reload.run; the 100 ms timeout rechecks complete in
		// case the notify came before this wait.
		synchronized (r){
			while(!r.complete){
				try {
					r.wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		
		myReloadQueue = null;
	}

    /**
     * Closes every channel the server lists and logs each one, then stops the page monitor started
     * in start.
     */
    public void stop()
    {
        tlr myServer = tlr.getInstance();
        
        fLogger.log.report(fLogger.sLog, "Shutdown: Closing and flushing all Channels/Queues");
        // close all channels
        Iterator it = myServer.getChannels();
        while(it.hasNext())
        {
            cChannelList c = (cChannelList)it.next();
            c.close();
            fLogger.log.report(fLogger.sInformative, "Shutdown: Successfully shutdown " + c.getName());
        }
        fPageMonitor.getInstance().stop();
    }

    /**
     * Internal method to set-up a persited channel ready for usage 
     * 
     * @param ch the channel to restart
     */
    private void restartChannel(cChannelList ch)
    {
        // A failed restart is logged, and the ID check below still runs.
        try
        {
            ch.restart();
        }
        catch (Exception e1)
        {
            fLogger.log.report(fLogger.sFailure, e1);
        }
        
        
        // If channel was replicated before merging, then we will have a rogue channel
        if (ch.getAttributes().getName().indexOf("/RealmSpecific")==-1)
        {
            // Make sure we are not dealing with an empty channel
            if (ch.getNumberOfEvents()!=0)
            {
                // Only the first stored event is inspected. If it is an nPublished whose channel
                // attributes ID differs from this channel's unique ID, the store is treated as
                // created elsewhere and confirmUniqueID is called. Both branches call it, and the
                // cluster-wide branch only adds a log line.
                fEventManager myManager = ch.getEventManager();
                nEvent ne = (nEvent)myManager.getEvent(myManager.getFirstStoredKey());
                if (ne instanceof nPublished)
                {
                    nPublished pub = (nPublished)ne;
                    // If the channel of the event != chans id then fix.
                    if (pub!=null && pub.getChannelAttributesId() != ch.getAttributes().getUniqueId())
                    {
                        fLogger.log.report(fLogger.sLog, "Startup: Channel was not created by this realm server...");
                        fLogger.log.report(fLogger.sLog, "Startup: Channel will now be integrated...");
                        if (ch.getAttributes().isClusterWide())
                        {
                            fLogger.log.report(fLogger.sLog, "Startup: Channel is cluster wide so recreating unique ID for the store");
                            ch.confirmUniqueID();
                        }
                        else
                        {
                            ch.confirmUniqueID();
                        }
                        fLogger.log.report(fLogger.sLog, "Startup: Channel is now integrated into the RealmServer...");
                    }
                }
            }
        }
    }
    /**
     * Worker thread that drains myReloadQueue; it is a daemon and starts itself from its
     * constructor. The number passed in is used only in the thread name.
     */
    class Reload extends fThread
    {
        /**
         * Set in the finally of run and read by other threads without locking, hence volatile.
         */
        volatile boolean complete = false;
        public Reload(int i)
        {
            setName("Nirvana Store Reloaded:"+i);
            setDaemon(true);
            start();
        }
        public void run()
        {
            try
            {
                cChannelList ch = null;
                // The size check and pop happen under one lock, so two threads never take the same
                // channel or pop from an empty queue.
                synchronized (myReloadQueue)
                {
                    if (myReloadQueue.size() != 0)
                        ch = (cChannelList) myReloadQueue.pop();
                }
                
                while (ch != null)
                {
                    process(ch);
                    synchronized (myReloadQueue)
                    {
                        if (myReloadQueue.size() != 0)
                            ch = (cChannelList) myReloadQueue.pop();
                        else
                            ch = null;
                    }
                }
            }
            catch (Throwable t)
            {
                // Any Throwable ends this thread's loop, and channels still queued are left to
                // other threads, if any.
                fLogger.println(fLogger.sFatal, t);
            }
            finally
            {
            	complete = true;
            	synchronized (this) {
            		// Wakes start(long), which waits on this thread object.
            		notify();
				}
            }
        }

        public void process(cChannelList ch)
        {
            // Stores already restarted are skipped.
            if (ch.isRestarted())
            {
            	return;
            }
            
            restartChannel(ch);

            if (ch.getAttributes().isClusterWide())
            {
                // Cluster-wide channels are left disabled after their restart.
                ch.setEnabled(false);
            }
            
            // Run maintenance on the store when more than 10% of it is free
            if (ch.getEventManager().getPercentFree() > 10)
            {
            	// For example, a store that is 25% free is maintained and one exactly 10% free is
            	// not; the start and end messages are logged at failure level.
            	fLogger.println(fLogger.sFailure, "Starting load time perform maintenance " + ch.getName());
	            ch.getEventManager().performMaintenance(new PerformMaintenanceListener());
	            fLogger.println(fLogger.sFailure, "Completed load time perform maintenance " + ch.getName());
            }
        }
    }
    
    /**
     * Maintenance progress callback that logs the entries processed so far against the store's
     * total size.
     */
    private static final class PerformMaintenanceListener implements fMaintenanceListener
	{
		public void status(fEventManager eventManager, long processedSoFar)
		{
			fLogger.println(fLogger.sFailure,"Startup> Maintenance for " + eventManager.getName()+" processed : " + processedSoFar + " out of " + eventManager.size());
		}
	}

}
