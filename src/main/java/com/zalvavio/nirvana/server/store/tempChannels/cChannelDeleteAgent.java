/*
 * Runs as a periodic scheduled task that drives auto-deletion of temporary channels through two
 * managers, one for node-local channels and one for cluster-wide channels. The single instance is
 * built when the class loads and registers itself with the thread scheduler in its constructor.
 * add routes a channel to exactly one manager, both delete overloads remove it from both managers,
 * and each execute run asks the local manager and then the cluster manager to do their delete
 * check.
 */
package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class cChannelDeleteAgent extends fScheduledTask implements nTempChanAgentOperations
{
	/**
	 * Returned by reSchedule, including the call in the constructor that first registers this task
	 * with the scheduler.
	 */
	public static long sMyRescheduleTime = 5000;

    private static final int LOCAL_MANAGER_IDX  = 0;
    private static final int CLUSTER_MANAGER_IDX= 1;
	
    private final nTempChannelManager[] tempChannelManagers = new nTempChannelManager[2]; // index 0 is local, 1 clustered
    private final nSlaveTempChannelListener slaveTempChanListener;
    
	private static final cChannelDeleteAgent channelDelete = new cChannelDeleteAgent();

	private cChannelDeleteAgent()
	{
		tempChannelManagers[LOCAL_MANAGER_IDX] = new nLocalTempChannelsManager();
        
		final nClusterTempChannelsManager clusterManager = new nClusterTempChannelsManager();
        tempChannelManagers[CLUSTER_MANAGER_IDX] = clusterManager; 
        // The same cluster manager object also serves as the slave listener handed out by
        // getSlaveTempChannelListener.
        slaveTempChanListener = clusterManager;
        
		fThreadScheduler.getInstance().addTask(this, reSchedule());
	}

	/**
	 * Access for cChannelDelete Agent
	 * @return the cChannelDeleteAgent
	 */
	public static cChannelDeleteAgent getInstance()
	{
		return channelDelete;
	}

	/**
	 * Add one of the new channels
	 * @param chan the channel
	 * @param handler
	 */
	public void add(cChannelList chan, nRequestHandler handler)
	{
        // A channel goes to the cluster manager only when clustering is active and the channel is
        // cluster-wide; in every other case it is tracked by the local manager.
        if(nClusterManager.isClusterActive() 
           && chan.getAttributes().isClusterWide())
            tempChannelManagers[CLUSTER_MANAGER_IDX].add(chan, handler);
        else
            tempChannelManagers[LOCAL_MANAGER_IDX].add(chan, handler);
    }

	/**
	 * Delete the channel from the hash
	 * @param chan the channel to delete
	 */
	public void delete(cChannelList chan)
	{
        // Removal is tried on both managers, since the channel may be held by either of them.
        for(nTempChannelManager manager : tempChannelManagers)
            manager.delete(chan);
	}

	public void delete(nChannelAttributes chan)
	{
        for(nTempChannelManager manager : tempChannelManagers)
            manager.delete(chan);
		
	}


	/**
	 * Tells the scheduler how often to run again
	 */
	public long reSchedule()
	{
		return sMyRescheduleTime;
	}

	/**
	 * The name for the task
	 */
	public String getName()
	{
		return "Channel Delete Agent";
	}

	
	public nSlaveTempChannelListener getSlaveTempChannelListener()
	{
	    return slaveTempChanListener;
	}
	
	
    @Override
    public void execute()
    {
        // Array order means the local manager checks first and the cluster manager second.
        for(nTempChannelManager manager:tempChannelManagers)
            manager.doDeleteCheck();
    }

}
