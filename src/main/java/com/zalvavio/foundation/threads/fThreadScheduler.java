/*
 * Keeps a time-ordered list of one-shot tasks and hands each task to a thread pool once its time
 * arrives, and runs recurring tasks on a shared Timer. One daemon thread runs run(), which peeks
 * at the head of the list, removes and dispatches it when due, and otherwise waits on the list's
 * monitor for at most 10 seconds. addTask notifies that monitor so that a newly added task can cut
 * the wait short. Recurring tasks are keyed in a map to their TimerTask wrappers, so that
 * re-adding or deleting a task cancels its earlier timer entry. As a monitored object, state()
 * checks the list order and the thread's liveness, and rectify() re-sorts the list and restarts a
 * dead thread.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SortedVector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * This class is a singleton class, there should only be one THREAD scheduler
 */
public class fThreadScheduler implements fMonitorable, Runnable {
	private final SortedVector myScheduleList;
	private boolean canRun = true;
	private fThreadPool myWorkerPool;
	/** True when myWorkerPool is the shared common pool, which close() must leave running. */
	private final boolean usesCommonPool;
	private Thread myThread;
	private long time;
	private Timer myStandardTimer;
	private LinkedHashMap<fScheduledTask,TaskWrapper> myMapping;
	/**
	 * Built eagerly when the class loads, so the scheduler thread starts and the monitor
	 * registration happens at that moment.
	 */
	private static final fThreadScheduler sMySinglton = new fThreadScheduler("Task - Scheduler");

	/**
	 * Method isPoolMember.
	 * 
	 * @param t
	 * @return boolean
	 */
	public boolean isPoolMember(Thread t) {
		return myWorkerPool.isPoolMember(t);
	}

	protected fThreadScheduler(String aName) {
		super();

		// totalMemory is the heap size at this moment; below 8388608 bytes the shared pool is
		// used, otherwise a dedicated pool of 2 to 10 threads at priority 5.
		long maxRAM = Runtime.getRuntime().totalMemory();
		//Currently set to 8Mb
		usesCommonPool = maxRAM < 8388608;
		if (usesCommonPool) {
			myWorkerPool = fThreadPool.getCommonThreadPool();
		} else {
			myWorkerPool = new fThreadPool(	"Scheduler Worker Pool", 2, 0, 0, 5, 10);
			myWorkerPool.setIdleDelay(60000);
		}
		myMapping = new LinkedHashMap<fScheduledTask,TaskWrapper>();
		myStandardTimer = VMHelper.getTimer("Standard Timer");
		myScheduleList = new SortedVector();
		myThread = VMHelper.allocateThread(this);
		myThread.setName(aName);
		myThread.setDaemon(true);
		myThread.start();

		fMonitor.getInstance().add(this);
	}

	public static fThreadScheduler getInstance() {
		return sMySinglton;
	}

	public synchronized void addReoccuringTask(fScheduledTask aTask, long aPeriod) {
		TaskWrapper tw = new TaskWrapper(aTask);
		// put returns the wrapper already stored for an equal task; cancelling it keeps a single
		// live timer entry per task.
		TaskWrapper old = myMapping.put(aTask, tw);
		if (old != null) {
			old.cancel();
		}
		VMHelper.schedule(myStandardTimer, tw, aPeriod, aPeriod);
	}

	public synchronized void delReoccuringTask(fScheduledTask aTask) {
		TaskWrapper tw = myMapping.remove(aTask);
		if (tw != null) {
			tw.cancel();
		}
	}

	public void delTask(fScheduledTask aTask) {
		removeTask(aTask, true);
	}

	/**
	 * Matches by identity first; if no entry matches and delete is set, it falls back to the
	 * list's own remove by value.
	 */
	private void removeTask(fScheduledTask aTask, boolean delete) {
		synchronized (myScheduleList) {
			for (int i = 0; i < myScheduleList.size(); i++) {
				if (aTask == myScheduleList.elementAt(i)) {
					myScheduleList.remove(i);
					return;
				}
			}
			if (delete) {
				myScheduleList.remove(aTask);
			}
		}
	}

	public void addTask(fScheduledTask aTask, long aTime) {
		//If this task has not got a thread pool attached
		if (aTask.getThreadPool() == null) {
			// .. attach one
			aTask.setThreadPool(myWorkerPool);
		}
		// The time is set before insertion so that the sorted add places the task by its new time.
		aTask.setTime(aTime);
		aTask.setScheduler(this);
		int count = 0;
		synchronized (myScheduleList) {
			boolean added = false;
			// Removes an equal entry that is already queued, so that re-adding a task reschedules
			// it instead of listing it twice.
			if (myScheduleList.get(aTask) != null) {
				myScheduleList.remove(aTask);
			}
			while (!added) {
				if (count > 1000) {
					fLogger.println("Failed to add task !!!!!!!");
					return;
				}
				// A failed add is retried with the task's unique id raised by one, up to 1001
				// attempts with 100 ms sleeps between them. The list lock stays held the whole
				// time, and the method gives up at once if this same instance is already listed.
				try {
					myScheduleList.add(aTask);
					added = true;
					// Wakes the scheduler thread inside delay() so it can recompute its wait
					// against a head that may now be earlier.
					myScheduleList.notify();
				} catch (Exception e) {
					for (int i = 0; i < myScheduleList.size(); i++) {
						if (aTask == myScheduleList.elementAt(i)) {
							fLogger.println(fLogger.sFailure,
									"fThreadScheduler: Task already scheduled to run"
											+ aTask.getName() + " "
											+ Thread.currentThread().getName());
							return;
						}
					}
					myScheduleList.remove(aTask);
					aTask.setUniqueId(aTask.getUniqueId() + 1);
					fLogger.println(fLogger.sFailure,e);
					fLogger.println("Failed to add " + aTask.getClass().toString()+ " with id "+ aTask.getUniqueId());
					state();
					count++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException interruptedException) {
					}
				}
			}
		}
	}

	public void setThreadPoolSize(int aSize) {
		myWorkerPool.setSize(aSize);
	}

	public int getThreadPoolSize() {
		return myWorkerPool.getSize();
	}

	public void close() {
		// run() only sees the flag after its current wait ends, which can take up to 10 seconds.
		canRun = false;
		if (!usesCommonPool) {
			myWorkerPool.close();
		}
		fMonitor.getInstance().del(this);
	}

	private void delay(long aPeriod) {
		try {
			synchronized (myScheduleList) {
				// wait releases the list lock, so addTask can insert while the scheduler sleeps;
				// interrupts and other exceptions simply end the wait.
				myScheduleList.wait(aPeriod);
			}
		} catch (Exception IGNORE) {
		}
	}

	public void run() {
		while (canRun) {
			if (myScheduleList.size() == 0) {
				delay(1000);
				continue;
			}
			// Reset so that if reading the head throws, the code below adds no further wait beyond
			// the 1 s recovery delay.
			time = -1;
			fScheduledTask t = null;
			synchronized (myScheduleList) {
				try {
					t = (fScheduledTask) myScheduleList.elementAt(0);
					// Example: a head due at tick 5000 read at tick 4200 gives 800, so t is
					// cleared and the thread waits 800 ms. A result of 25000 waits only 10000 and
					// then checks again.
					time = t.getTime() - fTimer.getTicks();
					if (time <= 0) {
						myScheduleList.remove(0);
					} else {
						t = null;
					}
				} catch (Error e) {
					fLogger.println(fLogger.sLog, "fThreadScheduler: Processing java exception, recovering");
					fLogger.println(fLogger.sLog, e);
					delay(1000);
				} catch (Throwable e) {
					fLogger.println(fLogger.sLog, "fThreadScheduler: Processing java exception, recovering");
					fLogger.println(fLogger.sLog, e);
					delay(1000);
				}
			}
			if (t != null) {
				// Dispatch happens outside the list lock, so queueing onto the pool never blocks
				// addTask callers.
				t.getThreadPool().addTask(t);
			}
			if (time > 0) {
				if (time > 10000) {
					delay(10000);
				} else {
					delay(time);
				}
			}
		}
	}

	/**
	 * @return Enumeration
	 */
	public Enumeration listTasks() {
		return myScheduleList.elements();
	}

	/**
	 * Method size.
	 * 
	 * @return int
	 */
	public int size() {
		return myScheduleList.size();
	}

	public fMonitorState state() {
		// time is the last wait computed by run(); a long value is only logged and does not cause
		// a failure.
		if (time > 60000) {
			fLogger.println(fLogger.sFailure, "fThreadScheduler: The time for the delay is " + time);
		}

		// Starting at Long.MIN_VALUE lets the first task pass, so only a descending neighbour pair
		// fails.
		long prevTime = Long.MIN_VALUE;
		synchronized (myScheduleList) {
			for (int i = 0; i < myScheduleList.size(); i++) {
				fScheduledTask task = (fScheduledTask) myScheduleList.elementAt(i);
				if (prevTime > task.getTime()) {
					//	OK we a errored list, not in order
					fLogger.println(fLogger.sFailure, "fThreadScheduler: Scheduled tasks are not in order");
					return fMonitorState.FAIL;
				}
				prevTime = task.getTime();
			}
		}
		if (myThread.isAlive()) {
			return fMonitorState.OK;
		}
		fLogger.println(fLogger.sFailure, "fThreadScheduler: The main thread for the thread scheduler has exited");
		return fMonitorState.FAIL;
	}

	/**
	 * {@inheritDoc}
	 */
	public void rectify() throws Exception {
		long prevTime = Long.MIN_VALUE;
		int repairCount = 0;
		// Re-adding every task through a fresh sorted add places each one by its current time.
		SortedVector copy = new SortedVector();
		synchronized (myScheduleList) {
			for (int i = 0; i < myScheduleList.size(); i++) {
				copy.add((fScheduledTask) myScheduleList.elementAt(i));
			}
			myScheduleList.removeAllElements();
			for (int i = 0; i < copy.size(); i++) {
				myScheduleList.add((fScheduledTask) copy.elementAt(i));
			}
			for (int i = 0; i < myScheduleList.size(); i++) {
				fScheduledTask task = (fScheduledTask) myScheduleList.elementAt(i);
				if (prevTime > task.getTime()) {
					// OK we a errored list, not in order
					fLogger.println(fLogger.sFailure, "fThreadScheduler: Reordering tasks");
					// Each out-of-order task is removed and re-added at its sorted place. The scan
					// then restarts from index 0 until 100 repairs have been made, after which it
					// carries on forward without restarting.
					fScheduledTask removed = (fScheduledTask)myScheduleList.remove(i);
					if (removed != task) {
						fLogger.println(fLogger.sFailure, "failed to delete the correct task!!");
						// If remove returned another entry, that entry is put back so that no task
						// is lost.
						myScheduleList.add(removed);
					}
					myScheduleList.add(task);
					repairCount++;
					if (repairCount < 100) {
						i = -1;
						prevTime = Long.MIN_VALUE;
						continue;
					}
				}
				prevTime = task.getTime();
			}
		}
		// Rebuilds the scheduler thread with the same setup as the constructor.
		if (!myThread.isAlive()) {
			myThread = VMHelper.allocateThread( this );
		    myThread.setName("Task - Scheduler");
		    myThread.setDaemon(true);
		    myThread.start();
		}
	}
	
	public boolean contains(fScheduledTask aTask)
	{
		boolean rc = false;
		synchronized(myScheduleList)
		{
			for(int i=0;i<myScheduleList.size();i++)
			{
				fScheduledTask task = (fScheduledTask)myScheduleList.elementAt(i);
				// Compares by identity, whereas addTask finds an existing entry through the list's
				// get.
				if(aTask == task)
				{
					rc = true;
					break;
				}
			}
			return rc;
		}
	}

	private class TaskWrapper extends TimerTask {
		private fScheduledTask myTask;

		/**
		 * Constructor for TaskWrapper.
		 * 
		 * @param aTask
		 */
		public TaskWrapper(fScheduledTask aTask) {
			myTask = aTask;
		}

		/**
		 * @see java.util.TimerTask#run()
		 */
		public void run() {
			// Runs the task directly on the Timer's thread, not through a pool.
			myTask.execute();
		}
	}
}
