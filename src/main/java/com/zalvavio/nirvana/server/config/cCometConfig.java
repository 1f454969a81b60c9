/*
 * Defines the comet group of buffer size, connection timeout and a logging switch. Defaults are
 * read from the current comet driver and web-socket constants, and configure pushes the stored
 * values back through the same static setters.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.nirvana.server.webSockets.wConstants;

public class cCometConfig extends cBaseConfig implements fConfigurationListener
{
    public static String sName = "Comet Config";
    
    public cCometConfig()
    {
        super( sName , "Comet Configuration", false, true );
    }
    
    @Override
    public void setInitialDefaults()
    {
    }

    @Override
    public cConfigEntry[] getEntries()
    {
        Vector<cConfigEntry> configVector = new Vector<>();

        // Entries are added in order, so if building one throws, that entry and any after it are
        // missing while earlier ones are kept.
        try {
            configVector.add(new cConfigEntry("BufferSize", fBaseCometDriver.getBufferSize()+"", "The buffer size for comet request.", "Sets the buffer size for comet requests.", 1, 1024, 100 * 1024));//Min buffer size 1KB, Max buffer size 100KB
            // Checked as a long with a minimum of 10000.
            configVector.add(new cConfigEntry("Timeout", wConstants.getTimeout()+"", "The timeout for a comet connection.", "Sets the timeout for a comet connection.", 2, 10000, Long.MAX_VALUE));
            // Type 3 with the full long range, so validate never rejects it.
            configVector.add(new cConfigEntry("EnableLogging", wConstants.isEnableLogging()+"", "Enables logging of all comet queries ", "Enable logging of all comet queries, will impact server performance.", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        } catch (Throwable th) {
            // entries that fail to build are left out
        }

        cConfigEntry[] entryArr = new cConfigEntry[configVector.size()];

        for (int i = 0; i < configVector.size(); i++) {
            entryArr[i] = configVector.elementAt(i);

        }


        return entryArr;
    }

    public String getName()
    {
        return sName;
    }

    @Override
    public void configure(fConfigObject item)
    {
        // Keys match without regard to case; an item that fails to read is skipped and its setting
        // left as it was.
        for( fConfigObjectItem c: item.getObjects()) {
            
            try {
                if(c.getKey().equalsIgnoreCase("BufferSize")) {
                    fBaseCometDriver.setBufferSize( c.getValueAsInt() );
                }else if(c.getKey().equalsIgnoreCase("Timeout")) {
                    wConstants.setTimeout(c.getValueAsLong());
                }else if(c.getKey().equalsIgnoreCase("EnableLogging")) {
                    wConstants.setEnableLogging(c.getValueAsBoolean());
                }
            }catch (Exception e) {
                //- do nothing
            }
        }
    }

}
