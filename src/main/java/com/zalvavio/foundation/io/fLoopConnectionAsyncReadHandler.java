/*
 * Runs the reads for one side of a loop connection on the shared read thread pool. dataReady adds
 * this task to the pool, execute pops one event and hands it to the connection's handler, and
 * reQueue reports whether events remain.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

public class fLoopConnectionAsyncReadHandler implements fConnectionReadHandler,fAsyncReadListener,fTask
{
	private fLoopConnection myConnection;
	private boolean isQueued = false;
	
	public fLoopConnectionAsyncReadHandler(fLoopConnection con)
	{
		this.myConnection = con;
	}

	public void close()
	{
	}

	public synchronized void dataReady()
	{
	    synchronized(myConnection.rxQueue)
	    {
	        // isQueued stops the task from being added twice; reQueue clears it once the queue is
	        // empty, so a later dataReady adds it again.
	        if ( isQueued == false )
	            fThreadPool.getReadPool().addTask(this);
	        isQueued = true;
	    }
	}

	public void process(fBaseEvent ev)
	{
		myConnection.myHandler.readEventHandler(ev);
	}

	public boolean reQueue()
	{
        synchronized(myConnection.rxQueue)
        {
            isQueued = myConnection.rxQueue.size()!=0;
            return isQueued;
        }
	}

	public void execute()
	{
		try
		{
		    fBaseEvent ev = myConnection.popFromQueue();
		    if ( ev!= null)
		        myConnection.myHandler.readEventHandler(ev);
		}
		catch(Throwable x)
		{
			// Any failure while popping or handling an event closes the connection's handler.
			myConnection.myHandler.closeHandler();
		}
	}
}
