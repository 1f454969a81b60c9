/*
 * Process-wide singleton around one FanOutExecutor of nGenericFanoutTask slots. Its task count
 * comes from the ExecutorTaskSize property and its worker count from nParallelChannelFanout.
 * Callers claim a position with next(), fill the task that getTask returns for that position, then
 * submit that position. Exceptions thrown by tasks are only printed through handle.
 */
package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.concurrent.fanout.ExceptionHandler;
import com.zalvavio.foundation.concurrent.fanout.FanOutExecutor;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;

/** nGenericFanoutExecutor
 * Shared executor that runs generic fanout tasks
 */
public final class nGenericFanoutExecutor implements ExceptionHandler
{
	private static final int sTaskSize;

	private final FanOutExecutor<nGenericFanoutTask> myExecutor = new FanOutExecutor<nGenericFanoutTask>(sTaskSize, nParallelChannelFanout.sMyWorkerThreadSize, new nGenericTaskFactory(), this);

	/**
	 * If the property does not parse as an int, for example "abc", size keeps its default of 1024.
	 */
	static
	{
		int size = 1024;
		String p = fEnvironment.getProperty("ExecutorTaskSize", "1024");
		try
		{
			size = Integer.parseInt(p);
		}
		catch (Throwable e)
		{
		}
		sTaskSize = size;
	}

	public static nGenericFanoutExecutor getInstance()
	{
		return myInstance;
	}
	/**
	 * This is declared after the static block, so sTaskSize is already set when the instance's
	 * field initializer builds the executor; declared above it, the executor would see sTaskSize
	 * as 0.
	 */
	private static final nGenericFanoutExecutor myInstance = new nGenericFanoutExecutor();

	private nGenericFanoutExecutor()
	{
	}
	
	/**
	 * returns the next position we can queue a task at
	 */
	public long next()
	{
		return myExecutor.next();
	}
	
	/**
	 * Returns the task at the specified position
	 */
	public nGenericFanoutTask getTask(long pos)
	{
		return myExecutor.getTask(pos);
	}
	
	public void submit(long pos)
	{
		myExecutor.submit(pos);
	}
	@Override
	public void handle(Throwable exception, FanOutTask currentTask)
	{
		fLogger.println(exception);
	}
	
	public long queueSize()
	{
		return myExecutor.getBacklog();
	}

	public long getCurrentPosition()
	{
		return myExecutor.getCurrentPosition();
	}
	
	public long getUnprocessedPosition()
	{
		return myExecutor.getUnprocessedPosition();
	}
	
	public void shutdown()
	{
		myExecutor.shutdown();
	}
}
