/*
 * Exposes and applies the timing and default settings for links between realms, stored as static
 * state behind getters and setters on the physical connection, keep-alive and remote interest
 * manager classes. getEntries reports the current values with their texts and bounds. configure
 * writes incoming items back by matching keys while ignoring case. Each item is handled inside its
 * own try block, so a value that fails to convert is skipped and does not stop the items after it.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.server.interest.nRemoteInterestManager;
import com.zalvavio.nirvana.server.io.nPhysicalConnection;
import com.zalvavio.nirvana.server.io.nPhysicalKeepAlive;

import java.util.Vector;

public class cInterRealmCommsConfig extends cBaseConfig implements fConfigurationListener
{
    
    public static String sName = "Inter-Realm Comms Config";
    
    public cInterRealmCommsConfig()
    {
        // The second argument is the descriptive text shown with this configuration group.
        super(sName, "Inter Realm Communictation configuration",false, false);        
    }
    
    public String getName()
    {
        return sName;
    }    
    
   
    /**
     * Does nothing; the values reported are whatever the static setters last stored.
     */
    public void setInitialDefaults()
    {
    }
    /**
     * Builds a fresh array on every call from the current getter values.
     */
    public cConfigEntry[] getEntries()
    {
        Vector v = new Vector();

        // The bounds for this entry run from 10,000 to 120,000 milliseconds, that is 10 to 120
        // seconds.
        v.add(new cConfigEntry("EstablishmentTime", "" + nPhysicalConnection.getEstablishmentTime(), "Time for an inter realm link to be initially established.", "This value should reflect the latency between nodes", 2, 10 * 1000, 120 * 1000));
        v.add(new cConfigEntry("MaximumReconnectTime", "" + nPhysicalConnection.getMaxTime(), "The maximum number of milliseconds to wait before trying to reestablish a connection.", "If too large will delay cluster formation", 2, 1 * 1000, 50 * 1000));
        v.add(new cConfigEntry("MinimumReconnectTime", "" + nPhysicalConnection.getMinTime(), "The minimum time to wait before establishing a connection.", "If this number is too high then it may impact on the network during outages", 2, 100, 10 * 1000));
        // The allowed range is 60,000 to 180,000 milliseconds, that is one to three minutes.
        v.add(new cConfigEntry("Timeout", "" + nPhysicalConnection.getDefaultTimeout(), "If no events received within this time limit the link is assumed dead and will be closed.", "If this limit is less than the keep alive time then the link will be closed for no reason", 2, 60 * 1000, 180 * 1000));

        v.add(new cConfigEntry("WriteDelayOnFail", "" + nPhysicalConnection.isDelayOnWrite(), "If true the comms will wait for the link to re establish.", "If true then all writes will be delayed until the link is reconnected or the timeout is reached", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        v.add(new cConfigEntry("WriteDelayTimeout", "" + nPhysicalConnection.getDelayWait(), "The maximum time to wait in a write of the link has dropped.", "If this number is too high then it may impact on the network during outages", 2, 1000, 60 * 1000));

        // The ping interval may range from 1,000 to 120,000 milliseconds.
        v.add(new cConfigEntry("KeepAliveInterval", "" + nPhysicalKeepAlive.getPingTime(), "Time interval where if nothing is sent a Keep Alive event is sent", "Used to detect if remote members are still up and functioning", 1, 1000, 120 * 1000));
        // The range 10,000 to 180,000 sits above most of the interval's range, but configure also
        // enforces reset time not below ping time when this key is applied.
        v.add(new cConfigEntry("KeepAliveResetTime", "" + nPhysicalKeepAlive.getResetTime(), "If nothing has been received for this time the connection is deemed closed", "This value must be larger than the KeepAliveInterval", 1, 10000, 180 * 1000));

        // Although the bounds are 0 and 1, configure reads this key with getValueAsBoolean.
        v.add(new cConfigEntry("ZoneDefaultCanSend", "" + nRemoteInterestManager.getDefaultCanSend(), "The default value that the interest manager will assign to canSend when a new channel is created.", "This value must be a boolean", 3, 0, 1));
        v.add(new cConfigEntry("ZoneDefaultCanRecv", "" + nRemoteInterestManager.getDefaultCanRecv(), "The default value that the interest manager will assign to canRecv when a new channel is created.", "This value must be a boolean", 3, 0, 1));
        
        // Copies the entries into a typed array in insertion order.
        cConfigEntry[] x = new cConfigEntry[v.size()];
        for (int i = 0; i < v.size(); i++)
            x[i] = (cConfigEntry) v.elementAt(i);
        return x;
    }
    
    public void configure(fConfigObject config)
    {
        for (fConfigObjectItem item : config.getObjects())
        {
            // The try is inside the loop, so one failing item does not stop the others.
            try
            {

                if (item.getKey().equalsIgnoreCase("MinimumReconnectTime"))
                {
                    nPhysicalConnection.setMinTime(item.getValueAsInt());
                    continue;
                }
                
                if (item.getKey().equalsIgnoreCase("MaximumReconnectTime"))
                {
                    nPhysicalConnection.setMaxTime(item.getValueAsInt());
                    continue;
                }
                
                if (item.getKey().equalsIgnoreCase("Timeout"))
                {
                    nPhysicalConnection.setDefaultTimeout(item.getValueAsInt());
                    continue;
                }
                
                if (item.getKey().equalsIgnoreCase("EstablishmentTime"))
                {
                    nPhysicalConnection.setEstablishmentTime(item.getValueAsInt());
                    continue;
                }
                
                if (item.getKey().equalsIgnoreCase("WriteDelayOnFail"))
                {
                    nPhysicalConnection.setDelayOnWrite(item.getValueAsBoolean());
                    continue;
                }
                if (item.getKey().equalsIgnoreCase("WriteDelayTimeout"))
                {
                    nPhysicalConnection.setDelayWait(item.getValueAsInt());
                    continue;
                }
                if (item.getKey().equalsIgnoreCase("KeepAliveInterval"))
                {
                    nPhysicalKeepAlive.setPingTime(item.getValueAsInt());
                    continue;
                }
                if (item.getKey().equalsIgnoreCase("KeepAliveResetTime"))
                {
                    // If the new reset time is less than the current ping time, it is raised to
                    // ping time plus 5000. For example, with a ping time of 60000 and a requested
                    // reset time of 30000, the stored value becomes 65000. The check uses whatever
                    // ping time is set when this item is reached, so a KeepAliveInterval item that
                    // comes later is not compared against it.
                    nPhysicalKeepAlive.setResetTime(item.getValueAsInt());
                    if(nPhysicalKeepAlive.getResetTime()<nPhysicalKeepAlive.getPingTime())
                        nPhysicalKeepAlive.setResetTime(nPhysicalKeepAlive.getPingTime()+5000);
                    continue;
                }
                if (item.getKey().equalsIgnoreCase("ZoneDefaultCanSend"))
                {
                    nRemoteInterestManager.setDefaultCanSend(item.getValueAsBoolean());
                    continue;
                }                
                if (item.getKey().equalsIgnoreCase("ZoneDefaultCanRecv"))
                {
                    nRemoteInterestManager.setDefaultCanRecv(item.getValueAsBoolean());
                    continue;
                }                                
                
            }
            catch (Exception e)
            {
               // The failing item is skipped and nothing is logged; earlier items stay applied.
               continue;
            }
        }
        
    }

}
