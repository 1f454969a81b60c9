/*
 * Runs queued republish tasks on a daemon thread that the constructor starts. Each task's rollback
 * event goes to the internal request handler, and then the task's callback runs. Producers call
 * scheduleTask, which adds to workerTasks under that queue's monitor and notifies the waiting
 * worker. Work only proceeds while isReady holds: canRun is set and, for a clustered worker, the
 * cluster manager is started and this node is master. close clears canRun, wakes the worker and
 * then polls isRunning until run has left its loop.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.server.cInternalUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

final class nRepublishWorker extends fThread
{
	private static final long STATE_WAIT_TIME = 100L;
	private static final int REPUBLISH_WORKER_QUEUE_SIZE = 1024;
	private final String name;
	private final boolean isClustered;
	private final fCircularQueue<nRepublishTask> workerTasks = new fCircularQueue(REPUBLISH_WORKER_QUEUE_SIZE, false, true);
	/**
	 * Set true at construction and cleared only by close; both isReady and waitForReady read it to
	 * end the worker loop.
	 */
	private volatile boolean canRun;
	/**
	 * Cleared in run's finally block; close polls it to learn that the thread has actually
	 * stopped.
	 */
	private volatile boolean isRunning;

	public nRepublishWorker(boolean isClustered)
	{
		this.isClustered = isClustered;
		this.canRun = true;
		this.isRunning = true;
		this.name = (this.isClustered ? "Clustered Republish Worker" : "Republish Worker");
		setDaemon(true);
		setName(this.name);
		// start() runs last so that run() already sees the final name, isClustered and canRun
		// values.
		start();
	}

	public void run()
	{
		try
		{
			if(fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.println(fLogger.sSuccess, "[Tx]Started " + getName());
			}
			while(waitForReady())
			{
				nRepublishTask task = null;
				nEvent event = null;
				synchronized(this.workerTasks)
				{
					// Waits once rather than in a loop; after any wake-up the size is checked
					// again, and an empty queue sends control back to waitForReady, which returns
					// false once close has cleared canRun.
					if(this.workerTasks.size() == 0)
					{
						try
						{
							this.workerTasks.wait();
						}
						catch(InterruptedException e)
						{
						}
					}
					if(this.workerTasks.size() > 0)
					{
						task = this.workerTasks.pop();
						event = task.getRollbackEvent();
						if(fLogger.canLog(fLogger.sSuccess) && (event instanceof nTXPublishCommit))
						{
							nTXPublishCommit commit = (nTXPublishCommit)event;
							fLogger.println(fLogger.sSuccess, "[Tx]Dispatching Republish Task " + commit.getRollbackID());
							for(nPublished published : commit.getEvents())
							{
								fLogger.println(fLogger.sSuccess, "[Tx]Task " + commit.getRollbackID() + ": Event ID " + published.getEID());
							}
						}
					}
					this.workerTasks.notifyAll();
				}
				// Dispatch and callback run outside the queue lock, so scheduleTask and clearTasks
				// are not blocked while an event is handled.
				if(event != null)
				{
					cInternalUserRequestHandler.getInstance().dispatchEvent(event);
				}
				if(task != null)
				{
					Runnable callback = task.getCallback();
					if(callback != null)
					{
						if(cUnCommitManagerConstants.isDebug)
						{
							cUnCommitManagerConstants.log("Executing rollback callback");
						}
						callback.run();
						if(cUnCommitManagerConstants.isDebug)
						{
							cUnCommitManagerConstants.log("Executed rollback callback");
						}
					}
				}
			}
		}
		finally
		{
			this.isRunning = false;
			if(fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.println(fLogger.sSuccess, "[Tx]Stopped " + getName());
			}
		}
	}

	/**
	 * A task offered while isReady is false, for example on a clustered worker whose node is not
	 * master, is not queued and is simply dropped.
	 */
	public void scheduleTask(nRepublishTask task)
	{
		synchronized(this.workerTasks)
		{
			if(isReady())
			{
				if(fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.println(fLogger.sSuccess, "[Tx]Scheduling Republish task " + task.getId());
				}
				this.workerTasks.put(task);
				this.workerTasks.notify();
			}
		}
	}

	public void clearTasks()
	{
		synchronized(this.workerTasks)
		{
			if(fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.println(fLogger.sSuccess, "[Tx]Clearing " + getName());
			}
			while(this.workerTasks.size() > 0)
			{
				long id = this.workerTasks.pop().getId();
				if(fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.println(fLogger.sSuccess, "[Tx]Clearing Republish task " + id);
				}
			}
			this.workerTasks.notifyAll();
		}
	}

	public boolean isReady()
	{
		return (this.canRun) && (
				(!this.isClustered) || (
				(nClusterManager.isStarted()) && 
				(nClusterManager.getInstance().isMaster())));
	}

	/**
	 * Polls readiness every 100 ms, ignoring interrupts; returns false only after canRun is
	 * cleared, and true as soon as isReady holds.
	 */
	private boolean waitForReady()
	{
		while(!isReady())
		{
			try
			{
				Thread.sleep(STATE_WAIT_TIME);
			}
			catch(InterruptedException localInterruptedException)
			{
			}
			if(!this.canRun)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A second call returns at once. If interrupted while waiting for run to finish, it returns
	 * without logging completion.
	 */
	public void close()
	{
		if(!this.canRun)
		{
			return;
		}
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.println(fLogger.sSuccess, "[Tx] Shutting Down " + getName());
		}
		this.canRun = false;
		synchronized(this.workerTasks)
		{
			this.workerTasks.notifyAll();
		}
		while(this.isRunning)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch(InterruptedException e)
			{
				// Returning here means the caller cannot assume the worker thread has exited.
				return;
			}
		}
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.println(fLogger.sSuccess, "[Tx] Finished shutdown of " + getName());
		}
	}

	public String getName()
	{
		return this.name;
	}
}
