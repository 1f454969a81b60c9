package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;

/**
 * Answers one pending long poll request: when it runs, the long poll driver sends what it has
 * buffered (or an empty response) on the request's HTTP connection. A task runs at most once.
 */
public class fLongPollTask implements Runnable, fTask
{
	private final fLongPollDriver myDriver;
	private final fHTTPDriver myHTTPDriver;
	private final fHTTPHeader myHeader;
	private volatile long myTimeout;
	private boolean hasRun = false;

	public fLongPollTask(fLongPollDriver aDriver, fHTTPDriver anHTTPDriver, fHTTPHeader aHeader)
	{
		myDriver = aDriver;
		myHTTPDriver = anHTTPDriver;
		myHeader = aHeader;
		myTimeout = Long.MAX_VALUE;
	}

	/**
	 * @param aTime the time (System.currentTimeMillis) at which the response is due
	 */
	public void setTimeout(long aTime)
	{
		myTimeout = aTime;
	}

	public long getTimeout()
	{
		return myTimeout;
	}

	public synchronized boolean hasRun()
	{
		return hasRun;
	}

	public void run()
	{
		synchronized (this)
		{
			if (hasRun)
			{
				return;
			}
			hasRun = true;
		}
		try
		{
			myDriver.flushIO(myHTTPDriver, myHeader);
		}
		catch (Throwable t)
		{
			fLogger.println(fLogger.sSuccess, t);
		}
	}

	public void execute()
	{
		run();
	}

	public boolean reQueue()
	{
		return false;
	}
}
