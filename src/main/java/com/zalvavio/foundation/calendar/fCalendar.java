package com.zalvavio.foundation.calendar;

import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.util.Calendar;
import java.util.Date;
import java.util.Queue;

/**
 * When a scheduled task runs: at hour:minute on the days the subclass picks, or at that minute of
 * every hour when the hour is -1. Calendars recur.
 */
public abstract class fCalendar
{
	/** Four years and a day, enough to reach any day of the year (29 February included) */
	private static final int sMaxDaysAhead = 4 * 366 + 1;

	protected int myHour;
	protected int myMinute;

	protected fCalendar(int anHour, int aMinute)
	{
		myHour = anHour;
		myMinute = aMinute;
	}

	/**
	 * Builds the calendar of a calendar trigger: DayOfWeek(dayMask, hour, minute),
	 * DayOfMonth(day, hour, minute) or DayOfYear(day, month, hour, minute).
	 * @param aTrigger the trigger
	 * @return the calendar, or null when the trigger is no calendar or its parameters are bad
	 */
	public static fCalendar createCalendar(fMetaTrigger aTrigger)
	{
		try
		{
			Queue<String> params = aTrigger.getParameters(null);
			String name = aTrigger.getName();
			if (name.equalsIgnoreCase("DayOfWeek"))
			{
				int mask = Integer.parseInt(params.poll().trim());
				return new fWeekdayCalendar((byte) mask, Integer.parseInt(params.poll().trim()), Integer.parseInt(params.poll().trim()));
			}
			else if (name.equalsIgnoreCase("DayOfMonth"))
			{
				int day = Integer.parseInt(params.poll().trim());
				return new fDayOfMonthCalendar(day, Integer.parseInt(params.poll().trim()), Integer.parseInt(params.poll().trim()));
			}
			else if (name.equalsIgnoreCase("DayOfYear"))
			{
				int day = Integer.parseInt(params.poll().trim());
				int month = Integer.parseInt(params.poll().trim());
				return new fDayOfYearCalendar(day, month, Integer.parseInt(params.poll().trim()), Integer.parseInt(params.poll().trim()));
			}
		}
		catch (RuntimeException e)
		{
			// Missing or non-numeric parameters: no calendar
		}
		return null;
	}

	/**
	 * @param aDay a date (only the day counts)
	 * @return true when the calendar runs on that day
	 */
	protected abstract boolean runsOnDay(Calendar aDay);

	/**
	 * @return the hour, or -1 for every hour
	 */
	public int getHour()
	{
		return myHour;
	}


	public int getMinute()
	{
		return myMinute;
	}


	/**
	 * @return true; calendars run again after each run
	 */
	public boolean isReoccuring()
	{
		return true;
	}

	/**
	 * @return the first run time after now
	 */
	public Date nextRunTime()
	{
		return nextRunTime(new Date());
	}

	/**
	 * @param aFrom the time to search from
	 * @return the first run time strictly after aFrom, or null when the calendar never runs
	 */
	public Date nextRunTime(Date aFrom)
	{
		Calendar day = Calendar.getInstance();
		day.setTime(aFrom);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int idx = 0; idx < sMaxDaysAhead; idx++)
		{
			if (runsOnDay(day))
			{
				int firstHour = (myHour < 0) ? 0 : myHour;
				int lastHour = (myHour < 0) ? 23 : myHour;
				for (int hour = firstHour; hour <= lastHour; hour++)
				{
					Calendar candidate = (Calendar) day.clone();
					candidate.set(Calendar.HOUR_OF_DAY, hour);
					candidate.set(Calendar.MINUTE, myMinute);
					if (candidate.getTime().after(aFrom))
					{
						return candidate.getTime();
					}
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return null;
	}
}
