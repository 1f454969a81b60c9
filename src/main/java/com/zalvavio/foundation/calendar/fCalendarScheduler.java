package com.zalvavio.foundation.calendar;

import com.zalvavio.foundation.base.fMinuteListener;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * This class handles all the scheduling within the system.
 * 
 */
public class fCalendarScheduler {
	
	private static final fCalendarScheduler sMySheduler = new fCalendarScheduler();

	private final ArrayList<fWorker> myTasks = new ArrayList<fWorker>();
	private fWorkerTrigger myTrigger;

	/**
	 * This provides the single instance of the class.
	 * 
	 * @return fCalendarScheduler.
	 */
	public static fCalendarScheduler getInstance() {
		return sMySheduler;
	}


	private fCalendarScheduler() {

	}

	/**
	 * This adds a Task to the scheduler.
	 * 
	 * @param aTask
	 */
	public void addTask(fCalendarTask aTask) {
		Date now = new Date();
		Date onTime = aTask.getCalender().nextRunTime();

		// Tasks whose next run time is already past are logged and never queued.
		if (onTime.before(now)) {
			fLogger.log
					.report(
							1,
							"fCalendarScheduler : Not scheduled since has expired already : "
									+ aTask.getName());
		}else{
			addTask(new fWorker(aTask));
		}
	}

	/**
	 * Deletes the given task from the scheduler.
	 * @param l The task to delete
	 * @return If the removal was successful
	 */
	public boolean delTask(fCalendarTask l) {
		boolean result = false;
		synchronized (myTasks) {
			for (int i = 0; i < myTasks.size(); i++) {
				fWorker ch = myTasks.get(i);
				// Matched by identity. Only the first matching worker is removed.
				if (ch.myTask == l) {
					result = myTasks.remove(ch);
					break;
				}
			}
		}
		return result;
	}

	private void addTask(fWorker ch) {
		synchronized (myTasks) {
			// The trigger is created on the first add. Its constructor registers it for minute
			// ticks.
			if (myTrigger == null) {
				myTrigger = new fWorkerTrigger();
			}
			// Kept in ascending execute time. Because the test is strictly greater, equal times go
			// after existing ones and keep insertion order.
			for (int i = 0; i < myTasks.size(); i++) {
				fWorker cRec = myTasks.get(i);
				if (cRec.myExecuteTime > ch.myExecuteTime) {
					myTasks.add(i, ch);
					return;
				}
			}
			myTasks.add(ch);
		}
	}

	/**
	 * This returns an Enumeration of the current saved Tasks.s
	 * 
	 * @return Enumeration of Tasks
	 */
	public Enumeration getTasks() {
		Vector<fCalendarTask> result = new Vector<fCalendarTask>();
		synchronized (myTasks) {
			for (int i = 0; i < myTasks.size(); i++) {
				fWorker wt = myTasks.get(i);
				result.add(wt.myTask);
			}
		}
		return result.elements();
	}

	// Bit of a complication to this system, the process is as follows -
	// fWorketTrigger is a listener for fMinuteListener so will wake up
	// every minute start of each minute. It will iterate through the
	// linked list until it reaches an event which has not yet occurred
	// and drop out of the loop removing any listener which were elasped.
	// We then reSchedule those listeners by invoking reSchedule() in the
	// workerthread. So a workerthread can reSchedule itself. fWorketTrigger
	// take responcibility for managing the linked lists of listeners.

	class fWorkerTrigger implements fMinuteListener,fTask {
		private long currentTime;

		public fWorkerTrigger() {
			fTimer.addMinuteListener(this);
		}

		public void tick(long aTime) {
			synchronized (this) {
				currentTime = aTime;
				// tick() runs on the timer thread. The work is handed to the common pool so slow
				// tasks do not hold up the timer.
				fThreadPool.getCommonThreadPool().addTask(this);
			}
		}

		public boolean reQueue() {
			// False means one execution per tick. The next tick queues the trigger again.
			return false;
		}

		public void execute() {
			int i = 0;
			Vector<fWorker> active = null;
			synchronized (myTasks) {
				// elapsed entries are removed, so the index stays at the head
				while (i < myTasks.size()) {
					fWorker cur = myTasks.get(i);
					// currentTime is the upcoming minute boundary. A task due at 120000 runs on a
					// tick carrying 180000, and one due at 180000 waits.
					if (cur.myExecuteTime < currentTime) {
						if (active == null) {
							active = new Vector<fWorker>();
						}
						myTasks.remove(cur);
						active.add(cur);
						// Tasks run while the myTasks lock is held. Other threads calling addTask
						// or delTask block until every due task has finished.
						cur.execute();
					} else {
						break;
					}
				}//while

				if (active != null) {
					for (int r = 0; r < active.size(); r++) {
						fWorker ch = active.elementAt(r);
						// Recurring tasks get a new time and are reinserted in order.
						// Non-recurring tasks are dropped.
						if (ch.reSchedule() != -1) {
							addTask(ch);
						}
					}
				}
			}
		}
	}

	static class fWorker {
		private fCalendarTask myTask;
		private long myExecuteTime;

		public fWorker(fCalendarTask l) {
			myTask = l;
			calcTime();

		}

		private void calcTime(){
			// get real zero millis (make sure that we reOccur properly)
			myExecuteTime = myTask.getCalender().nextRunTime().getTime();
			// Truncates to the whole minute, e.g. 125500 becomes 120000, so times compare cleanly
			// with minute ticks.
			myExecuteTime -= myExecuteTime % 60000;
		}
		public void execute() {
			try {
				myTask.execute();
			} catch (Throwable ex) {
				// Failures are logged so the remaining due tasks still run and are rescheduled.
				fLogger.log.report(fLogger.sFailure, ex);
			}
		}

		public long reSchedule() {
			
			if (myTask.getCalender().isReoccuring()) {
				calcTime();
				return myExecuteTime;
			} else {
				return -1;
			}
		}
	}
}
