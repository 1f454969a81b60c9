package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Holds pending long poll responses and runs each once its time out has come. A task's time out
 * may change while it waits (flushing brings it forward), so the set is scanned on every pass;
 * passes happen at least every 10 ms. Due tasks are handed to the common thread pool, outside the
 * set's lock.
 */
public class fLongPollDriverFlusher implements Runnable
{
	private static final long sMaxWait = 10;

	private final LinkedHashSet<fLongPollTask> myTasks = new LinkedHashSet<fLongPollTask>();
	private Thread myThread = null;

	public fLongPollDriverFlusher()
	{
	}

	public void add(fLongPollTask aTask)
	{
		synchronized (myTasks)
		{
			myTasks.add(aTask);
			if (myThread == null)
			{
				myThread = new Thread(this, "Long Poll Flusher");
				myThread.setDaemon(true);
				myThread.start();
			}
			myTasks.notify();
		}
	}

	public void del(fLongPollTask aTask)
	{
		synchronized (myTasks)
		{
			myTasks.remove(aTask);
		}
	}

	public boolean contains(fLongPollTask aTask)
	{
		synchronized (myTasks)
		{
			return myTasks.contains(aTask);
		}
	}

	public int size()
	{
		synchronized (myTasks)
		{
			return myTasks.size();
		}
	}

	public void run()
	{
		ArrayList<fLongPollTask> due = new ArrayList<fLongPollTask>();
		while (true)
		{
			try
			{
				synchronized (myTasks)
				{
					long now = System.currentTimeMillis();
					long next = now + sMaxWait;
					Iterator<fLongPollTask> it = myTasks.iterator();
					while (it.hasNext())
					{
						fLongPollTask task = it.next();
						long t = task.getTimeout();
						if (t <= now)
						{
							it.remove();
							due.add(task);
						}
						else if (t < next)
						{
							next = t;
						}
					}
					if (due.isEmpty())
					{
						myTasks.wait(Math.max(1, next - now));
					}
				}
				for (fLongPollTask task : due)
				{
					fThreadPool.getCommonThreadPool().addTask(task);
				}
				due.clear();
			}
			catch (Throwable t)
			{
				due.clear();
				fLogger.println(fLogger.sSuccess, t);
			}
		}
	}
}
