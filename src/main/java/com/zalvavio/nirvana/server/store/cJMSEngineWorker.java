package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.events.nPurgeRequest;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nClusterMemberResponse;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

import java.util.ArrayList;

/**
 * The JMS Engine worker is responsible for cleaning up a JMS channel, purging events
 * that are no longer needed to be stored.
 */
public class cJMSEngineWorker extends fScheduledTask
{
	/**
	 * Interval between runs, 5 * 1000.
	 */
	public static long sMyScheduledTime = 5 * 1000L;
	private cChannelList myChannel;
	private boolean closed;
	
	/**
	 * Class constructor 
	 * 
	 * @param chan the channel to prune
	 */
	public cJMSEngineWorker(cChannelList chan)
	{
		myChannel = chan;
		closed = false;
		fThreadScheduler s = fThreadScheduler.getInstance();
		s.addTask(this,sMyScheduledTime);
	}
	
	/**
	 * Closes the purger
	 */
	public void close()
	{
		// The flag is set before delTask, so a run already due returns at once and reSchedule()
		// returns -1.
		closed = true;
		fThreadScheduler s = fThreadScheduler.getInstance();
		s.delTask(this);
	}
	
	/**
	 * Return how long we will wait before we execute again, return -1 if we wont execute again
	 * 
	 * @return the time until we execute again
	 */
	@Override
	public long reSchedule()
	{
		if (closed)
		{
			return -1;
		}
		return sMyScheduledTime;
	}

	/**
	 * Return the schedulers name
	 */
	@Override
	public String getName()
	{
		return "JMS Store pruner for "+myChannel.getName();
	}
	
	/**
	 * Asks the cluster how far the channel may be purged and purges up to the lowest agreed event id
	 * @param lastEID the event id to purge up to
	 */
	public void purgeToLowest(long lastEID)
	{
		if (myChannel.getNumberOfEvents() > 0)
		{
			//Send off a cluster purge message
			nPurgeRequest myPurge = new nPurgeRequest(myChannel.getAttributes().getUniqueId(),0, lastEID, false);
			nClusterEvent nce = new nClusterEvent(nClusterEvent.sData, myPurge);
			ArrayList<nClusterMemberResponse> list = nClusterManager.getInstance().getEngine().broadcastWithResponse(nce,null, null);
			long purgeTo = lastEID;
			if (list != null)
			{
				if (fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.log.report(fLogger.sSuccess, "Sent cluster purge request for "+lastEID+" on "+myChannel.getName()+", got "+list.size()+" responses");
				}
				for (nClusterMemberResponse nb : list)
				{
					myPurge = (nPurgeRequest) nb.getEvent();
					if(myPurge.getResponse())
					{
						if (fLogger.canLog(fLogger.sSuccess))
						{
							fLogger.log.report(fLogger.sSuccess, "got response from "+nb.getMemberName()+" with OK");
						}
					}
					else
					{
						if (myPurge.getEndEID() < purgeTo)
						{
							purgeTo = myPurge.getEndEID();
						}
						if (fLogger.canLog(fLogger.sSuccess))
						{
							fLogger.log.report(fLogger.sSuccess, "got response from "+nb.getMemberName()+" with NOT OK, only up to "+myPurge.getEndEID());
						}
					}
				}
				nPurge p = new nPurge(myChannel.getAttributes(), 0, purgeTo, null, false);
		        p.setSyncFlag(false);
		        p.setPurgeSharedNamedObjectsFlag(false);
		        p.setIgnoreACL(true);
		        cInternalUserRequestHandler.getInstance().dispatchEvent(p);
			}
		}
	}
	
	/**
	 * Execute the purger
	 */
	public void execute()
	{
		if (closed)
		{
			return;
		}
		
		// A value of 0 or more means last-guaranteed-EID tables exist. Events are purged up to it
		// only if the first stored event is at or below it.
		long lastEidOfInterest = myChannel.getLastEIDOfInterest();
		if (lastEidOfInterest >=0)
		{
			//We have last EID guaranteed tables 
			
			if (myChannel.getNumberOfEvents() > 0)
			{
				//if we have as first event in channel that is less than the 
				//lowest last guaranteed EID of interest then we might be able
				//to purge the channel...

				if (myChannel.getFirstEID() <= lastEidOfInterest && myChannel.getNumberOfEvents() > 0)
				{
					// A cluster-wide channel is purged only by the master of a started cluster,
					// through purgeToLowest. On any other member it is left alone.
					if (myChannel.getAttributes().isClusterWide() && nClusterManager.isStarted() && nClusterManager.getInstance().isMaster())
					{
						 if (fLogger.canLog(fLogger.sSuccess))
		                    fLogger.println(fLogger.sSuccess,"JMS Engine broadcasting purge for events to " + lastEidOfInterest+ " from "+myChannel.getName()+" nothing requiring events in store");
					     purgeToLowest(lastEidOfInterest); 
					}
					else if( !myChannel.getAttributes().isClusterWide())
					{
						 if (fLogger.canLog(fLogger.sSuccess))
			                    fLogger.println(fLogger.sSuccess,"JMS Engine purging to events " + lastEidOfInterest+ " from "+myChannel.getName());
						myChannel.purgeEvents(0,lastEidOfInterest,null);
					}
				}
			}
		}
		else if (myChannel.getNumberOfEvents() > 0 && !myChannel.hasInterest() && !myChannel.needToStore() && !myChannel.getClusterInterest() && !myChannel.getClusterNeedToStore())
		{
			long lastEID = myChannel.getLastEID();
			
			if (myChannel.getAttributes().isClusterWide() && nClusterManager.isStarted() && nClusterManager.getInstance().isMaster())
			{
				 if (fLogger.canLog(fLogger.sSuccess))
              fLogger.println(fLogger.sSuccess,"JMS Engine broadcasting purge for events to " + lastEID+ " from "+myChannel.getName()+" nothing requiring events in store");
				 purgeToLowest(lastEID); 
			}
			else if( !myChannel.getAttributes().isClusterWide())
			{
				 if (fLogger.canLog(fLogger.sSuccess))
	                fLogger.println(fLogger.sSuccess,"JMS Engine purging to events " + lastEID+ " from "+myChannel.getName()+" nothing requiring events in store");
				myChannel.purgeEvents(0,lastEID,null);
			}
		}
		else if (myChannel.getNumberOfEvents() > 0 && !myChannel.needToStore() && !myChannel.getClusterNeedToStore() )
		{
			if (myChannel.getNoCapacityOverwrite())
			{
				long lastEID = myChannel.getLastEID();
				if (myChannel.getAttributes().isClusterWide() && nClusterManager.isStarted() && nClusterManager.getInstance().isMaster())
				{
					 if (fLogger.canLog(fLogger.sSuccess))
              fLogger.println(fLogger.sSuccess,"JMS Engine broadcasting purge for events to " + lastEID+ " from "+myChannel.getName()+" nothing requiring events in store");
					 purgeToLowest(lastEID); 
				}
				else if( !myChannel.getAttributes().isClusterWide())
				{
					 if (fLogger.canLog(fLogger.sSuccess))
	                fLogger.println(fLogger.sSuccess,"JMS Engine purging to events " + lastEID+ " from "+myChannel.getName()+" nothing requiring events in store");
					myChannel.purgeEvents(0,lastEID,null);
				}
			}
		}
	}
	
	
}
