/*
 * Queues join events and hands them to the internal user request handler on the common thread
 * pool, at most ten per run. Only dispatch schedules the task, and only when none is pending.
 * reQueue keeps it queued while it is active and events remain. Otherwise it clears the flag so
 * the next dispatch schedules it again. close stops draining and drops pending events.
 */
package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;

import java.util.LinkedList;
import java.util.List;

/**
 * Dispatchers for Dynamic join events
 */
public class nRemoteInterestJoinDispatcher implements fTask
{
	private final List<nEvent> taskQueue = new LinkedList<nEvent>();
	private volatile boolean isActive = true;
	private volatile boolean isQueued = false;
	
	/**
	 * Dispatch the given event
	 * @param event the event
	 */
	public void dispatch(nEvent event)
	{
		synchronized(taskQueue)
		{
			taskQueue.add(event);
			
			// Three dispatches before a run schedule the task once.
			if(!isQueued)
			{
				isQueued = true;
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.threads.fTask#run()
	 */
	public void run()
	{
		int processed = 0;
		// With 25 events queued, one run handles 10 and reQueue then returns true.
		while(isActive && processed < 10 && taskQueue.size() != 0)
		{
			processed++;
			nEvent event = null;
			synchronized (taskQueue)
			{
				// Rechecked under the lock because close may clear the queue after the unlocked
				// size test.
				if(taskQueue.size() != 0)
				{
					event = taskQueue.remove(0);
				}
			}
			
			if(event != null)
			{
				cInternalUserRequestHandler.getInstance().dispatchEvent(event);
			}
		}
	}
	
	/**
	 * Stop the dispatch and cleanup
	 */
	public void close()
	{
		synchronized (taskQueue)
		{
			isActive = false;
			taskQueue.clear();
		}
	}
	
	public void execute()
	{
		run();
	}
	
	public boolean reQueue()
	{
		synchronized(taskQueue)
		{
			isQueued = isActive && taskQueue.size() > 0;
			return isQueued;
		}
	}
}
