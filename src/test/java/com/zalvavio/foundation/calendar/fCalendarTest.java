/*
 * Builds fCalendar instances from fMetaTrigger name and parameter lists and checks the next run
 * time each one computes from a given moment. The weekday, hourly day-of-month and day-of-year
 * cases each run from a fixed start date. Triggers with bad parameters or an unknown name are
 * checked to give no calendar.
 */
package com.zalvavio.foundation.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Test;

import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

public class fCalendarTest
{
	/**
	 * clear() zeroes the seconds and milliseconds, so these Dates can equal what nextRunTime
	 * returns. The month is passed 1-based and shifted down because Calendar months start at zero.
	 */
	private static Date at(int aYear, int aMonth, int aDay, int anHour, int aMinute)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(aYear, aMonth - 1, aDay, anHour, aMinute);
		return c.getTime();
	}

	private static fMetaTrigger trigger(String aName, String... aParams)
	{
		// The parameters are copied into a LinkedList, which is the list type fMetaTrigger is
		// given here.
		return new fMetaTrigger(aName, new LinkedList<String>(Arrays.asList(aParams)));
	}

	@Test
	public void weekdayCalendarRunsOnTheNextMaskedDay()
	{
		// 13 December 2026 is a Sunday; mask bit 1 is Monday
		fCalendar monday = fCalendar.createCalendar(trigger("DayOfWeek", "2", "9", "30"));
		assertTrue(monday instanceof fWeekdayCalendar);
		assertEquals(at(2026, 12, 14, 9, 30), monday.nextRunTime(at(2026, 12, 13, 10, 0)));
		// The run time itself is not "after" itself: the next one is a week later
		assertEquals(at(2026, 12, 21, 9, 30), monday.nextRunTime(at(2026, 12, 14, 9, 30)));
	}

	@Test
	public void hourMinusOneMeansEveryHour()
	{
		// The parameters are day 17, hour -1 and minute 15. From 10:20 on the 17th, the next
		// quarter past falls in the following hour, 11:15.
		fCalendar hourly = fCalendar.createCalendar(trigger("DayOfMonth", "17", "-1", "15"));
		assertEquals(at(2026, 12, 17, 11, 15), hourly.nextRunTime(at(2026, 12, 17, 10, 20)));
		// After the last hour of the day the next month's day comes
		assertEquals(at(2027, 1, 17, 0, 15), hourly.nextRunTime(at(2026, 12, 17, 23, 30)));
	}

	@Test
	public void dayOfYearRunsOncePerYearAndBadTriggersGiveNoCalendar()
	{
		// The parameters are day, month, hour and minute. The start on 26 December is past this
		// year's 25th, so the next run falls in 2027.
		fCalendar christmas = fCalendar.createCalendar(trigger("DayOfYear", "25", "12", "9", "0"));
		assertEquals(at(2027, 12, 25, 9, 0), christmas.nextRunTime(at(2026, 12, 26, 0, 0)));
		// 29 February exists only in leap years, so from March 2026 the first match is 2028.
		fCalendar leap = fCalendar.createCalendar(trigger("DayOfYear", "29", "2", "0", "0"));
		assertEquals(at(2028, 2, 29, 0, 0), leap.nextRunTime(at(2026, 3, 1, 0, 0)));

		// A non-numeric mask, too few parameters for DayOfMonth and an unknown trigger name each
		// give null, not an exception.
		assertNull(fCalendar.createCalendar(trigger("DayOfWeek", "x", "9", "0")));
		assertNull(fCalendar.createCalendar(trigger("DayOfMonth", "1")));
		assertNull(fCalendar.createCalendar(trigger("Counter", "1", "2", "3")));
	}
}
