package com.zalvavio.foundation.gui.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The updater moves every registered chart on with one shared time stamp, on the event thread,
 * and leaves a removed chart alone.
 */
public class fChartUpdaterTest
{
	private static class Recorder implements fChartUpdate
	{
		final List<Long> myStamps = new ArrayList<Long>();
		final CountDownLatch myTwo = new CountDownLatch(2);
		volatile boolean onEventThread = true;

		public synchronized void updateGraphPoints(long aTimeStamp)
		{
			onEventThread &= EventQueue.isDispatchThread();
			myStamps.add(aTimeStamp);
			myTwo.countDown();
		}
	}

	@Test
	public void chartsShareEachTickUntilRemoved() throws Exception
	{
		fChartUpdater updater = new fChartUpdater(20L);
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		updater.addChart(first);
		updater.addChart(second);
		updater.addChart(second);
		assertTrue(first.myTwo.await(5, TimeUnit.SECONDS));
		assertTrue(second.myTwo.await(5, TimeUnit.SECONDS));

		updater.delChart(first);
		EventQueue.invokeAndWait(() -> { });
		int seen;
		synchronized (first)
		{
			seen = first.myStamps.size();
		}
		Thread.sleep(100);
		EventQueue.invokeAndWait(() -> { });
		synchronized (first)
		{
			assertEquals(seen, first.myStamps.size());
			assertTrue(first.onEventThread);
			synchronized (second)
			{
				// Added twice, still updated once per tick, with the same stamps as the first.
				assertEquals(first.myStamps, second.myStamps.subList(0, seen));
			}
		}
	}

	@Test
	public void boundChartWithAutoMaxWaitsForTheUpdater() throws Exception
	{
		// autoMax set, fixedGrid not: a value is held until the updater's tick adds it.
		final fBoundChart chart = new fBoundChart("Heap Memory Usage History", "MB", false, true, true);
		EventQueue.invokeAndWait(() ->
		{
			chart.setSize(130, 100);
			chart.addData(5);
			assertEquals(0, chart.ptNum);
			chart.updateGraphPoints(1L);
			assertEquals(5, chart.data[0], 0f);
		});
	}

	@Test
	public void narrowedChartsKeepTheNewestSamples() throws Exception
	{
		final fDualChart dual = new fDualChart("Event History", "Published", "Consumed");
		final fChart single = new fChart("Storage", "", false, true);
		EventQueue.invokeAndWait(() ->
		{
			// 95 samples wide, then 45: the 60 samples held are more than the new width.
			dual.setSize(105, 100);
			single.setSize(130, 100);
			for (int i = 1; i <= 60; i++)
			{
				dual.addData(i, i);
				single.addData(i);
			}
			dual.setSize(55, 100);
			single.setSize(80, 100);
			dual.addData(61, 61);
			single.addData(61);
			for (int k = 1; k <= 3; k++)
			{
				assertEquals(62 - k, dual.data1[dual.ptNum - k], 0f);
				assertEquals(62 - k, single.data[single.ptNum - k], 0f);
			}
			assertEquals(62 - dual.ptNum, dual.data1[0], 0f);
			assertEquals(62 - single.ptNum, single.data[0], 0f);
		});
	}
}
