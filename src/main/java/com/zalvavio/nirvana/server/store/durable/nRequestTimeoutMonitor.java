/*
 * Periodically removes expired request contexts from an indexed durable's pending list and works
 * out when it must next run. start queues the task, execute closes each context whose timeout has
 * passed and records the earliest remaining timeout, and reSchedule turns that into a delay or -1
 * to stop. Locks are taken on the durable's channel before the pending list, and isQueued keeps
 * more than one copy of the task from being queued.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * Tracks individual requests to ensure that they time out.
 */
public class nRequestTimeoutMonitor extends fScheduledTask
{

	private final nIndexedDurableImpl myIndexedDurable;
	private final List<nBaseContext> myPendingRequests;
	private long scheduledTime;
	/**
	 * True from when the task is handed to the scheduler until execute begins.
	 */
	protected boolean isQueued=false;

	/**
	 * 
	 * @param durable - indexed durable owning the requests
	 * @param pendingRequests - pending request list
	 * @param workQueue - queue to execute on
	 */
	public nRequestTimeoutMonitor(nIndexedDurableImpl durable, List<nBaseContext> pendingRequests, fThreadPool workQueue)
	{
		super(workQueue);
		this.myIndexedDurable = durable;
		this.myPendingRequests = pendingRequests;
	}
	
	/**
	 * 
	 * Start the monitor process.
	 */
	public void start(long scheduledTime){
		synchronized(myIndexedDurable.getChannel()){
			// Requeues even when already queued if the new time is more than 10 earlier than the
			// task's current time, so a sooner deadline is not missed.
			if(!isQueued || (scheduledTime+10) < getTime()){
				this.scheduledTime = scheduledTime;
				isQueued = true;
				fThreadScheduler.getInstance().addTask(this, this.scheduledTime - fTimer.getTicks());
			}
		}
		
	}
	/**
	 * 
	 * Remove any expired requests.
	 */
	@Override
	public void execute(){
		synchronized(myIndexedDurable.getChannel()){
			synchronized(myPendingRequests){
				isQueued=false;
				
				//default to never:
				long nextAllocateTimeout = Long.MAX_VALUE;

				//remove any expired timeout records
				Iterator<nBaseContext> it = myPendingRequests.iterator();
				long time = fTimer.getTicks();
				while (it.hasNext()){
					nBaseContext x = it.next();
					if (x.getTimeout() <=  time){
						it.remove();
						// Each context is removed from the list before it is closed.
						x.close();
					}
					else{
						nextAllocateTimeout = Math.min(x.getTimeout(), nextAllocateTimeout);
					}
				}	
				scheduledTime = nextAllocateTimeout;
			}
		}	
	}
	@Override
	public long reSchedule(){
		synchronized(myIndexedDurable.getChannel()){
			// Returns -1, meaning no rerun, when nothing is pending or start has already queued
			// the task again.
			if(myPendingRequests.isEmpty() || isQueued){
				return -1;
			}
			isQueued=true;
			return scheduledTime - fTimer.getTicks();
		}
	}
}
