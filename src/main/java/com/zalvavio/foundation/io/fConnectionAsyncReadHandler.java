/*
 * Schedules reading for one connection on a shared static read pool. The dataReady callback adds
 * this task to the pool only while isQueued is clear. execute then hands up to sMyReadCount events
 * to the connection's handler through readStream. reQueue keeps isQueued set while input stays
 * buffered; otherwise it tells the driver to resume reading. Closing runs on a separate close pool
 * through the inner Closer. Closer records any stored exception on the connection, closes the
 * connection and calls closeHandler.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;

public class fConnectionAsyncReadHandler implements fConnectionReadHandler, fAsyncReadListener, fTask, fExceptionHandler
{
	/**
	 * Cap on events per readStream call, shared with the subclasses.
	 */
	public static int sMyReadCount=10;
	private static int sMyMinThreadCount=4;
	private static int sMyMaxThreadCount=100;
	private static final Object lock = new Object();
	private static volatile fThreadPool myReadPool = null;
	private static volatile fThreadPool myClosePool = null;
	private Closer closer;
	
	protected final fConnection myConnection;
	protected boolean isQueued = false;
	protected boolean isClosed = false;
	protected Throwable myException=null;
	
	public void setException(Throwable e)
	{
		myException=e;
	}
	
	public Throwable getException()
	{
		return myException;
	}	
	
	public static int getMinThreadCount()
	{
		return sMyMinThreadCount;
	}

	/**
	 * Read only when the pools are created, so a later change does not affect an existing read
	 * pool.
	 */
	public static void setMinThreadCount(int aMyMinThreadCount)
	{
		sMyMinThreadCount = aMyMinThreadCount;
	}

	public static int getMaxThreadCount()
	{
		return sMyMaxThreadCount;
	}

	public static void setMaxThreadCount(int aMyMaxThreadCount)
	{
		sMyMaxThreadCount = aMyMaxThreadCount;
		if (myReadPool != null)
		{
			myReadPool.setMaxSize(aMyMaxThreadCount);
		}
	}

	public static fThreadPool getReadPool()
	{
		if (myReadPool == null)
		{
		    synchronized (lock) 
		    {
		        if (myReadPool == null) 
		        {
		    	    // The close pool is assigned before the volatile read pool, so any thread that
		    	    // sees myReadPool as non-null also sees myClosePool; getClosePool relies on
		    	    // this.
		    	    myClosePool = new fThreadPool("ClosePool", 1, 0, 100, 0, 4);
		    	    myReadPool = new fThreadPool("ReadPool",sMyMinThreadCount,0,0,Thread.MAX_PRIORITY-1,sMyMaxThreadCount);
		        }
		    }
		}
		return myReadPool;
	}

	public static fThreadPool getClosePool()
	{
		if (myClosePool == null)
		{
			getReadPool();
		}
		return myClosePool;
	}

	public fConnectionAsyncReadHandler(fConnection conn)
	{
		this(conn, true);
	}

	public fConnectionAsyncReadHandler(fConnection conn, boolean checkForDataReceived)
	{
		closer = new Closer();
		if (myReadPool == null)
		{
			getReadPool();
		}
		myConnection = conn;
		if (checkForDataReceived)
		{
			try
			{
				myConnection.getDriver().registerListener(this);
			}
			catch (Exception e)
			{
				fLogger.println(fLogger.sSuccess, "IO Exception "+e.getMessage());
				fLogger.println(fLogger.sSuccess, e);
			}
		}
	}

	public void close()
	{
		// closer.isQueued makes close run once: the Closer is submitted a single time, and every
		// later call returns here.
		if (closer.isQueued)
		{
			return;
		}
		isClosed = true;
		closer.isQueued=true;
		myClosePool.addTask(closer);
	}

	public synchronized void dataReady()
	{
		// Repeated notifications while a run is pending are merged into one. A dead connection is
		// closed but still queued, so execute then sees isClosed.
		if (!isQueued)
		{
			if (myConnection.isAlive() == false && !isClosed)
			{
				close();
			}
			isQueued = true;
			myReadPool.addTask(this);
		}
	}

	public synchronized boolean reQueue()
	{
		if (isClosed)
		{
			return false;
		}
		try
		{
			// Keep running while input remains buffered. A paused stream stops here and is woken
			// by unPauseStream, so the driver is not asked for more meanwhile.
			if (myConnection.isStreamPaused())
			{
				isQueued = false;
				return false;
			}
			isQueued = myConnection.eventIn.available() == 0 ? false : true;
		} catch (IOException e)
		{
			fLogger.println(fLogger.sSuccess, "IO Exception "+e.getMessage());
			fLogger.println(fLogger.sSuccess, e);
			if (!isClosed)
			{
				close();
			}
			isQueued=false;
		}
		if (!isQueued)
		{
			myConnection.getDriver().resumeReading();
		}
		return isQueued;
	}

	protected boolean readStream() throws Exception
	{
		// Read until we've done sMyReadCount or until we've read everything
		int i;
		for (i=0; myConnection.eventIn.available() != 0 && i < sMyReadCount && !myConnection.isStreamPaused(); i++)
		{
			fBaseEvent e = myConnection.read();
			if (e != null)
			{
				myConnection.myHandler.readEventHandler(e);
			}
			if (isClosed)
			{
				return false;
			}
		}
		// True when at least one event was read; the spin-lock subclass extends its spin deadline
		// on this.
		return i == 0 ? false : true;
	}

	public void execute()
	{
		if (isClosed)
		{
			close();
		}
		else
		{
			try
			{
				readStream();
			}
			catch (Throwable e)
			{
				myConnection.setException(e);
				isClosed=true;
				close();
			}
		}
	}
	
	private class Closer implements fTask
	{
		boolean isQueued=false;
		
		public void execute()
		{
			if (isClosed)
			{
				if (getException() != null)
				{
					myConnection.setException(getException());
				}
				myConnection.close(false);
				myConnection.myHandler.closeHandler();				
				return;
			}
		}

		public boolean reQueue()
		{
			return false;
		}
	}
}
