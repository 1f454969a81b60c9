package com.zalvavio.nirvana.nAdmin;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The scheduler configuration of a realm, as the realm sends it: the schedules it runs (each name
 * mapped to {subject, source, cluster wide "true"/"false"}), the help text for each task and
 * trigger, and the task and trigger names a schedule may use.
 */
public class nSchedulerConfiguration
{
    private final Hashtable<String, String[]> myCurrentConfig;
    private final Hashtable<String, Hashtable<String, String>> myHelp;
    private final Vector<String> myTasks;
    private final Vector<String> myTriggers;

    public nSchedulerConfiguration(Hashtable<String, String[]> aCurrentConfig, Hashtable<String, Hashtable<String, String>> aHelp, Vector<String> aTasks, Vector<String> aTriggers)
    {
        myCurrentConfig = aCurrentConfig == null ? new Hashtable<String, String[]>() : aCurrentConfig;
        myHelp = aHelp == null ? new Hashtable<String, Hashtable<String, String>>() : aHelp;
        myTasks = aTasks == null ? new Vector<String>() : aTasks;
        myTriggers = aTriggers == null ? new Vector<String>() : aTriggers;
    }

    public Hashtable<String, String[]> getCurrentConfig()
    {
        return myCurrentConfig;
    }

    public Hashtable<String, Hashtable<String, String>> getHelp()
    {
        return myHelp;
    }

    public Vector<String> getTasks()
    {
        return myTasks;
    }

    public Vector<String> getTriggers()
    {
        return myTriggers;
    }
}
