/*
 * Exposes two on/off switches, one for system metrics and one for event memory monitoring, as
 * configuration entries, and applies incoming configuration items back to them. getEntries reads
 * the current flags from the fMetricManager and nEventMemoryUsage singletons to build the entries.
 * configure walks the items and pushes any matching values into those same singletons. Each key
 * string is written out in both methods, so renaming a key means changing it in both places.
 */
package com.zalvavio.nirvana.server.config;

import java.util.Iterator;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.metric.fMetricManager;
import com.zalvavio.nirvana.server.metric.nEventMemoryUsage;

/**
 * Keeps no state of its own. Values are read from and written to the fMetricManager and
 * nEventMemoryUsage singletons, so setInitialDefaults has nothing to set.
 */
public class cMetricConfig extends cBaseConfig implements fConfigurationListener
{
    public static final String sName = "Metric Config";
    public cMetricConfig()
    {
        super(sName, "Metric Management", false, true);
    }

    public String getName()
    {
        return sName;
    }

    public void setInitialDefaults()
    {
    }

    public cConfigEntry[] getEntries()
    {
        Vector<cConfigEntry> myEntries = new Vector<cConfigEntry>();
        // Appending the boolean to an empty string gives the text "true" or "false". configure
        // later reads that text back with getValueAsBoolean under the same key.
        myEntries.add(new cConfigEntry("EnableMetrics", fMetricManager.getInstance().isEnabled() + "","If set to true the server will make available system metrics (e.g. memory usage)","If set to true the server will make available system metrics (e.g. memory usage)",3,Long.MIN_VALUE,Long.MAX_VALUE,false));
        myEntries.add(new cConfigEntry("EnableEventMemoryMonitoring", nEventMemoryUsage.getInstance().isActive() + "","If set to true the server will make available memory usage","If set to true the server will make available memory usage",3,Long.MIN_VALUE,Long.MAX_VALUE,false));
        // The array is sized from the vector, so it holds exactly the two entries added above, in
        // that order.
        cConfigEntry[] entries = new cConfigEntry[myEntries.size()];
        for(int i=0;i<myEntries.size();i++)
        {
            entries[i] = myEntries.elementAt(i);
        }
        return entries;
    }

    /**
     * Unknown keys are ignored. If reading an item throws, that item leaves its singleton
     * unchanged and the loop moves on to the next item.
     */
    public void configure(fConfigObject anObj)
    {
        Iterator<fConfigObjectItem> myIter = anObj.getObjects().iterator();
        while(myIter.hasNext())
        {
            fConfigObjectItem myOption = myIter.next();
            try
            {
                // Matching ignores case, so an item keyed enablemetrics still updates the metric
                // manager.
                if (myOption.getKey().equalsIgnoreCase("EnableMetrics"))
                {
                    fMetricManager.getInstance().setEnabled(myOption.getValueAsBoolean());
                }
                else{
                    if (myOption.getKey().equalsIgnoreCase("EnableEventMemoryMonitoring"))
                    {
                        nEventMemoryUsage.getInstance().setActive(myOption.getValueAsBoolean());
                    }
                }
            }
            catch(Exception ce)
            {
            }
        }
    }
}
