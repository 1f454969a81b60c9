package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A trigger of a realm scheduler with its tasks (run when it fires) and else tasks. Calendar
 * triggers (DayOfWeek(dayMask, hour, minute), DayOfMonth(day, hour, minute) and
 * DayOfYear(day, month, hour, minute), an hour of -1 meaning every hour) also give their days
 * and time.
 */
public class nTrigger
{
    /** Type of a calendar trigger that fires every hour */
    public static final int HOURLY = 0;
    public static final int DAY_OF_WEEK = 1;
    public static final int DAY_OF_MONTH = 2;
    public static final int DAY_OF_YEAR = 3;
    /** Type of a trigger that is no calendar */
    public static final int CONDITION = 4;

    private final fMetaTrigger myTrigger;
    private final List<String> myParameters;

    public nTrigger(fMetaTrigger aTrigger)
    {
        myTrigger = aTrigger;
        myParameters = new ArrayList<String>(aTrigger.getParameters(null));
    }

    public String getName()
    {
        return myTrigger.getName();
    }

    /**
     * @return the trigger's parameters, comma separated
     */
    public String getCondition()
    {
        StringBuilder sb = new StringBuilder();
        for (String s : myParameters)
        {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public boolean isCalendar()
    {
        return myTrigger.isCalendar();
    }

    /**
     * @return HOURLY, DAY_OF_WEEK, DAY_OF_MONTH, DAY_OF_YEAR or CONDITION
     */
    public int getType()
    {
        if (!isCalendar())
        {
            return CONDITION;
        }
        if ("-1".equals(getHour()))
        {
            return HOURLY;
        }
        if (getName().equalsIgnoreCase("DayOfWeek"))
        {
            return DAY_OF_WEEK;
        }
        return getName().equalsIgnoreCase("DayOfMonth") ? DAY_OF_MONTH : DAY_OF_YEAR;
    }

    /**
     * @return the hour (-1 for every hour), or null if no calendar trigger
     */
    public String getHour()
    {
        return fromEnd(1);
    }

    /**
     * @return the minute, or null if no calendar trigger
     */
    public String getMinutes()
    {
        return fromEnd(0);
    }

    /**
     * @return the day of the month, or null for a trigger on days of the week
     */
    public String getDay()
    {
        if (!isCalendar() || getName().equalsIgnoreCase("DayOfWeek"))
        {
            return null;
        }
        return myParameters.get(0);
    }

    /**
     * @return the month of a DayOfYear trigger, else null
     */
    public String getMonth()
    {
        return getName().equalsIgnoreCase("DayOfYear") ? myParameters.get(1) : null;
    }

    public boolean onSunday()
    {
        return onDay(0);
    }

    public boolean onMonday()
    {
        return onDay(1);
    }

    public boolean onTuesday()
    {
        return onDay(2);
    }

    public boolean onWednesday()
    {
        return onDay(3);
    }

    public boolean onThursday()
    {
        return onDay(4);
    }

    public boolean onFriday()
    {
        return onDay(5);
    }

    public boolean onSaturday()
    {
        return onDay(6);
    }

    /**
     * @return the tasks run when the trigger fires, as nTask
     */
    public Vector<nTask> getTasks()
    {
        return wrap(myTrigger.getTasks());
    }

    /**
     * @return the tasks run when the trigger's condition does not hold, as nTask
     */
    public Vector<nTask> getElseTasks()
    {
        return wrap(myTrigger.getElseTasks());
    }

    public String toString()
    {
        return myTrigger.toString();
    }

    /**
     * Bit 0 of a DayOfWeek trigger's day mask is Sunday.
     */
    private boolean onDay(int aDay)
    {
        if (!isCalendar() || !getName().equalsIgnoreCase("DayOfWeek"))
        {
            return false;
        }
        try
        {
            return (Integer.parseInt(myParameters.get(0)) & (1 << aDay)) != 0;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private String fromEnd(int aIndex)
    {
        if (!isCalendar() || myParameters.size() <= aIndex)
        {
            return null;
        }
        return myParameters.get(myParameters.size() - 1 - aIndex);
    }

    private Vector<nTask> wrap(Vector<fMetaTask> aTasks)
    {
        Vector<nTask> v = new Vector<nTask>();
        if (aTasks != null)
        {
            for (fMetaTask t : aTasks)
            {
                v.add(new nTask(t, isCalendar()));
            }
        }
        return v;
    }
}
