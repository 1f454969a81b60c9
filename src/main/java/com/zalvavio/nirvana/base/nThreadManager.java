package com.zalvavio.nirvana.base;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool of daemon threads a session uses for work that must not run on a connection's read
 * thread, such as delivering exceptions to listeners. The minimum pool size only grows: a session
 * with several connections asks for two threads per connection.
 */
public class nThreadManager
{
	private final ThreadPoolExecutor myPool;
	private final String myName;
	private final AtomicInteger myThreadCount = new AtomicInteger();

	public nThreadManager()
	{
		this("nThreadManager");
	}

	public nThreadManager(String aName)
	{
		myName = aName;
		myPool = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, myName + "-" + myThreadCount.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		myPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Raises the number of threads kept; a smaller value than the current one is ignored.
	 */
	public synchronized void setMinimumPoolSize(int aSize)
	{
		if (aSize > myPool.getMaximumPoolSize())
		{
			myPool.setMaximumPoolSize(aSize);
			myPool.setCorePoolSize(aSize);
		}
	}

	public int getMinimumPoolSize()
	{
		return myPool.getCorePoolSize();
	}

	/**
	 * Runs the task on one of the pool's threads; after close the task is dropped.
	 */
	public void execute(Runnable aTask)
	{
		if (!myPool.isShutdown())
		{
			try
			{
				myPool.execute(aTask);
			}
			catch (RejectedExecutionException e)
			{
				// closed meanwhile; the task is dropped
			}
		}
	}

	public void close()
	{
		myPool.shutdown();
	}
}
