/*
 * Adapts an action task to the calendar scheduler: start registers this object with the shared
 * fCalendarScheduler, and stop removes it and closes the task. execute runs the task, logs start
 * and finish when tracing is on, and catches and logs any throwable so none escapes to its caller.
 */
package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fCalendarScheduler;
import com.zalvavio.foundation.calendar.fCalendarTask;
import com.zalvavio.foundation.logger.fLogger;

public class fSchedulerExecutor extends fCalendarTask implements fExecutor
{
	private fActionTask myTask;

	public fSchedulerExecutor(fActionTask task, fCalendar schedule)
	{
		super(schedule);
		myTask = task;
	}

	public String getDescription()
	{
		return myTask.getDescription();
	}

	public String getName()
	{
		return myTask.getName();
	}

	public void start()
	{
		fCalendarScheduler.getInstance().addTask(this);
	}
	
	public void stop()
	{
		fCalendarScheduler.getInstance().delTask(this);
		myTask.close();
	}

	public void execute()
	{
		try
		{
			if (myTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Starting Scheduled Task "+myTask.getName());
			}

			myTask.execute();

			if (myTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Finished Scheduled Task "+myTask.getName());
			}

		}
		catch(Throwable T)
		{
			fLogger.log.report(fLogger.sInformative, "Exception raised in Scheduled Task "+myTask.getName());
			fLogger.log.report(fLogger.sInformative, T);
		}
	}
}
