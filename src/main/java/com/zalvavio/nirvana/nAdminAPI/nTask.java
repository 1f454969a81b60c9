package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;

import java.util.Queue;

/**
 * A task of a realm scheduler, such as Logger.report("text"): the task (Logger), the function or
 * object it works on (report) and its parameters ("text").
 */
public class nTask
{
    private final fMetaTask myTask;
    private final boolean isCalendar;

    /**
     * @param aCalendar true if the task belongs to a calendar trigger
     */
    public nTask(fMetaTask aTask, boolean aCalendar)
    {
        myTask = aTask;
        isCalendar = aCalendar;
    }

    /**
     * @return the task's name up to its first dot
     */
    public String getTask()
    {
        String name = myTask.getName();
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * @return the task's name after its first dot, or an empty string
     */
    public String getTaskFunction()
    {
        String name = myTask.getName();
        int dot = name.indexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the arguments, comma separated
     */
    public String getTaskParameter()
    {
        Queue<String> params = myTask.getParameters(null);
        if (myTask.getName().indexOf('.') >= 0)
        {
            params.poll(); // the function, given first
        }
        StringBuilder sb = new StringBuilder();
        while (!params.isEmpty())
        {
            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(params.poll());
        }
        return sb.toString();
    }

    public boolean isCalendar()
    {
        return isCalendar;
    }

    public String toString()
    {
        return myTask.toString();
    }
}
