package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.server.cluster.nClusterManager;

import java.util.LinkedList;

/**
 * Manages cluster transactional requests across the cluster.
 * 
 */
public class cTXClusterRequestQueue implements fTask
{

	private LinkedList myRequestQueue;
	private boolean isQueued;
	private boolean isClosed = false;

	/**
	 * Constructor
	 */
	public cTXClusterRequestQueue()
	{
		myRequestQueue = new LinkedList();
	}
	
	/**
	 * Closes the Queue
	 */
	public void close()
	{
		isClosed = true;
	}
	
	/**
	 * Clears the queue of all requests
	 */
	public void reset()
	{
		synchronized (myRequestQueue)
		{
			myRequestQueue.clear();
		}
	}

	/**
	 * Adds a request to the queue
	 * 
	 * @param aCTXClusterRequest
	 *            The request to add
	 */
	public void addRequest(cTXClusterRequest aCTXClusterRequest)
	{
	    	
		// Past 100 queued requests, the caller sleeps 10 ms once before adding. The queue itself
		// has no bound, and the size is read without the lock.
		if ( myRequestQueue.size() > 100 )
		{
		    try
		    {
		        Thread.sleep(10);
		    }
		    catch(InterruptedException ie)
		    {		        
		    }
		}

	    
		synchronized (myRequestQueue)
		{
			myRequestQueue.addLast( aCTXClusterRequest);
		}
		synchronized (this)
		{
			// isQueued stops the task being added to the write pool twice. reQueue sets it from
			// the queue size.
			if (!isQueued && reQueue())
				fThreadPool.getWritePool().addTask(this);
		}

        
	}

    /**
	 * Method called by the fThreadPool to execute Tasks throughout the broker
	 */

	public void execute()
	{
		if (isClosed)
			return;
		try
		{

			boolean bKeepRunning = true;
			Object msg = null;
			while (bKeepRunning == true)
			{
				synchronized (myRequestQueue)
				{
					// An empty queue ends the run, and the pool decides via reQueue whether to run
					// it again.
					if (myRequestQueue.size() == 0)
						return;
					else
						msg = myRequestQueue.removeFirst();
				}				
				// When the cluster is not started, or this node is neither master nor slave, the
				// dequeued request is dropped, the loop stops, and later requests stay queued.
				if( msg != null && nClusterManager.isStarted() && (nClusterManager.getInstance().isMaster() || nClusterManager.getInstance().isSlave()) )
				{
					((cTXClusterRequest)msg).execute();										
				}
				else
				{
					bKeepRunning = false;
				}
			}			
		}
		catch(Exception e)
		{		    
			fLogger.println(fLogger.sFailure, e);
		}		
	}

	/**
	 * Once a request has been executed control will be passed back to the
	 * fThreadPool which will then add the task back to the Queue if and only if
	 * it has tasks that need processing. The fThreadPool uses this method to
	 * determine if it has to requeue this Task
	 */
	public synchronized boolean reQueue()
	{
		// A closed queue is never requeued, even with requests left.
		if (isClosed)
			return false;

		isQueued = (myRequestQueue.size() != 0);
		return isQueued;
	}
}
