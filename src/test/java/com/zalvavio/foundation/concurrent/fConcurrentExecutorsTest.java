/*
 * Runs the fan-out executor and the batch-aware single-threaded executor with real threads. For
 * the fan-out executor it checks per-element runs, failure handling and slot reset. For the
 * batch-aware executor it checks batch ordering and end marks, failure reporting, and that a
 * producer blocked on a full queue is released by shutdown. Latches and deadlines bound every wait
 * to a few seconds.
 */
package com.zalvavio.foundation.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

import com.zalvavio.foundation.concurrent.fanout.ExceptionHandler;
import com.zalvavio.foundation.concurrent.fanout.FanOutExecutor;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.concurrent.fanout.FanOutTaskFactory;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareCallbackTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareSingleThreadedExecutor;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareTaskExceptionHandler;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.ThreadStrategy;

public class fConcurrentExecutorsTest
{
	/** Element i of the task with id n counts into cell n*10+i; element 3 throws */
	static final AtomicIntegerArray sRuns = new AtomicIntegerArray(1000);
	/**
	 * Counts every reset call across all CountingTask instances. It is static, so it keeps
	 * counting across tests in this class.
	 */
	static final AtomicInteger sResets = new AtomicInteger();

	/**
	 * A task with no id (-1) has no elements; once given an id it has five. age reports the id.
	 */
	static final class CountingTask implements FanOutTask
	{
		int myId = -1;

		public int getTargetListSize() { return myId < 0 ? 0 : 5; }

		public void run(int anIndex)
		{
			if (anIndex == 3) throw new IllegalStateException("element 3");
			sRuns.incrementAndGet(myId * 10 + anIndex);
		}

		public long age() { return myId; }

		/**
		 * Returns the task to having no id, so a reused ring slot carries nothing from its last
		 * use.
		 */
		public void reset()
		{
			myId = -1;
			sResets.incrementAndGet();
		}
	}

	@Test
	public void everyElementRunsOnceAndTasksAreResetForReuse() throws Exception
	{
		final AtomicInteger failures = new AtomicInteger();
		// A ring of 4 task slots is used. The handler counts each failure reported to it.
		FanOutExecutor<CountingTask> executor = new FanOutExecutor<CountingTask>(4, 3, new FanOutTaskFactory<CountingTask>()
		{
			public CountingTask newInstance() { return new CountingTask(); }
		}, new ExceptionHandler()
		{
			public void handle(Throwable anException, FanOutTask aTask) { failures.incrementAndGet(); }
		});
		try
		{
			// 20 tasks through a ring of 4, so slots are reused
			for (int id = 0; id < 20; id++)
			{
				// next claims a slot, the task in that slot is filled, then submit publishes it.
				// The id must be set before submit.
				long pos = executor.next();
				executor.getTask(pos).myId = id;
				executor.submit(pos);
			}
			// Polls the backlog until it drains or five seconds pass.
			long deadline = System.currentTimeMillis() + 5000;
			while (executor.getBacklog() > 0 && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(5);
			}
			assertEquals(0, executor.getBacklog());
			for (int id = 0; id < 20; id++)
			{
				for (int idx = 0; idx < 5; idx++)
				{
					// Element 3 always throws, so its cell stays 0. Every other element must run
					// exactly once.
					assertEquals("task " + id + " element " + idx, idx == 3 ? 0 : 1, sRuns.get(id * 10 + idx));
				}
			}
			// One failure per task: element 3 of each of the 20 tasks.
			assertEquals(20, failures.get());
			// Each of the 20 tasks is reset once after it finishes, including the failing
			// elements' tasks.
			assertEquals(20, sResets.get());
		}
		finally
		{
			executor.shutdown();
		}
	}

	@Test
	public void batchesKeepOrderMarkTheirEndAndReportFailures() throws Exception
	{
		// Synchronized because the worker thread adds entries while the test thread reads them.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		final List<Object> failed = Collections.synchronizedList(new ArrayList<Object>());
		final CountDownLatch gate = new CountDownLatch(1);
		// Four run calls are expected, "bad" included, since countDown sits in a finally block.
		final CountDownLatch done = new CountDownLatch(4);
		// Queue capacity 16 with the blocking strategy. The callback records each object, marking
		// the last of a batch with "|end".
		BatchAwareSingleThreadedExecutor executor = new BatchAwareSingleThreadedExecutor(16, ThreadStrategy.BLOCK, new BatchAwareCallbackTask()
		{
			public void run(Object anObject, boolean endOfBatch)
			{
				try
				{
					// Holds the worker on "first" until the gate opens, so the next three items
					// pile up in the queue.
					if ("first".equals(anObject)) gate.await(5, TimeUnit.SECONDS);
					// The throw comes before seen.add, so "bad" never appears in seen and goes to
					// the exception handler instead.
					if ("bad".equals(anObject)) throw new IllegalArgumentException("bad");
					seen.add(anObject + (endOfBatch ? "|end" : ""));
				}
				catch (InterruptedException e)
				{
				}
				finally
				{
					done.countDown();
				}
			}
		}, new BatchAwareTaskExceptionHandler()
		{
			public void handle(Throwable aThrowable, BatchAwareTask aTask) { failed.add(aTask.getObject()); }
		}, "test-executor", 1000);
		try
		{
			executor.execute("first");
			// While "first" is held, the next three queue up and are taken as one batch
			Thread.sleep(50);
			executor.execute("a");
			executor.execute("bad");
			executor.execute("b");
			assertEquals(3, executor.getPendingQueueSize());
			gate.countDown();
			assertTrue(done.await(5, TimeUnit.SECONDS));
			// "first" is a batch of one. "a", "bad" and "b" form one batch whose end falls on "b",
			// even though "bad" failed in between.
			assertEquals("[first|end, a, b|end]", seen.toString());
			// The handler receives the failed task, whose object is "bad".
			assertEquals("[bad]", failed.toString());
		}
		finally
		{
			executor.shutdown();
		}
	}

	@Test
	public void executeOnAFullQueueReturnsAfterShutdown() throws Exception
	{
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// Capacity 1 and a callback that blocks until released, so the queue can be filled on
		// purpose.
		final BatchAwareSingleThreadedExecutor executor = new BatchAwareSingleThreadedExecutor(1, ThreadStrategy.BLOCK, new BatchAwareCallbackTask()
		{
			public void run(Object anObject, boolean endOfBatch)
			{
				running.countDown();
				try
				{
					release.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		}, new BatchAwareTaskExceptionHandler()
		{
			public void handle(Throwable aThrowable, BatchAwareTask aTask) { }
		}, "full-executor", 1000);
		executor.execute("held");
		// Waiting here ensures "held" has left the queue and is running, so the queue is empty
		// again.
		assertTrue(running.await(5, TimeUnit.SECONDS));
		// The queue holds one: this fills it, and the producer below waits for room
		executor.execute("queued");
		Thread producer = new Thread(new Runnable()
		{
			public void run()
			{
				executor.execute("waiting");
			}
		});
		// A daemon thread cannot keep the JVM alive if execute never returns.
		producer.setDaemon(true);
		producer.start();
		// Gives the producer time to reach its wait on the full queue.
		Thread.sleep(100);
		// Shutdown comes while "held" is still running, so the queue is still full when it
		// happens.
		executor.shutdown();
		// Lets the held callback finish so the worker thread can end.
		release.countDown();
		producer.join(2000);
		// The blocked execute call must have returned within two seconds of shutdown.
		assertFalse(producer.isAlive());
	}
}
