/*
 * Holds the plugin manager's settings (thread limit, three log switches, read timeout) in static
 * fields, so every instance shares one set of values. With setPluginManager true, the constructor
 * loads the group named by sName through configure, which stores each value and pushes the log
 * switches and timeout into nPluginManager. With false, configure only updates the fields.
 * getEntries reports whatever configure last stored.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.nirvana.server.plugins.nPluginManager;

/**
 * Configurator for the plugins of this Realm server.
 */
public class cPluginConfig extends cBaseConfig implements fConfigurationListener {

    private static final long serialVersionUID = 1L;

    /**
     * Also the group name the constructor looks up in fConfigManager.
     */
    public static String                      sName                 = "Plugin Config";
    public static int                         sMyNumberOfPluginThreads;
    public static boolean                     enableAccessLog;
    public static boolean                     enableErrorLog;
    public static boolean                     enablePluginLog;
    public static int                         timeout;

    /**
     * Gates both the initial load in the constructor and every push into nPluginManager in
     * configure; false leaves nPluginManager untouched.
     */
    private final boolean setPluginManager;

    public cPluginConfig() {
        this(true);
    }

    public cPluginConfig(boolean setPluginManager) {
        super(sName, "Plugin configuration", false, false);
        this.setPluginManager= setPluginManager;
        if(setPluginManager)
            try {
                // A failure while loading the group is discarded, so the object is still built and
                // the fields keep their prior values.
                configure(fConfigManager.getGroup(sName));
            } catch (Exception e) {
            }
    }

    public String getName() {
        return sName;
    }

    @Override
    public void setInitialDefaults() {
        sMyNumberOfPluginThreads = 200;
        enableAccessLog = true;
        enableErrorLog = true;
        enablePluginLog = true;
        timeout = 30000;
    }

    @Override
    public cConfigEntry[] getEntries() {
        cConfigEntry[] entrys = new cConfigEntry[5];
        // The last two arguments bound each value; here a thread count of 10 to 10000, and for the
        // timeout 1000 to 30000.
        entrys[0] = new cConfigEntry("MaxNumberOfPluginThreads", "" + sMyNumberOfPluginThreads, "Maximum number of threads to allocate to the plugin manager", "This value sets the maximum number of clients that can connect to a plugin manager", 1, 10L, 10000L);
        entrys[1] = new cConfigEntry("EnableAccessLog", "" + enableAccessLog, "Defines if plugin access log produced", "", 3, Long.MIN_VALUE, Long.MAX_VALUE);
        entrys[2] = new cConfigEntry("EnableErrorLog", "" + enableErrorLog, "Defines if plugin error log produced", "", 3, Long.MIN_VALUE, Long.MAX_VALUE);
        entrys[3] = new cConfigEntry("EnablePluginLog", "" + enablePluginLog, "Defines if plugin status log produced", "", 3, Long.MIN_VALUE, Long.MAX_VALUE);
        entrys[4] = new cConfigEntry("PluginTimeout", "" + timeout, "Time in milliseconds that the plugin will read from a client", "If to small it may not load all of the clients requests", 1, 1000, 30000);
        return entrys;
    }

    @Override
    public void configure(fConfigObject object) {
        // Each item has its own try, so a value that makes getValueAsInt throw leaves only that
        // field unchanged while later items still apply.
        for(fConfigObjectItem item: object.getObjects())
            try {
                // Keys match case-insensitively; keys matching no branch are ignored.
                if (item.getKey().equalsIgnoreCase("MaxNumberOfPluginThreads"))
                    sMyNumberOfPluginThreads = item.getValueAsInt();
                else if (item.getKey().equalsIgnoreCase("EnableAccessLog")) {
                    // Only the text true, in any case, enables the log; any other value, such as
                    // yes or 1, disables it.
                    enableAccessLog = item.getValue().equalsIgnoreCase("true");
                    // When the manager has no such log yet, only the static flag changes.
                    if (setPluginManager && nPluginManager.getAccessLog() != null)
                        nPluginManager.getAccessLog().setLogging(enableAccessLog);
                } else if (item.getKey().equalsIgnoreCase("EnablePluginLog")) {
                    enablePluginLog = item.getValue().equalsIgnoreCase("true");
                    if (setPluginManager && nPluginManager.getPluginLog() != null)
                        nPluginManager.getPluginLog().setLogging(enablePluginLog);
                } else if (item.getKey().equalsIgnoreCase("EnableErrorLog")) {
                    enableErrorLog = item.getValue().equalsIgnoreCase("true");
                    if (setPluginManager && nPluginManager.getErrorLog() != null)
                        nPluginManager.getErrorLog().setLogging(enableErrorLog);
                } else if (item.getKey().equalsIgnoreCase("PluginTimeout")) {
                    // The timeout is also copied into nPluginManager.myDriverTimeout, whereas
                    // MaxNumberOfPluginThreads only updates the static field.
                    timeout = item.getValueAsInt();
                    if (setPluginManager)
                        nPluginManager.myDriverTimeout = timeout;
                }
            } catch (Exception ex) {
                // Do Nothing
            }
    }

}
