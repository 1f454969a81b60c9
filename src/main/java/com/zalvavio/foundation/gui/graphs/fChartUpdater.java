package com.zalvavio.foundation.gui.graphs;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves the registered charts on once per interval: each gets updateGraphPoints with the same time
 * stamp, on the event dispatch thread. The timer thread is a daemon and starts with the first chart.
 */
public class fChartUpdater
{
	private final long myInterval;
	private final ArrayList<fChartUpdate> myCharts = new ArrayList<fChartUpdate>();
	private Timer myTimer = null;

	/**
	 * @param aInterval milliseconds between two updates
	 */
	public fChartUpdater(long aInterval)
	{
		myInterval = aInterval;
	}

	public synchronized void addChart(fChartUpdate aChart)
	{
		if (aChart == null || myCharts.contains(aChart)) return;
		myCharts.add(aChart);
		if (myTimer == null)
		{
			myTimer = new Timer("Chart Updater", true);
			myTimer.schedule(new TimerTask()
			{
				public void run()
				{
					update(System.currentTimeMillis());
				}
			}, myInterval, myInterval);
		}
	}

	public synchronized void delChart(fChartUpdate aChart)
	{
		myCharts.remove(aChart);
	}

	/**
	 * Hands the time stamp to every chart registered now.
	 */
	void update(final long aTimeStamp)
	{
		final fChartUpdate[] charts;
		synchronized (this)
		{
			charts = myCharts.toArray(new fChartUpdate[myCharts.size()]);
		}
		if (charts.length == 0) return;
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				for (fChartUpdate chart : charts)
				{
					try
					{
						chart.updateGraphPoints(aTimeStamp);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
}
