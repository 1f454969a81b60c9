/*
 * Holds the client recovery settings, thread pool size and events per block, in static fields
 * shared by every instance and read through the static getters. getEntries reports the current
 * values as two entries. configure applies updated items by key, and also resizes the recovery
 * daemon's active queue when the pool size changes.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;

import java.util.Iterator;

public class cRecoveryConfig extends cBaseConfig implements fConfigurationListener
{

    public static final String sName = "RecoveryDaemon";
    /**
     * Both settings are static, so a configure call on any instance changes what
     * getRecoveryPoolSize and getBlockSize return everywhere.
     */
    private static int myRecoveryPoolSize = 4;
    private static int myBlockSize = 500;

    public cRecoveryConfig()
    {
        super(sName,"Client Recovery",false,true);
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
       cConfigEntry[] myArray = new cConfigEntry[2];
       // The entries are built from the current static values, so after configure has run they
       // report the applied settings rather than the defaults.
       myArray[0] = new cConfigEntry( "ThreadPool", Integer.toString(myRecoveryPoolSize), "Number of threads to use for client recovery", "", 1, 1, Long.MAX_VALUE, false );
       myArray[1] = new cConfigEntry( "EventsPerBlock", Integer.toString(myBlockSize), "The number of events to send in one block", "", 1, 1, Long.MAX_VALUE, true );
       return myArray;
    }

    public void configure( fConfigObject updatedObject )
    {
        Iterator myIt = updatedObject.getObjects().iterator();
        while ( myIt.hasNext() )
        {
            fConfigObjectItem myObj = (fConfigObjectItem) myIt.next();
            // Each item has its own try, so a value that fails to convert is skipped, its setting
            // keeps the old value and later items are still applied.
            try
            {
                if(myObj.getKey().equalsIgnoreCase("ThreadPool"))
                {
                    // The static is assigned before the queue is resized, so if the daemon call
                    // throws, getRecoveryPoolSize already returns the new size.
                    myRecoveryPoolSize = myObj.getValueAsInt();
                    cRecoveryDaemon.getDaemon().getActiveQueue().setMaxSize(myRecoveryPoolSize);
                }
                else if(myObj.getKey().equalsIgnoreCase("EventsPerBlock"))
                {
                    myBlockSize = myObj.getValueAsInt();
                }
            }catch(Exception e)
            {
            }
        }
    }
    public static int getBlockSize()
    {
        return myBlockSize;
    }

    public static int getRecoveryPoolSize()
    {
        return myRecoveryPoolSize;
    }

}
