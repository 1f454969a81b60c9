package com.zalvavio.nirvana.nAdminAPI;

/**
 * A realm thread busy with a scheduled task, and how long it has run.
 */
public class nThreadEntry
{
    private final String myName;
    private final int myExecutionTime;

    public nThreadEntry(String aName, int aExecutionTime)
    {
        myName = aName;
        myExecutionTime = aExecutionTime;
    }

    public String getName()
    {
        return myName;
    }

    /**
     * @return how long the thread has run its current task, in ms
     */
    public int getExecutionTime()
    {
        return myExecutionTime;
    }
}
