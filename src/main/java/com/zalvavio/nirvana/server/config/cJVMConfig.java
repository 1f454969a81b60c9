/*
 * Publishes the server's JVM-level settings as configuration entries and applies edited values
 * back to the components that own them. These settings cover the memory monitor, exit-on-error
 * behaviour, JMX, file I/O retries, thread dumps on exit and publisher throttling. getEntries
 * reads each current value from the memory manager, the application singleton, the request handler
 * or this class's static fields. configure walks the incoming items and writes each recognised key
 * back to the same owner. Memory thresholds are held as fractions by the memory manager but shown
 * and accepted here as whole percentages.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigException;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.vm.VMHelper;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.jmx.mJMXManager;

/**
 * Maintains JVM configuration properties
 *
 */
public class cJVMConfig extends cBaseConfig implements fConfigurationListener
{
    
    /**
     * Used both as the name passed to the base constructor and as the value getName returns.
     */
    public static String sName = "JVM Management";
    /**
     * Static and shared by every instance: assigned by setInitialDefaults or by configure, and
     * read by getEntries. It stays null until one of those assigns it.
     */
    public static String JMXServerURL;
    
   /**
   * Initialises the object
   */
    public cJVMConfig() { super(sName, "Java Virtual Machine Management configuration", false, false); }
    /**
     * 
     * {@inheritDoc}
     * @see com.zalvavio.nirvana.server.config.cBaseConfig#getName()
     */
    public String getName() { return sName; } 

    /**
     * 
     * {@inheritDoc}
     * @see com.zalvavio.nirvana.server.config.cBaseConfig#setInitialDefaults()
     */
    public void setInitialDefaults() 
    { 
        JMXServerURL = "service:jmx:rmi:///jndi/rmi://localhost:9997/server";
    }
    
    /**
     * 
     * {@inheritDoc}
     * @see com.zalvavio.nirvana.server.config.cBaseConfig#getEntries()
     */
    public cConfigEntry[] getEntries()
    {        
        Vector vector = new Vector();
        

        // The thresholds are fractions, so they are scaled to percentages for display. The int
        // cast truncates rather than rounds, so a fraction of 0.855 would show as 85.
        int mwarningThreshold = (int) (fMemoryManager.getInstance().getWarningThreshold()*100);
        int mEmergencyThreshold = (int) (fMemoryManager.getInstance().getEmergencyThreshold()*100);
        
        vector.add(new cConfigEntry("MemoryMonitoring",Integer.toString(fMemoryManager.getScheduledDelay()), 
                "Number of milliseconds between monitoing memory usage on the realm. Default is 2000.", 
                "If this value is too large then the realm will be slow to handle memory usage", 1, 60, 30000));
        vector.add(new cConfigEntry("WarningThreshold",Integer.toString(mwarningThreshold), 
                "The memory threshold when the server starts to scan for objects to release. Default is 85, i.e. 85%. ", 
                "If this value is small then the server will release objects too soon, resulting in a lower performing realm", 5, 40, 95));
        vector.add(new cConfigEntry("EmergencyThreshold",Integer.toString(mEmergencyThreshold), 
                "The memory threshold when the server starts to agressively scan for objects to release. Default is 94, i.e. 94%", 
                "If this value is too large the server may run out of memory", 5, 50, 99));       
        
        
        // Boolean settings are turned into the strings "true" or "false" by concatenating with an
        // empty string.
        vector.add(new cConfigEntry("ExitOnMemoryError",fBaseApplication.getApplication().exitOnMemoryError()+"", 
                "If true, the server will exit if it gets an out of memory exception. Default is true.", 
                "Setting this to false may result in unstable behavoiur if the server runs out of memory", 3, Long.MIN_VALUE, Long.MAX_VALUE));      

        vector.add(new cConfigEntry("ExitOnDiskIOError",fBaseApplication.getApplication().exitOnDiskError()+"", 
                "If true, the server will exit if it gets a I/O Exception. Default is true", 
                "Setting this to false may result in lost events if the server runs out of disk space", 3, Long.MIN_VALUE, Long.MAX_VALUE));      

        // Reports the static flag rather than whether the JMX manager is running. If the VM lacks
        // JMX support, configure never changes the flag and it stays at its false default.
        vector.add(new cConfigEntry("EnableJMX",sEnableJMX+"", 
                "Enable JMX beans within the server", 
                "If enabled the server will present JMX MBeans so it can be monitored by any compliant JMX client", 3, Long.MIN_VALUE, Long.MAX_VALUE));      

        vector.add(new cConfigEntry("JMXRMIServerURLString",JMXServerURL, 
                "JNDI Lookup URL for the JMX Server to use, Please refer to sun for more documentation of this URL", 
                "Please refer to sun for more documentation of this URL", 0, Long.MIN_VALUE, Long.MAX_VALUE));      
        vector.add(new cConfigEntry("IORetryCount",fBaseApplication.getApplication().getFileRetryCount()+"",
                "Number of times an file I/O operation will be attemptd before aborting", "", 1, 2, 100));
        vector.add(new cConfigEntry("IOSleepTime",fBaseApplication.getApplication().getFileTimeout()+"",
                "Time between disk I/O operations if it fails",
                "If this time is large then the server may become unresponsive for this time",
                1,100,60000));
        vector.add(new cConfigEntry("AutoThreadDumpOnExit",sAutoThreadDump+"",
                "Defines if a thread dump is produced when the server exits.",
                "", 3, Long.MIN_VALUE, Long.MAX_VALUE));
        vector.add(new cConfigEntry("ThrottleAllPublishersAtThreshold",cUserRequestHandler.isPublisherThrottlingEnabled()+"",
                "Defines if publishers will be throttled back when memory emergency threashold is reached",
                "", 3, Long.MIN_VALUE, Long.MAX_VALUE));  
        vector.add(new cConfigEntry("ExitOnInterfaceFailure",fBaseApplication.getApplication().getExitOnInterfaceFailure()+"",
                "If true and for any reason an interface cannot be started when the realm initialises, the realm will shutdown.",
                "", 3, Long.MIN_VALUE, Long.MAX_VALUE));


        // The raw Vector holds Objects, so each element is cast back while copying into a typed
        // array in insertion order.
        cConfigEntry[] result = new cConfigEntry[vector.size()];
        for (int x=0; x < result.length; x++)
        {
            result[x] = (cConfigEntry)vector.elementAt(x);
        }
        return result;
    }
    
    /**
     * 
     * {@inheritDoc}
     * @see com.zalvavio.foundation.configuration.fConfigurationListener#configure(com.zalvavio.foundation.configuration.fConfigObject)
     */
    public void configure(fConfigObject config)
    {
        // Items are handled one by one, and keys are matched case-insensitively. Keys that match
        // no branch are ignored.
        java.util.List<fConfigObjectItem> entryInt = config.getObjects();
        for (fConfigObjectItem anEntryInt : entryInt) {
            // The misspelled key is dropped from the config object. No branch below matches it, so
            // its value is never applied. A failure to remove it is swallowed.
            if (anEntryInt.getKey().equalsIgnoreCase("WarningThreashold")) {
                try {
                    config.removeKey(anEntryInt.getKey());
                }
                catch (fConfigException e) {
                    //Just a legacy check
                }
            }
            // Each item gets its own try, so one unparsable value is reported and the remaining
            // items are still applied.
            try {
                if (anEntryInt.getKey().equalsIgnoreCase("MemoryMonitoring")) {
                    fMemoryManager.setScheduledDelay(anEntryInt.getValueAsInt());
                } else if (anEntryInt.getKey().equalsIgnoreCase("WarningThreshold")) {
                    // Casting to float before dividing avoids integer division. For example, 85
                    // becomes 0.85f, whereas 85/100 in int arithmetic would give 0.
                    float wt = (float) anEntryInt.getValueAsInt()/100;
                    fMemoryManager.getInstance().setWarningThreshold(wt);
                } else if (anEntryInt.getKey().equalsIgnoreCase("EmergencyThreshold")) {
                    float wt = (float) anEntryInt.getValueAsInt()/100;
                    fMemoryManager.getInstance().setEmergencyThreshold(wt);
                } else if (anEntryInt.getKey().equalsIgnoreCase("ExitOnMemoryError")) {
                    fBaseApplication.getApplication().exitOnMemoryError(anEntryInt.getValueAsBoolean());
                } else if (anEntryInt.getKey().equalsIgnoreCase("ExitOnDiskIOError")) {
                    // The same flag is passed to two separate application setters, so both stay in
                    // step.
                    fBaseApplication.getApplication().exitOnDiskError(anEntryInt.getValueAsBoolean());
                    fBaseApplication.getApplication().setExitOnIOErrors(anEntryInt.getValueAsBoolean());
                } else if (anEntryInt.getKey().equalsIgnoreCase("JMXRMIServerURLString")) {
                    // Only stored in the static field; getEntries reports it from there.
                    JMXServerURL = anEntryInt.getValue();
                } else if (anEntryInt.getKey().equalsIgnoreCase("IORetryCount")) {
                    fBaseApplication.getApplication().setFileRetryCount(anEntryInt.getValueAsInt());
                } else if (anEntryInt.getKey().equalsIgnoreCase("IOSleepTime")) {
                    fBaseApplication.getApplication().setFileTimeout(anEntryInt.getValueAsInt());
                } else if (anEntryInt.getKey().equalsIgnoreCase("AutoThreadDumpOnExit")) {
                    // Stored in the static field that getEntries reports.
                    sAutoThreadDump = anEntryInt.getValueAsBoolean();
                } else if (anEntryInt.getKey().equalsIgnoreCase("ThrottleAllPublishersAtThreshold")) {
                    cUserRequestHandler.setPublisherThrottlingEnabled(anEntryInt.getValueAsBoolean());
                } else if (anEntryInt.getKey().equalsIgnoreCase("EnableJMX")) {
                    // On a VM without JMX support the item is ignored and sEnableJMX keeps its
                    // previous value.
                    if (VMHelper.supportsJMX()) {
                        sEnableJMX = anEntryInt.getValueAsBoolean();
                        // The first EnableJMX item only records the flag. Later items start or
                        // stop the manager to match it, and only when the manager's state differs
                        // from the requested one. A null manager instance means there is nothing
                        // to toggle.
                        if (!sFirstInit) {
                            mJMXManager mm = mJMXManager.getInstance();
                            if (mm != null) {
                                if (!sEnableJMX) {
                                    if (mm.isStarted())
                                        mm.stop();
                                } else {
                                    if (!mm.isStarted())
                                        mm.start();
                                }
                            }
                        }
                    }
                    // Cleared after any EnableJMX item, whether or not JMX is supported. If
                    // reading the boolean throws, this line is skipped and the flag stays set for
                    // the next call.
                    sFirstInit = false;
                } else if (anEntryInt.getKey().equalsIgnoreCase("ExitOnInterfaceFailure")) {
                    fBaseApplication.getApplication().setExitOnInterfaceFailure(anEntryInt.getValueAsBoolean());
                }
            }
            catch (Exception e){
                // Bad values are only logged to standard error, and the setting keeps its previous
                // value.
                System.err.println("Invalid value for configuration entry " + anEntryInt.getKey() + ": " + e);
            }
        }
    }
        /**
         * Defaults to true, so a thread dump is requested on exit unless configuration sets it to
         * false.
         */
        public static boolean sAutoThreadDump = true;
        /**
         * Defaults to false; only configure changes it, and only when the VM supports JMX.
         */
        public static boolean sEnableJMX = false;
        /**
         * True until configure has handled an EnableJMX item. While true, the JMX manager is left
         * untouched when the flag changes.
         */
        public static boolean sFirstInit = true;
   }
