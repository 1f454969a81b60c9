package com.zalvavio.foundation.metric;

import com.zalvavio.foundation.logger.fLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Polls the registered metrics on one daemon thread and passes each reading to the listeners of
 * its type. A metric is polled again after the delay its reSchedule() returns, and no more once
 * that is -1 or it is deregistered. While the manager is disabled, readings are not taken.
 */
public class fMetricManager
{
	private static final fMetricManager ourInstance = new fMetricManager();

	private final Map<fMetric, ScheduledFuture<?>> myMetrics = new ConcurrentHashMap<fMetric, ScheduledFuture<?>>();
	private final Map<fMetricType, CopyOnWriteArrayList<fMetricListener>> myListeners = new ConcurrentHashMap<fMetricType, CopyOnWriteArrayList<fMetricListener>>();
	private final ScheduledExecutorService myScheduler;
	private volatile boolean isEnabled = true;

	public static fMetricManager getInstance()
	{
		return ourInstance;
	}

	private fMetricManager()
	{
		ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
		{
			public Thread newThread(Runnable aRunnable)
			{
				Thread thread = new Thread(aRunnable, "MetricManager");
				thread.setDaemon(true);
				return thread;
			}
		});
		scheduler.setRemoveOnCancelPolicy(true);
		myScheduler = scheduler;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public void setEnabled(boolean anEnabled)
	{
		isEnabled = anEnabled;
	}

	/**
	 * Starts polling a metric, after the delay its reSchedule() gives; a metric already registered
	 * is left as it is
	 * @param aMetric the metric
	 */
	public synchronized void register(fMetric aMetric)
	{
		if (!myMetrics.containsKey(aMetric))
		{
			schedule(aMetric);
		}
	}

	/**
	 * Stops polling a metric
	 * @param aMetric the metric
	 */
	public synchronized void deregister(fMetric aMetric)
	{
		ScheduledFuture<?> future = myMetrics.remove(aMetric);
		if (future != null)
		{
			future.cancel(false);
		}
	}

	/**
	 * @param aListener receives every reading of the type
	 * @param aType the metric type
	 */
	public void addMetricListener(fMetricListener aListener, fMetricType aType)
	{
		CopyOnWriteArrayList<fMetricListener> list = myListeners.get(aType);
		if (list == null)
		{
			myListeners.putIfAbsent(aType, new CopyOnWriteArrayList<fMetricListener>());
			list = myListeners.get(aType);
		}
		list.addIfAbsent(aListener);
	}

	private void schedule(final fMetric aMetric)
	{
		long delay = aMetric.reSchedule();
		if (delay < 0)
		{
			myMetrics.remove(aMetric);
			return;
		}
		myMetrics.put(aMetric, myScheduler.schedule(new Runnable()
		{
			public void run()
			{
				poll(aMetric);
			}
		}, delay, TimeUnit.MILLISECONDS));
	}

	private void poll(fMetric aMetric)
	{
		if (isEnabled)
		{
			try
			{
				fMetricData data = aMetric.call();
				CopyOnWriteArrayList<fMetricListener> list = myListeners.get(aMetric.getType());
				if (data != null && list != null)
				{
					for (fMetricListener listener : list)
					{
						listener.update(data);
					}
				}
			}
			catch (Throwable t)
			{
				fLogger.println(fLogger.sWarning, t);
			}
		}
		synchronized (this)
		{
			// Deregistered while being polled: not scheduled again
			if (myMetrics.containsKey(aMetric))
			{
				schedule(aMetric);
			}
		}
	}
}
