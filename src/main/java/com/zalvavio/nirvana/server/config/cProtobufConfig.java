/*
 * Holds Protocol Buffer settings in static fields: descriptor input and output directories, the
 * descriptor refresh interval, event filtering and caching switches, and builder counts per
 * descriptor file. configure copies matching items into these fields, but does nothing while
 * enabled is false, which setEnabled controls. The two directory getters fill in defaults under
 * the server directory when no path is set. getEntries reads through those getters, so listing the
 * entries can itself store the defaults. Nothing here pushes values into other components; the
 * public fields are there to be read elsewhere.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Configurator for the Protocol Buffer descriptor handling and filtering of this Realm server.
 */
public class cProtobufConfig extends cBaseConfig implements fConfigurationListener {

    /**
     * Null or empty means unset; getProtobufDescSetOutDir replaces it with a default on first
     * read.
     */
    private static String     DescriptorSetFileOutputDir;

    private static String     DescriptorFilesInputDir;

    /**
     * Milliseconds, 60000 after setInitialDefaults.
     */
    public static int         updateDescriptorsInterval;

    /**
     * Builder counts per descriptor file for the global caches, 2 and 4 after setInitialDefaults.
     */
    public static int         minimumProtobufBuilders;
    public static int         maximumProtobufBuilders;

    /**
     * When false, configure returns before reading any item, so every field keeps its current
     * value.
     */
    public static boolean     enabled;

    public static String      sName                 = "Protobuf Config";

    /**
     * Initialised at declaration rather than in setInitialDefaults, so it starts true without that
     * call and is not reset by it.
     */
    public static boolean     filterProtobufEvents  = true;

    public static boolean     useChannelLevelProtobufCache = true;

    public static boolean     cacheEventFilter;

    public cProtobufConfig() {
        // Unlike cPluginConfig, the constructor loads nothing; values arrive only when configure
        // is called.
        super(sName, "Protocol Buffers config", false, true);
    }

    @Override
    public void setInitialDefaults() {
        updateDescriptorsInterval = 60000;
        cacheEventFilter = true;
        minimumProtobufBuilders = 2;
        maximumProtobufBuilders = 4;
        enabled = true;
    }

    @Override
    public cConfigEntry[] getEntries() {
        Vector vector = new Vector();
        // One try catching Throwable covers every addition: if building an entry fails, the
        // entries added before it are still returned and the rest are dropped.
        try {

            // Calling the getter here stores the default directory if none was set, so the listing
            // shows a concrete path.
            vector.add(new cConfigEntry("ProtobufDescriptorsInputDir", "" + getProtobufDescInDir(),
                    "The folder to search for Protocol Buffer descriptor files to parse incoming messages.",
                    "Set this directory to the location of your Protocol Buffer Descriptor files",
                    0, Long.MIN_VALUE, Long.MAX_VALUE));
            vector.add(new cConfigEntry("ProtobufDescriptorsOutputDir", "" + getProtobufDescSetOutDir(),
                    "The folder for the server to put the combined Protocol Buffer descriptor file for serving out to clients.",
                    "Set this directory to a directory of a file plugin that you wish the enterprise manager to connect to.",
                    0, Long.MIN_VALUE, Long.MAX_VALUE));
            vector.add(new cConfigEntry("FilterProtobufEvents", "" + filterProtobufEvents,
                    "Allows the server to filter on Protocol Buffers. Default is true",
                    "When set to true the server can filter Protocol Buffer events", 3, Long.MIN_VALUE,
                    Long.MAX_VALUE));
            vector.add(new cConfigEntry("useChannelLevelProtobufCache", "" + useChannelLevelProtobufCache,
                    "Use channel-level protobuf cache. If set to false, the global-level cache will be used.",
                    "Setting this will alter how prtobuf descriptors are cached. The server should be restarted after this change.",
                    3, 1000, Long.MAX_VALUE));
            vector.add(new cConfigEntry("UpdateDescriptorsInterval", "" + updateDescriptorsInterval,
                    "The time in milliseconds between checking the Protocol Buffer directory for updates. Default is 60000",
                    "Set this to how frequently you would like the server to check for new Protocol Buffer Descriptor files",
                    1, 1000, Long.MAX_VALUE));
            vector.add(new cConfigEntry("CacheEventFilter", "" + cacheEventFilter,
                    "Hold the Protocol Buffer filter cache in memory. Default true",
                    "This sets whether or not to store Protocol Buffer Indexes,to save memory or time",
                    3, 1000, Long.MAX_VALUE));
            vector.add(new cConfigEntry("MinimumProtobufBuilders", "" + minimumProtobufBuilders,
                    "The minimum amount of builders per descriptor file when using the globabl (non-channel) caches. Default 2",
                    "This sets the minimum threshold of builders per descriptor file",
                    2, 1, 99));
            vector.add(new cConfigEntry("MaximumProtobufBuilders", "" + maximumProtobufBuilders,
                    "The maximum amount of builders per descriptor file  when using the globabl (non-channel) caches. Default 4",
                    "This sets the maximum threshold of builders per descriptor file",
                    2, 1, 100));
        } catch (Throwable e) {
            // do nothing
        }
        // Copies the vector into a typed array, casting each element back to cConfigEntry.
        cConfigEntry[] entrys = new cConfigEntry[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            entrys[i] = (cConfigEntry) vector.elementAt(i);
        }
        return entrys;
    }

    public static String getProtobufDescInDir() {
        // Example: with no path or an empty one and a server directory of /opt/realm, this gives
        // /opt/realm/plugins/ProtobufDescriptors, which is kept for later calls.
        if (null == DescriptorFilesInputDir || DescriptorFilesInputDir.length() == 0)
            DescriptorFilesInputDir = fEnvironment.getServerDir() + "/plugins/ProtobufDescriptors";
        return DescriptorFilesInputDir;
    }

    private void setProtobufDescInDir(String dir) {
        // Stores the value as given; an empty string makes the next getter call fall back to the
        // default.
        DescriptorFilesInputDir = dir;
    }

    public static String getProtobufDescSetOutDir() {
        // Same lazy default as the input directory, but this path ends with a slash, e.g.
        // /opt/realm/plugins/htdocs/.
        if (null == DescriptorSetFileOutputDir || DescriptorSetFileOutputDir.length() == 0)
            DescriptorSetFileOutputDir = fEnvironment.getServerDir() + "/plugins/htdocs/";
        return DescriptorSetFileOutputDir;
    }

    private void setProtobufDescSetOutDir(String dir) {
        DescriptorSetFileOutputDir = dir;
    }

    public String getName() {
        return sName;
    }

    

    @Override
    public void configure(fConfigObject object) {
        // Checked once per call, so after setEnabled(true) items take effect only when configure
        // runs again.
        if(!enabled)
            return;
        // Each item has its own try, so a value that makes getValueAsInt or getValueAsBoolean
        // throw leaves only that field unchanged.
        for(fConfigObjectItem item: object.getObjects())
            try {
                // Keys match case-insensitively, so names such as FilterProtobufEvents from
                // getEntries match the spellings tested here; unmatched keys are ignored.
                if (item.getKey().equalsIgnoreCase("ProtobufDescriptorsInputDir")) {
                    setProtobufDescInDir(item.getValue());
                 }
                else if (item.getKey().equalsIgnoreCase("ProtobufDescriptorsOutputDir")) {
                    setProtobufDescSetOutDir(item.getValue());
                 }
                else if (item.getKey().equalsIgnoreCase("filterProtobufEvents"))
                    filterProtobufEvents = item.getValueAsBoolean();
                else if (item.getKey().equalsIgnoreCase("useChannelLevelProtobufCache"))
                    useChannelLevelProtobufCache = item.getValueAsBoolean();
                else if (item.getKey().equalsIgnoreCase("cacheEventFilter"))
                    cacheEventFilter = item.getValueAsBoolean();
                else if (item.getKey().equalsIgnoreCase("MinimumProtobufBuilders"))
                    minimumProtobufBuilders = item.getValueAsInt();
                else if (item.getKey().equalsIgnoreCase("MaximumProtobufBuilders"))
                    maximumProtobufBuilders = item.getValueAsInt();
                else if (item.getKey().equalsIgnoreCase("UpdateDescriptorsInterval"))
                    updateDescriptorsInterval = item.getValueAsInt();
            } catch (Exception ex) {
                // Do Nothing
            }
    }

    public static void setEnabled(boolean enabled) {
        // Only affects later configure calls; values already loaded remain.
        cProtobufConfig.enabled = enabled;
    }

}
