package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.events.nTempChannelsInfo;
import com.zalvavio.nirvana.server.nRequestHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages all auto-delete channels. A list of channels set for auto
 * delete is maintained together with the request handler that created them, and
 * each run checks whether the channels meet the criteria for an auto-deletion.
 * 
 * In a cluster, if the channel is set for cluster wide behaviour, the current
 * master is responsible for determining whether the channel should be deleted,
 * using the lists of channels that the slaves report as ready to delete.
 * 
 * The auto delete policy of a channel decides what is checked:
 * \li 1: delete unconditionally
 * \li 2 and default: no connections and no queue requests remain
 * \li 3: the channel holds no events
 * \li 4: no connections, no queue requests and no events remain
 * 
 * @see nChannelAttributes
 */
public class cChannelDeleteAgent extends fScheduledTask
{
	/**
	 * Returned by reSchedule() after every run, so a change takes effect from the next scheduling.
	 */
	public static long sMyRescheduleTime = 5000;
	private final ConcurrentHashMap<AutoDelChannelList, nRequestHandler> hash;
	private final Queue deleteQueue;
	
	/**
	 * Creating the single instance registers it with the scheduler, so the periodic runs start
	 * when this class is loaded.
	 */
	private static final cChannelDeleteAgent channelDelete = new cChannelDeleteAgent();
	
	private ArrayList<Long> localReadyToDeleteChannelNames;
	private final ArrayList<Long> tempDelReadyList;
	private final Object readyToDelLock = new Object();
	/**
	 * Sentinel id for "no temporary channels". A collection holding only this value means the
	 * member has nothing to delete.
	 */
	private final long noTempChannelsID = -1L;
	/**
	 * Marker for channels with no live owner. execute() compares against it by identity, so it
	 * must not be swapped for another nRequestHandler(null).
	 */
	private final nRequestHandler myNullReqHandler = new nRequestHandler(null);
	
	private cChannelDeleteAgent()
	{
		hash = new ConcurrentHashMap<AutoDelChannelList, nRequestHandler>();
		deleteQueue = new Queue();
		fThreadScheduler s = fThreadScheduler.getInstance();
		s.addTask(this, reSchedule());
		tempDelReadyList = new ArrayList<Long>();
	}
	
	public static cChannelDeleteAgent getInstance()
	{
		return channelDelete;
	}
	
	/**
	 * Adds a new channel to the list of autodelete channels currently being managed
	 * @param chan the cChannelList instance
	 */
	public void add(cChannelList chan, nRequestHandler rh)
	{
		//Associate the null request handler with the channel when no request handler is given
		hash.put(new AutoDelChannelList(chan), rh == null ? myNullReqHandler : rh);
	}
	
	/**
	 * Removes channel from the autodelete list
	 * @param chan the channel to remove
	 */
	public void delete(cChannelList chan)
	{
		hash.remove(chan);
	}
	
	/**
	 * Removes channel from the autodelete list
	 * @param chan the channel to remove
	 */
	public void delete(nChannelAttributes chan)
	{
		hash.remove(chan);
	}
	
	/**
	 * Return the reschedule interval
	 */
	@Override
	public long reSchedule()
	{
		return sMyRescheduleTime;
	}
	
	/**
	 * Return the schedulers name
	 */
	@Override
	public String getName()
	{
		return "Channel Delete Agent";
	}
	
	/**
	 * Checks to see if the channel should be deleted.
	 * @param autoDelAtts the channel attributes
	 * @param isClusterActive true if the cluster is active
	 * @param isMaster true if this server is the cluster master
	 * @param m a collection containing unique ids of the channels that the cluster thinks are ready to delete
	 * @return true if the channel should be deleted
	 */
	protected boolean shouldDelete(AutoDelChannelList autoDelAtts, boolean isClusterActive, boolean isMaster, Collection<Long> m)
	{     
		cChannelList chan = autoDelAtts.getChan();
		boolean val = false;
		if (chan.getAttributes().isClusterWide() && isClusterActive)
		{
			if (isMaster)
			{
				if (localShouldDelete(autoDelAtts) && m != null)
				{
					if (listIsDeleteReady(m))
					{
						val = true;
					}
					else
					{
						val = m.contains(chan.getAttributes().getUniqueId());
					}
				}
			}
		}
		else
		{
			val = localShouldDelete(autoDelAtts);
		}
		return val;
	}
	
	private boolean listIsDeleteReady(Collection<Long> m)
	{
		boolean val = false;
		
		// True only for exactly one element equal to -1. {-1, 5} does not count.
		if (m != null && m.size() == 1 && m.iterator().next() == noTempChannelsID)
		{
			val = true;
		}
		return val;
	}
	
	/**
	 * Returns this slaves list of channels that are ready to delete
	 * @return list of this slaves channel unique ids ready to delete
	 */
	public Collection<Long> getDelReadyChannels()
	{
		// Null until the first execute() finishes. Callers get the list itself; later runs replace
		// it rather than change it.
		synchronized (readyToDelLock)
		{
			return localReadyToDeleteChannelNames;
		}
	}
	
	/**
	 * Go through the entire cluster and create a list of channel unique ids that are ready to delete
	 * @return A list of channel unique ids ready to delete according to the entire cluster
	 */
	private Collection<Long> getChannelsReadyToDelFromSlaves()
	{
		// Intersects the ready lists of all slaves. Slaves that answer null or the sentinel are
		// skipped, not treated as empty. If no slave contributes, the result is {-1}.
		Set<Long> delReadyCluster = new HashSet<Long>();
		boolean firstCollectionRead = false;
		nTempChannelsInfo delReadyChans = new nTempChannelsInfo();
		nClusterEvent delChansRequest = new nClusterEvent(nClusterEvent.sData, delReadyChans);
		ArrayList<nClusterMemberResponse> list = nClusterManager.getInstance().getEngine().broadcastWithResponse(delChansRequest, nClusterManager.getInstance().getMasterName(), null);
		Collection<Long> c = null;
		for (int i = 0; i < list.size(); i++)
		{
			c = ((nTempChannelsInfo)list.get(i).getEvent()).getChannels();
			if (c == null)
			{
				fLogger.println(fLogger.sFailure, "Received null 'ready to delete' collection from slave: " + list.get(i).getMemberName());
				continue;
			}
			if (listIsDeleteReady(c))
			{
				continue; //	There aren't any temporary channels on this slave
			}
			if (!firstCollectionRead)
			{
				delReadyCluster.addAll(c);
				firstCollectionRead = true;
			}
			else
			{
				// An empty list from any slave empties the intersection, so no cluster-wide
				// channel is deleted this run.
				delReadyCluster.retainAll(c);
			}
			if (fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.println(fLogger.sSuccess, "Received following 'ready to delete' channels from slave: " + list.get(i).getMemberName());
			}
		}
		if (!firstCollectionRead)
		{
			delReadyCluster.add(noTempChannelsID); //	Indicate that there are no temporary channels
		}
		return delReadyCluster;
	}
	
	/**
	 * Checks all queues and connections for all the channels being managed to ensure that said channel has no 'active' clients and if so to 
	 * delete the channel. In a clustered environment if the channel needs to support cluster behaviour then it is actually the cluster 
	 * master who picks out all the channels to delete, the cluster slaves only report which channels they consider ready
	 */
	public void execute()
	{	
		// The order matters. Channels queued on the previous run are judged and deleted first.
		// Then this member's ready list is published. Then the map is scanned to queue candidates
		// for the next run. A channel is therefore deleted at least one interval after it first
		// qualifies.
		boolean isClusterActive = nClusterManager.isClusterActive();
		boolean isMaster = isClusterActive && nClusterManager.getInstance().isMaster();
		boolean isSlave = isClusterActive && nClusterManager.getInstance().isSlave();
		
		Collection<Long> c = null;
		
		if (isMaster)
		{
			c = getChannelsReadyToDelFromSlaves();
		}
		
		tempDelReadyList.clear();
		
		while (deleteQueue.size() != 0)
		{
			AutoDelChannelList autoDelChansList = (AutoDelChannelList)deleteQueue.pop();
			cChannelList chan = autoDelChansList.getChan();
			if (shouldDelete(autoDelChansList, isClusterActive, isMaster, c))
			{
				doDelete(chan);
			}
			else if (isSlave && localShouldDelete(autoDelChansList))
			{
				tempDelReadyList.add(chan.getAttributes().getUniqueId());
			}
		}
		
		synchronized (readyToDelLock)
		{
			// With no managed channels, the sentinel is published so the master skips this member.
			if (hash.size() > 0)
			{
				localReadyToDeleteChannelNames = new ArrayList<Long>(tempDelReadyList);
			}
			else
			{
				localReadyToDeleteChannelNames = new ArrayList<Long>(Arrays.asList(noTempChannelsID));
			}
		}
		
		Iterator<Map.Entry<AutoDelChannelList, nRequestHandler>> iterator = hash.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<AutoDelChannelList, nRequestHandler> entry = iterator.next();
			AutoDelChannelList c2 = entry.getKey();
			nRequestHandler rh = entry.getValue();
			// Only channels whose owner is gone are candidates. They are queued here and judged
			// again on the next run.
			if (rh == myNullReqHandler)
			{
				if (shouldDelete(c2, isClusterActive, isMaster, c))
				{
					deleteQueue.put(c2);
				}
				else if (isSlave && localShouldDelete(c2))
				{
					deleteQueue.put(c2);
				}
				continue;
			}
			// Proxy-owned channels go to the marker straight away, so the policy checks alone
			// decide them.
			if (rh.getConnection() instanceof nProxyConnection)
			{
				hash.put(c2,myNullReqHandler);
			}
			else if (!(rh.getConnection()).isAlive())
			{
				// When the owner's connection is dead, policy 1 deletes at once. Every other
				// policy becomes a candidate from the next run.
				if (c2.getAutoDelPolicy() == 1)
				{
					doDelete(c2.getChan());
				}
				else
				{
					hash.put(c2, myNullReqHandler);
				}

			}
		}
	}

	/**
	 * Deletion goes through the internal request handler as a delete event. The map entry is not
	 * removed here.
	 */
	private void doDelete(cChannelList c2)
	{
		cInternalUserRequestHandler.getInstance().dispatchEvent(new nDeleteChannel(c2.getAttributes()));
	}
	
	/**
	 * Determines whether this cDeleteAgent has a channel ready to be deleted according to this brokers peculiar metrics and parameters
	 * @param autoDelAtts the channels attributes to be checked
	 * @return true if an autodeletion is needed
	 */
	private boolean localShouldDelete(AutoDelChannelList autoDelAtts)
	{
		boolean val = false;
		cChannelList chan = autoDelAtts.getChan();
		switch (autoDelAtts.getAutoDelPolicy())
		{
			case 1:
				val = true;
				break;
			case 2:
				val = !chan.hasConnections() && chan.getQueueRequestsSize() <= 0;
				break;
			case 3:
				val = chan.getNumberOfEvents() <= 0;
				break;
			case 4:
				val = !chan.hasConnections() && chan.getQueueRequestsSize() <= 0 && chan.getNumberOfEvents() <= 0;
				break;
			default:
			{
				val = !chan.hasConnections() && chan.getQueueRequestsSize() <= 0;
			}
			break;
		}
		return val;
	}

	@SuppressWarnings("serial")
	private class AutoDelChannelList extends nChannelAttributes
	{
		private byte autoDelPolicy = 0;
		private final cChannelList chan;
		public AutoDelChannelList(cChannelList c)
		{
			uniqueId = c.getAttributes().getUniqueId();
			this.chan = c;
			if (c != null)
			{
				autoDelPolicy = c.getAttributes().getMetaData().getByte("autodelopt");
				if (autoDelPolicy == 0)
				{
					autoDelPolicy = 0;
				}	
			}
		}
		public byte getAutoDelPolicy()
		{
			return autoDelPolicy;
		}
		public cChannelList getChan() {
			return chan;
		}
		
		/**
		 * Hash and equality follow the wrapped channel, so calling add() again for the same
		 * channel replaces its request handler.
		 */
		@Override
		public int hashCode()
		{
			return (chan != null) ? chan.hashCode() : 0;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof AutoDelChannelList)
			{
				return chan.isMatch(((AutoDelChannelList)o).getChan());
			}
			return chan.isMatch(o);
		}
	}
}
