/*
 * Bridges server configuration and the shared nEventFlowControlManager singleton, which holds the
 * flow control on/off switch and three wait-time thresholds. getEntries reads the manager's
 * current values into display entries, and configure writes values from a config object back onto
 * the same singleton, so both directions act on one shared state.
 */
package com.zalvavio.nirvana.server.config;

import java.util.Iterator;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.server.events.nEventFlowControlManager;

/**
 * 
 * Access the configuration to enable / disable the server protection features
 * Such as flow control.
 */
public class cProtectionConfig extends cBaseConfig implements fConfigurationListener
{
    /**
     * Passed to the superclass constructor and returned by getName, so both report the same
     * section name.
     */
    public static final String sName = "Server Protection";
    
    /**
     * These four keys name the entries built in getEntries and are matched without regard to case
     * in configure.
     */
    private static final String sEnableString = "EnableFlowControl";
    private static final String sFlowControlWaitTimeOne = "FlowControlWaitTimeOne";
    private static final String sFlowControlWaitTimeTwo = "FlowControlWaitTimeTwo";
    private static final String sFlowControlWaitTimeThree = "FlowControlWaitTimeThree";
    
    public cProtectionConfig()
    {
        super(sName, "Server Protection configuration" , false, true);
    }

    public void setInitialDefaults()
    {
    }
    
    public cConfigEntry[] getEntries()
    {
        Vector<cConfigEntry> myEntries = new Vector<cConfigEntry>();
        // The current state is turned into text by string concatenation, so an enabled manager
        // yields the value "true".
        myEntries.add(new cConfigEntry(sEnableString,nEventFlowControlManager.getInstance().isEnabled() + "","Enables flow control of producer connections","When enabled this feature will allow the Server Protection feature to flow control connections considered Producers",3,Long.MIN_VALUE,Long.MAX_VALUE,false));
        // Threshold One is paired with the longest wait and Three with the shortest, so the
        // numbering runs opposite to the order in which the levels apply. Each wait-time entry
        // declares a range of 0 to 120000.
        myEntries.add(new cConfigEntry(sFlowControlWaitTimeOne,nEventFlowControlManager.getInstance().getWaitTimeThresholdOne() + "","The time to hold a producing connection before processing their events, this is the longest level of waiting","Once the Server Protection feature has advised we must flow control producers then this is the last and longest level",2,0,120000l,true));
        myEntries.add(new cConfigEntry(sFlowControlWaitTimeTwo,nEventFlowControlManager.getInstance().getWaitTimeThresholdTwo() + "","The time to hold a producing connection before processing their events, this is the second level of waiting","Once the Server Protection feature has advised we must flow control producers then this is the second level",2,0,120000l,true));
        myEntries.add(new cConfigEntry(sFlowControlWaitTimeThree,nEventFlowControlManager.getInstance().getWaitTimeThresholdThree() + "","The time to hold a producing connection before processing their events, this is the first level of waiting and the shortest wait time","Once the Server Protection feature has advised we must flow control producers then this is the first level and shortest wait time",2,0,120000l,true));
        	
        // The array is sized to the vector, so the entries come back in the order they were added:
        // the switch first, then thresholds One, Two and Three.
        return myEntries.toArray(new cConfigEntry[myEntries.size()]);
    }

    public String getName()
    {
        return sName;
    }
    	
    public void configure(fConfigObject anObj)
    {
        // Each item is applied to the singleton as soon as it is read, so if a key appears twice
        // the later value wins, and keys matching none of the four are ignored.
        Iterator<fConfigObjectItem> myIter = anObj.getObjects().iterator();

        while(myIter.hasNext())
        {
            fConfigObjectItem myOption = myIter.next();                
            if (myOption.getKey().equalsIgnoreCase(sEnableString))
            {
                // Any item whose boolean reading is false turns flow control off rather than
                // leaving it as it was.
                if(myOption.getValueAsBoolean())
                {
                    nEventFlowControlManager.getInstance().enable();
                }
                else
                {
                    nEventFlowControlManager.getInstance().disable();
                }
            }   
            else if(myOption.getKey().equalsIgnoreCase(sFlowControlWaitTimeOne))
            {
                // The long value is passed on as read; this method does no range check against the
                // bounds declared in getEntries.
                nEventFlowControlManager.getInstance().setWaitTimeThresholdOne(myOption.getValueAsLong());
            }
            else if(myOption.getKey().equalsIgnoreCase(sFlowControlWaitTimeTwo))
            {
                nEventFlowControlManager.getInstance().setWaitTimeThresholdTwo(myOption.getValueAsLong());
            }
            else if(myOption.getKey().equalsIgnoreCase(sFlowControlWaitTimeThree))
            {
                nEventFlowControlManager.getInstance().setWaitTimeThresholdThree(myOption.getValueAsLong());
            }
        }
    }
}
