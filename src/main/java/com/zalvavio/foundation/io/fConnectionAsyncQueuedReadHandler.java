/*
 * Adds events injected through pushEventForRead to the normal stream reads; injecting one queues
 * it and schedules the handler through dataReady. Each execute hands queued events and stream
 * events to the connection's handler.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class fConnectionAsyncQueuedReadHandler extends fConnectionAsyncReadHandler
{
	private final ConcurrentLinkedQueue<fBaseEvent> myAsyncQueue = new ConcurrentLinkedQueue<fBaseEvent>();
		
	public fConnectionAsyncQueuedReadHandler(fConnection conn)
	{
		super(conn, false);
		try
		{
			myConnection.getDriver().registerListener(this);
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sSuccess, "IO Exception "+e.getMessage());
			fLogger.println(fLogger.sSuccess, e);
		}
		try
		{
			// Schedules a run right away if input is already buffered, instead of waiting for a
			// later notification.
			if (conn.getInputStream().available() != 0)
			{
				this.dataReady();
			}
		} catch (IOException e)
		{
		}
	}

	public void close()
	{
		super.close();
	}

	public void pushEventForRead(fBaseEvent event)
	{
		myAsyncQueue.add(event);
		dataReady();
	}
	
	public synchronized boolean reQueue()
	{
		// With nothing queued locally, this falls back to the base check of buffered input.
		if (myAsyncQueue.size() == 0)
		{
			isQueued = super.reQueue();
		}
		else
		{
			isQueued = true;
		}
		return isQueued;
	}	
	
	public void execute()
	{
		if (isClosed)
		{
			myConnection.close(false);
			return;
		}
		try
		{
			int i=0;
			// && binds tighter than ||, so queued events override the sMyReadCount cap: with 25
			// queued and a cap of 10, all 25 are handled, at most one stream event follows, and
			// the loop stops.
			while (myConnection.eventIn.available() != 0 && i < sMyReadCount || !myAsyncQueue.isEmpty())
			{
				while(!myAsyncQueue.isEmpty())
				{
					
					fBaseEvent e = myAsyncQueue.poll();
					if (e != null)
					{
						myConnection.myHandler.readEventHandler(e);
						i++;
					}
				}
				
				if (myConnection.eventIn.available() != 0)
				{
					fBaseEvent e = myConnection.read();
					if (e != null)
					{
						myConnection.myHandler.readEventHandler(e);
					}						
	
					if (isClosed)
					{
						return;
					}
				}
				i++;
			} 
		}
        catch (Throwable e1)
        {
        	myConnection.setException(e1);
        	myConnection.myHandler.closeHandler();
        	myConnection.close(false);
           	isClosed=true;
        	return;
        }
	}
}
