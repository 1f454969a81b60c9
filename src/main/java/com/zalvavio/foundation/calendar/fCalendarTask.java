package com.zalvavio.foundation.calendar;

/**
 * A task run by fCalendarScheduler at the times of its calendar.
 */
public abstract class fCalendarTask
{
	private final fCalendar myCalendar;

	protected fCalendarTask(fCalendar aCalendar)
	{
		myCalendar = aCalendar;
	}

	/**
	 * @return the calendar giving the run times
	 */
	public fCalendar getCalender()
	{
		return myCalendar;
	}

	/**
	 * @return the name used in log lines
	 */
	public abstract String getName();

	/**
	 * Runs the task
	 */
	public abstract void execute();
}
