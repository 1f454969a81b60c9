/*
 * Rolls back a queue subscription once the cluster has answered a remove-subscriber request.
 * Holding the channel lock, execute detaches the commit manager, closes the delivery and removes
 * the user, each only when it was supplied. It then marks the task complete and wakes a thread
 * waiting on this object, and isComplete reports that flag.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler.completionTasks;

import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

public class nRollbackCompletionTask implements nRequestCompletionTask
{

	private cChannelList myChannel;
	private nQueueCommitManager myManager;
	private nQueueDelivery myDelivery;
	private nRequestHandler myReq;
	private nRemoveSub myEvent;
	/**
	 * Set only by execute, inside this object's monitor just before notify, so a caller waiting
	 * for the rollback should wait on this instance.
	 */
	private boolean isComplete;

	public nRollbackCompletionTask(cChannelList channel, nQueueCommitManager manager, nQueueDelivery delivery, nRequestHandler req, nRemoveSub evt)
	{
		myChannel = channel;
		myManager = manager;
		myDelivery = delivery;
		myReq = req;
		myEvent = evt;
		isComplete = false;
	}
	
	
	public boolean waitForResponse()
	{
		return true;
	}

	public boolean notifyInSync()
	{
		return true;
	}
	
	public boolean isComplete()
	{
		return isComplete;
	}

	public void execute(nClusterEvent request, nClusterEvent reply)
	{
		//Just assume all was ok
		try
		{
			// The lock order is channel first, then this task, so publishes on the same channel
			// are held off while the rollback runs.
			synchronized(myChannel)
			{
				if (cConstants.clusterDebug)
					nConstants.logger.fatal("Executing rollback completion task");
	
				if (myManager != null)
	                myChannel.delCommitManager(myManager);
				if (myDelivery != null)
	                myDelivery.close();
				// The user is removed only when a request handler was given, and myEvent is passed
				// through unchanged.
				if (myReq != null)
	                nQueueSubscriber.delUser(myReq.getConnection(), myEvent, myReq);
				if (cConstants.clusterDebug)
					nConstants.logger.fatal("Executed rollback completion task");
				// If any step above throws, this block is never reached, so isComplete stays false
				// and no waiter is notified.
				synchronized(this)
				{
					isComplete = true;
					notify();
				}
			}
		}
		catch(Throwable t)
		{
			// errors are ignored
		}
		
	}

}
