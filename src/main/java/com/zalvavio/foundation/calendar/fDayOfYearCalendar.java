package com.zalvavio.foundation.calendar;

import java.util.Calendar;

/**
 * Runs on one day of one month (1 to 12) every year.
 */
public class fDayOfYearCalendar extends fCalendar
{
	private int myDay;
	private int myMonth;

	public fDayOfYearCalendar(int aDay, int aMonth, int anHour, int aMinute)
	{
		super(anHour, aMinute);
		myDay = aDay;
		myMonth = aMonth;
	}





	protected boolean runsOnDay(Calendar aDay)
	{
		return aDay.get(Calendar.DAY_OF_MONTH) == myDay && (aDay.get(Calendar.MONTH) - Calendar.JANUARY + 1) == myMonth;
	}
}
