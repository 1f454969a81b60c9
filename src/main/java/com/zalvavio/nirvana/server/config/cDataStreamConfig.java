/*
 * Holds data-stream and fanout tuning values as public static fields and links them to the
 * configuration store. The constructor can fetch the stored group named by sName and pass it to
 * configure, which matches each stored key case-insensitively and overwrites the matching static.
 * getEntries goes the other way and publishes the current values under the same key names. The
 * fields are static, so every instance shares them and each configure call overwrites earlier
 * values. Two keys write into nDataGroup and nDataGroupEngine statics rather than fields of this
 * class.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.server.fanout.nDataGroupEngine;

/**
 * 
 * This config object is responsible for configuration settings of data streams
 *
 */
public class cDataStreamConfig extends cBaseConfig implements fConfigurationListener
{
    /**
     * Group name used both to look up stored settings in the constructor and as the name getName
     * reports.
     */
    public static String sName = "Data Stream Config";

    /** Maximum size of the session Id used to uniquely identify the clients*/
    public static int sMaxCookieSize = 14;

    public static int sParallelFanoutThreshold = 50;

    public static boolean sOffloadMulticast = false;

    public static boolean sSendInitialMappingToAllClients = true;

	public static int sMinimumStreamsForEventFanoutCache = 4;

	public static int sMonitorTime = 10000;
    
    public cDataStreamConfig()
    {
        this(true);
    }
    
    /**
     * With loadFromFile false nothing is read and the statics keep whatever values they already
     * hold. With true, any exception from fetching or applying the group is caught and dropped, so
     * the statics stay as they were before the failing step.
     */
    public cDataStreamConfig(boolean loadFromFile)
    {
        super(sName,"Data Stream configuration parameters", false, false);
        if (loadFromFile)
        {
            try
            {
                configure(fConfigManager.getGroup(sName));
            }
            catch (Exception e)
            {

            }
        }
    }

    public void setInitialDefaults()
    {
       //Stub method
    }

    public String getName()
    {
        return sName;
    } 

    /**
     * Builds a new array on each call, so it shows the statics as they are at that moment. The key
     * names here must match, ignoring case, the ones configure tests, or a stored value would
     * never be applied.
     */
    public cConfigEntry[] getEntries()
    {
        cConfigEntry[] entrys = new cConfigEntry[7];
        entrys[0] = new cConfigEntry("MaxSessionIdSize", ""+sMaxCookieSize, "Maximum size of the session Id used to uniquely identify the clients", "", 5, 5, 30);
        entrys[1] = new cConfigEntry("ParallelFanoutThreshold",""+sParallelFanoutThreshold, "Number of streams when the server will use parallel fanout", "", 1,10,10000);
        entrys[2] = new cConfigEntry("MonitorTimer", ""+sMonitorTime, "Time interval in milliseconds to scan the data group configuration looking for idle / completed streams", "", 1, 1000, 120000);
        entrys[3] = new cConfigEntry("FanoutTraversalType", ""+nDataGroup.sFanoutTraversalType, "The method to use when traversing connections.", "<Parameters In Order,Round Robin, Reversed Order/>", 4,0,2);
        entrys[4] = new cConfigEntry("OffloadMulticastWrite",""+sOffloadMulticast,"If true then all multicast writes will be performed by the parallel fanout engine.", "", 3, 0, 1);
        entrys[5] = new cConfigEntry("FanoutTaskQueueSize", ""+nDataGroupEngine.sNoOfExecutorTasks, "Sets the number of tasks that the FanOut Executor will have outstanding","",1,32,1024);
        entrys[6] = new cConfigEntry("SendInitialMapping",""+sSendInitialMappingToAllClients,"When any stream registered client connect sends the entire DataGroup Name to Id mapping","",3,0,1);
        return entrys;
    }

    /**
     * Applies the first key that matches each stored item and ignores unknown keys; a repeated key
     * is applied each time it appears, so the last one wins. Each item has its own try, so a value
     * that fails to parse as an int or boolean skips only that item.
     */
    public void configure(fConfigObject configObject)
    {
        java.util.List<fConfigObjectItem> configs = configObject.getObjects();

        for (fConfigObjectItem item : configs)
        {
            try
            {
                if (item.getKey().equalsIgnoreCase("MaxSessionIdSize"))
                {
                    sMaxCookieSize = item.getValueAsInt();
                }
                else
                if (item.getKey().equalsIgnoreCase("ParallelFanoutThreshold"))
                {
                    sParallelFanoutThreshold = item.getValueAsInt();
                }
               else
                if (item.getKey().equalsIgnoreCase("MonitorTimer"))
                {
                     sMonitorTime = item.getValueAsInt();
                }
                else
                if (item.getKey().equalsIgnoreCase("FanoutTraversalType"))
                {
                     // The traversal type is stored first and then passed to setReverseSortOrder,
                     // so the data group ordering follows the new value; a parse failure skips
                     // both steps.
                     nDataGroup.sFanoutTraversalType = item.getValueAsInt();
                     nDataGroup.setReverseSortOrder(nDataGroup.sFanoutTraversalType);
                }                
                else
                if (item.getKey().equalsIgnoreCase("OffloadMulticastWrite"))
                {
                    sOffloadMulticast = item.getValueAsBoolean();
                }
                else
                if (item.getKey().equalsIgnoreCase("FanoutTaskQueueSize"))
                {
                    nDataGroupEngine.sNoOfExecutorTasks = item.getValueAsInt();
                }
                else
                if (item.getKey().equalsIgnoreCase("SendInitialMapping"))
                {
                    sSendInitialMappingToAllClients = item.getValueAsBoolean();
                }
            }
            catch (Exception ex)
            {
                
            }
        }
    }

}
