package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.io.fConnectionAsyncReadHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Creates a thread pool of n threads+queue.
 *  
 */
public class fThreadPool implements fMonitorable {

	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.75 $";
	private static fThreadPool sMyThreadPool = null;
	private static String[] sMyExcludedThreadPools = { "HTTP-Plugins", "Inter Realm Connection Pool" };

	/**
	 * Returns a small are of threads, ONLY SHORT LIVED TASKS
	 */
	public synchronized static fThreadPool getCommonThreadPool() {
		if (sMyThreadPool == null) {
			// The shared pool starts with one thread and grows on demand to at most five; threads
			// above five are trimmed by state().
			sMyThreadPool = new fThreadPool("CommonPool", 1, 5, 50, 0, 5);
		}
		return sMyThreadPool;
	}
	
	/**
	 * This lists only the tasks that are running now; idle workers have a null task and are
	 * skipped.
	 */
	public Vector getActiveTasks(){
		Vector ret = new Vector();
		synchronized(myThreads) {
			for ( int i = 0; i < myThreads.size(); i++ ) {
				WorkerThread wt = (WorkerThread) myThreads.get(i);
				if ( wt.task != null ) {
					ret.add( wt.task );
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the read pool that can be used by all the default read listeners
	 * 
	 * @return the read listener thread pool
	 */
	public static fThreadPool getReadPool() {
		return fConnectionAsyncReadHandler.getReadPool();
	}

	/**
	 * Returns the write pool that can be used by all the default write listeners
	 * 
	 * @return the write listener thread pool
	 */
	public static fThreadPool getWritePool() {
		return fProcessPooledQueue.getWritePool();
	}

	private final ArrayList myThreads;
	private final fCircularQueue myTaskQueue;
	private long myTotalAddedTasks;
	private int myIdleThreadCount;
	private String myName;
	private boolean canGrow;
	private boolean allowStalledTasks;
	private int myNoOfThreads, myPriority, myMaxThreads, myThreadCounter, myMinThreads, stalledCount;

	private long myInterTaskDelay;

	/**
	 * Creates a fThread pool using default values (a single thread and priority 0)
	 * 
	 */
	public fThreadPool() {
		this("Anonymous Thread Pool", 1, 0, 10000, 0, 1);
	}

	/**
	 * Creates a pool with a fixed number of threads.
	 * 
	 * @param aName The name of the threadpool
	 * @param n The number of threads to create
	 */
	public fThreadPool(String aName, int n) {
		this(aName, n, 0, 10000, 0, n);
	}

	/**
	 * Creates a pool that starts with minThreads threads and may grow to maxThreads.
	 * 
	 * @param aName The name of the thread pool
	 * @param minThreads The minimum number of threads
	 * @param maxThreads The maximum number of threads
	 */
	public fThreadPool(String aName, int minThreads, int maxThreads) {
		this(aName, minThreads, 0, 10000, 0, maxThreads);
	}

	/**
	 * 
	 * @param aName The name of the thread pool
	 * @param noThreads The number of threads to create
	 * @param noQueues The number of queues - not used any more
	 * @param maxSize Not used
	 */
	public fThreadPool(String aName, int noThreads, int noQueues, int maxSize) {
		this(aName, noThreads, noQueues, maxSize, 0, noThreads);
	}

	/**
	 * Creates a new thread pool, initially containing noThreads threads.
	 * 
	 * @param noThreads The minimum number of threads
	 * @param noQueues The number of queues (NO LONGER USED)
	 * @param maxSize Not used
	 * @param priority The priority of the threads
	 * @param maxThreads The maximum number of threads to add if required
	 */
	public fThreadPool(String aName, int noThreads, int noQueues, int maxSize, int priority, int maxThreads) {
		super();
		// A pool can only grow when its minimum and maximum thread counts differ; setSize treats a
		// pool with equal counts as fixed.
		canGrow = ((noThreads != maxThreads));
		myMinThreads = noThreads;
		myMaxThreads = maxThreads;
		this.myNoOfThreads = noThreads;
		this.myName = aName;
		this.myPriority = priority;

		myThreads = new ArrayList();
		myTaskQueue = new fCircularQueue(1024,false,true);
		initialisePool();
		fMonitor.getInstance().add(this);
	}

	boolean isPoolMember(Thread t) {
		synchronized (myThreads) {
			for (int i = 0; i != myThreads.size(); i++) {
				WorkerThread wt = (WorkerThread) myThreads.get(i);
				if (wt.isThread(t)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setAllowStalledTasks(boolean aFlag) {
		allowStalledTasks = aFlag;
	}

	public int getMaxThreadCount() {
		return myMaxThreads;
	}

	public String getName() {
		return myName;
	}

	public int getIdleCount() {
		return myIdleThreadCount;
	}


	public int getTaskQueue() {
		int size;
		synchronized (myTaskQueue) {
			size = myTaskQueue.size();
		}
		return size;
	}

	/**
	 * Changes inter task delay
	 * @param aDelay the new delay in MS
	 */
	public void setInterTaskDelay(long aDelay) {
		this.myInterTaskDelay = aDelay;
	}

	/**
	 * No longer has any effect.
	 * @param aDelay the new delay in MS
	 */
	public void setExecuteDelay(long aDelay) {
	}

	/**
	 * No longer has any effect.
	 * 
	 * @param aDelay the new delay in MS
	 */
	public void setIdleDelay(long aDelay) {
	}

	/**
	 * Closes all the threads in this pool.
	 *  
	 */
	public void close() {
		try {
			fMonitor.getInstance().del(this);
			synchronized (myThreads) {
				Iterator i = myThreads.iterator();
				while (i.hasNext()) {
					WorkerThread myWorkerThread = (WorkerThread) i.next();
					myWorkerThread.close();
				}
			}
			synchronized (myTaskQueue) {
				myTaskQueue.notifyAll();
				myTaskQueue.reset();
			}
		} catch (Throwable e) {
			if(fLogger.canLog(fLogger.sFailure))
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the maximum number of threads to create
	 * 
	 * @param maxSize The maximum number of threads
	 */
	public void setMaxSize(int maxSize) {
		this.myMaxThreads = maxSize;
	}

	/**
	 * Sets the number of threads the pool keeps when idle. The maximum is raised to it when
	 * lower; a negative size is ignored.
	 * 
	 * @param aSize The minimum number of threads
	 */
	public void setMinimumSize(int aSize) {
		if (aSize < 0)
			return;
		myMinThreads = aSize;
		if (myMinThreads > myMaxThreads)
			myMaxThreads = myMinThreads;
	}

	/**
	 * Changes the thread pool size to the specified number of threads.
	 * 
	 * @param aSize The new number of threads to have in the pool
	 */
	public void setSize(int aSize) {
		if (aSize < 0)
			return;

		// A negative size is ignored. Any other value becomes the new minimum before either branch
		// runs.
		myMinThreads = aSize;
		if (!canGrow) {
			myMaxThreads = myMinThreads;
			if (aSize < myThreads.size()) {
				synchronized (myThreads) {
					while (aSize < myThreads.size()) {
						WorkerThread myWorkerThread = (WorkerThread) myThreads.remove(0);
						myWorkerThread.close();
					}
				}
			} else if (aSize > myThreads.size()) {
				myMinThreads = aSize;
				synchronized (myThreads) {
					while (aSize > myThreads.size()) {
						myThreads
							.add(new WorkerThread(myName, myThreadCounter++, myPriority));
					}
				}
			}
		} else {
			// When the pool can grow, no threads are added here. The maximum is raised so that it
			// never falls below the minimum, and workers add threads as load requires.
			if (myMinThreads > myMaxThreads)
				myMaxThreads = myMinThreads;
		}
	}

	/**
	 * @return The number of tasks in the queue
	 */
	public int getQueueSize() {
		return getTaskQueue();
	}

	/**
	 * @return The number of threads in the pool
	 */
	public int getSize() {
		synchronized (myThreads) {
			return myThreads.size();
		}
	}

	/**
	 * Adds a task to the queue that the threads belonging to this pool
	 * execute from.
	 * 
	 */
	public void addTask(fTask task) {
		// One queued task needs only one worker, so notify() wakes just one waiter rather than all
		// of them.
		synchronized (myTaskQueue) {
			myTaskQueue.put(task);
			myTaskQueue.notify();
			myTotalAddedTasks++;
		}
	}

	public long getTotalAddedTasks() {
		return myTotalAddedTasks;
	}

	public fMonitorState state() {
		boolean canFail = false;
		// Remove the excess threads (this is due to peak traffic)
		synchronized (myThreads) {
			// Threads above the maximum are closed here, for example after a lowered setMaxSize. A
			// closed thread finishes its current task before leaving its loop.
			if (myThreads.size() > myMaxThreads) {
				Iterator i = myThreads.iterator();
				while (i.hasNext() && myThreads.size() > myMaxThreads) {
					WorkerThread wt = (WorkerThread) i.next();
					i.remove();
					wt.close();
				}
			}

			if (myThreads.size() > myMinThreads) {
				long time = fTimer.getTicks();
				Iterator i = myThreads.iterator();

				while ((i.hasNext()) && (myThreads.size() > myMinThreads)) {
					WorkerThread wt = (WorkerThread) i.next();
					if ((wt.startTime == 0 && (time - wt.getLastRun()) > 30000) 
							|| (!wt.isAlive())) {
						i.remove();
						wt.close();
					}
				}
			}
		}

		// Allowing stalled tasks turns off every health check below, so state() then returns OK.
		if (!this.allowStalledTasks) {
			// "ReadPool" is exempt because its threads may all stay busy under normal load.
			if ((myIdleThreadCount == 0) && !myName.equals("ReadPool")) {
				fLogger.println(fLogger.sFailure,
						"ThreadPool: <" + myName + "> has no idle threads");
				canFail = true;
			}
			long cur_time = fTimer.getTicks();

			/*
			 * We need to check if this pool exists in our list of excluded thread pools
			 */
			boolean shouldCheckStalled = true;
			// Names are compared without regard to case. Pools on this list skip only the
			// 60-second stall scan.
			for (int i = 0; i < sMyExcludedThreadPools.length; i++) {
				if (myName.equalsIgnoreCase(sMyExcludedThreadPools[i])) {
					shouldCheckStalled = false;
				}
			}

			if (shouldCheckStalled) {
				synchronized (myThreads) {
					for (int i = 0; i < myThreads.size(); i++) {
						WorkerThread wt = (WorkerThread) myThreads.get(i);
						// startTime is non-zero only while a task runs. For example, a task
						// started at tick 1000 counts as stalled once the tick is past 61000.
						if (wt.startTime != 0) {
							if ((cur_time - wt.startTime) > 60000) {
								// Tasks of type fLongLivedTask may run longer without being
								// counted.
								if (wt.task != null && (!(wt.task instanceof fLongLivedTask))){
									stalledCount++;
									canFail = true;
									fLogger.println(fLogger.sFailure,
											"ThreadPool: <" + myName + "> ("
													+ myIdleThreadCount
													+ ") has been active for over 60 seconds running " + wt.task.getClass().toString());
								} else if (wt.task == null) {
									stalledCount++;
									canFail = true;
									fLogger.println(fLogger.sFailure,
											"ThreadPool: <" + myName + "> ("
													+ myIdleThreadCount
													+ ") has been active for over 60 seconds running a null task");
								}

								// stalledCount carries over between threads and between calls. The
								// stall is reported when the count equals exactly 5, so one run of
								// stalls produces one report.
								if(stalledCount == 5) {
									fBaseApplication.getApplication().reportThreadPoolStall(myName,  wt.task);
								}
								
								
							} else {
								// Any busy thread under the 60-second limit resets the stall
								// count.
								stalledCount = 0;
							}
						}
					}
				}
			}
			if (myThreads.size() == 0) {
				fLogger.println(fLogger.sFailure,
						"ThreadPool: <" + myName + "> there are no threads in this pool");
				canFail = true;
			}
		}

		if (canFail)
			return fMonitorState.FAIL;
		return fMonitorState.OK;
	}

	/**
	 * {@inheritDoc}
	 */
	public void rectify() throws Exception {
		synchronized (myThreads) {
			long time = fTimer.getTicks();

			if (myThreads.size() == 0) {
				int size = 2;
				if (myNoOfThreads != 0) {
					size = myNoOfThreads;
					myNoOfThreads = 0;
				}
				setSize(size);
			}
			Iterator i = myThreads.iterator();
			int killCount = 0;
			while (i.hasNext()) {
				boolean killIt = false;
				WorkerThread wt = (WorkerThread) i.next();

				// Idle threads have startTime 0, so they pass this age test once the tick count
				// exceeds 60000. Only threads that are no longer alive are removed.
				if ((time - wt.startTime) > 60000) {
					if (!wt.isAlive()) {
						killIt = true;
						fLogger.println(fLogger.sFailure,
								"ThreadPool: <" + myName + "> thread has died will restart now");
					}
					if (killIt) {
						i.remove();
						killCount++;
					}
				}
			}

			// Each removed thread is replaced by one new worker. The counter gives each
			// replacement a thread name not used before.
			for (int p = 0; p < killCount; p++)
				myThreads
						.add(new WorkerThread(myName, myThreadCounter++, myPriority));
		}
	}

	private void initialisePool() {
		synchronized (myThreads) {
			for (int i = 0; i < myNoOfThreads; i++)
				myThreads.add(new WorkerThread(myName, myThreadCounter++, myPriority));
		}
	}

	class WorkerThread extends fThread {
		volatile boolean canRun = true;
		long startTime = 0;
		fTask task = null;
		long lastRun;

		public WorkerThread(String aName, int id, int aPriority) {
			super();
			// Daemon threads so that an idle pool does not keep the JVM running.
			this.setDaemon(true);
			this.setPriority(aPriority);
			this.setName(aName + ":" + id);
			// The worker starts running its loop inside the constructor, so the pool needs no
			// separate start call.
			this.start();
		}

		/**
		 * Clearing canRun stops the loop. The interrupt wakes a thread blocked in the queue wait
		 * so that it can see the flag.
		 */
		public void close() {
			canRun = false;
			Thread t = this.getNative();
			if (t != null) {
				t.interrupt();
			}
		}

		public long getLastRun() {
			return lastRun;
		}

		private void runLoop() {
			while (canRun) {
				// The idle count changes only while the queue lock is held. It counts workers
				// waiting for work.
				synchronized (myTaskQueue) {
					// Thread is stared so its idle
					myIdleThreadCount++;

					// The timed wait rechecks canRun at least once a second, even when no notify
					// arrives.
					while (canRun && myTaskQueue.size() == 0) {
						try {
							myTaskQueue.wait(1000);
						} catch (InterruptedException e) {
						}
					}

					if (!canRun) { myIdleThreadCount--; return; }

					if (myTaskQueue.size() != 0) {
						task = (fTask) myTaskQueue.get();
					}
					
					// Thread received a task so no longer idle
					myIdleThreadCount--;
				}

				// The last idle worker has just taken a task, so a spare thread is added up to the
				// maximum. The count is checked again under the lock because other workers may
				// change it.
				if (myIdleThreadCount == 0) {
					synchronized (myThreads) {
						if (canRun && myIdleThreadCount == 0
								&& myThreads.size() < myMaxThreads) {
							myThreads.add(new WorkerThread(myName, myThreadCounter++, myPriority));
						}
					}
				}

				if (task != null) {
					// While a task runs, startTime drives stall detection in state().
					startTime = fTimer.getTicks();
					executeTask(task);

					// Resetting startTime to 0 marks the thread idle again. lastRun keeps the tick
					// at which the last task started.
					task = null;
					lastRun = startTime;
					startTime = 0;
				}
			}
		}

		/**
		 * Every Throwable is caught so that a failing task cannot end the worker. OutOfMemoryError
		 * is passed to the memory manager.
		 */
		private void executeTask(fTask aTask) {
			try {
				aTask.execute();
			} catch (OutOfMemoryError o) {
				fBaseApplication.getApplication().memoryError("OutOfMemoryException in " + getName());
				fMemoryManager.getInstance().handleOutOfMemoryException(o);
			} catch (Throwable e) {
				fLogger.println(fLogger.sFailure, "ThreadPool: Task exception below : "
						+ getName());
				fLogger.println(fLogger.sFailure, e);
			}

			try {
				// A task that asks to be requeued goes back to the tail of this pool's queue. The
				// inter-task delay then pauses only this worker.
				if (aTask.reQueue())
					addTask(aTask);

				// Sleep between tasks if an inter task delay is set
				if (myInterTaskDelay > 0) {
					try {
						sleep(myInterTaskDelay);
					} catch (Exception ignore) {
					}
				}
			} catch (Throwable e) {
				fLogger.println(fLogger.sFailure, "ThreadPool: Task exception below : "
						+ getName());
				fLogger.println(fLogger.sFailure, e);
			}
		}

		public void run() {
			try {
				runLoop();
			} catch (Throwable t) {
				fLogger.println(fLogger.sFailure, t);
			}
		}
	}

	/**
	 * @return true if the task is waiting in the queue
	 */
	public boolean contains(fTask aTask) {
		synchronized(myTaskQueue)
		{
			return myTaskQueue.contains(aTask);
		}
	}
}
