package com.zalvavio.foundation.calendar;

import java.util.Calendar;

/**
 * Runs on one day of every month (months without that day are skipped).
 */
public class fDayOfMonthCalendar extends fCalendar
{
	private int myDay;

	public fDayOfMonthCalendar(int aDay, int anHour, int aMinute)
	{
		super(anHour, aMinute);
		myDay = aDay;
	}



	protected boolean runsOnDay(Calendar aDay)
	{
		return aDay.get(Calendar.DAY_OF_MONTH) == myDay;
	}
}
