package com.zalvavio.foundation.calendar;

import java.util.Calendar;

/**
 * Runs on the weekdays of a mask, bit 0 being Sunday and bit 6 Saturday.
 */
public class fWeekdayCalendar extends fCalendar
{
	private byte myDayMask;

	public fWeekdayCalendar(byte aDayMask, int anHour, int aMinute)
	{
		super(anHour, aMinute);
		myDayMask = aDayMask;
	}

	public byte getDayMask()
	{
		return myDayMask;
	}

	public void setDayMask(byte aDayMask)
	{
		myDayMask = aDayMask;
	}

	/**
	 * @param aDayBits day bits, e.g. 1 &lt;&lt; 1 for Monday
	 * @return true when the calendar runs on any of those days
	 */
	public boolean willRunOn(int aDayBits)
	{
		return (myDayMask & aDayBits) != 0;
	}

	protected boolean runsOnDay(Calendar aDay)
	{
		return willRunOn(1 << (aDay.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
	}
}
