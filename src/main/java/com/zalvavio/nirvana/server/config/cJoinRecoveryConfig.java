/*
 * Holds the inter-realm join recovery settings in private statics that every instance shares and
 * the static getters read back. setInitialDefaults assigns defaults that depend on the memory
 * model, configure overwrites them from a list of key and value items, and getEntries reports the
 * current values as text. Some settings are also pushed to nRemoteJoinEventHandler as they are
 * applied, while the rest are only stored. Until one of the two setters runs, the getters return
 * Java's defaults of 0 and false.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.nirvana.server.join.nRemoteJoinEventHandler;

/**
 * Because all settings are static, configuring any instance changes what every caller of the
 * static getters sees.
 */
public class cJoinRecoveryConfig extends cBaseConfig implements fConfigurationListener
{

        public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.21 $";

        /**
         * the name of this configuration area
         */
        public static String sName = "Join Config";
        /**
         * These start as 0 (or false for the boolean) and stay there until setInitialDefaults or
         * configure assigns them.
         */
        private static int sMaxEventsPerBlock;
        private static int sMyMaxQueueSize;
        private static int sMyActivePoolSize;
        private static int sMyIdlePoolSize;
        private static boolean sMyLocalJoinQueued;
        private static int sMyRemoteJoinAckBatchSize;
        /**
         * Held in milliseconds, as the entry description for RemoteJoinAckInterval states.
         */
        private static int sMyRemoteJoinAckInterval;
        
        /**
         * Constructor
         */
        public cJoinRecoveryConfig() { super(sName, "Inter-Realm join configuration", false, false); }


        public String getName() { return sName; }
        
        /**
         * This returns the value configured under the key MaxEventsPerSchedule.
         */
        public static int getMaxEventsPerSchedule()
        {
            return sMaxEventsPerBlock;
        }
        
        public static int getMaxQueueSize()
        {
            return sMyMaxQueueSize;
        }
        
        public static int getActivePoolSize()
        {
            return sMyActivePoolSize;
        }
        
        public static int getIdlePoolSize()
        {
            return sMyIdlePoolSize;
        }

        public static int getRemoteJoinAckBatchSize()
        {
            return sMyRemoteJoinAckBatchSize;
        }

        public static int getRemoteJoinAckInterval()
        {
            return sMyRemoteJoinAckInterval;
        }

        /**
         * setInitialDefaults never assigns this flag, so it stays false unless configure receives
         * a case-insensitive "true".
         */
        public static boolean useQueuedLocalJoinHandler()
        {
            return sMyLocalJoinQueued;
        }

        public void setInitialDefaults()
        {
            // Memory model 0 gets half the event and queue limits: 25 and 50 instead of 50 and
            // 100. The pool sizes are set only in the other branch, so in model 0 they keep
            // whatever value they held, which is 0 if nothing has set them.
            if (fMemoryManager.getInstance().getMemoryModel() == 0)
            {
                sMaxEventsPerBlock = 25;
                sMyMaxQueueSize = 50;
            }
            else
            {
                sMaxEventsPerBlock = 50;
                sMyMaxQueueSize = 100;
                // Any model other than 0 takes this branch. For example, model 1 gives 50 events,
                // a queue of 100, 2 active threads and 1 idle thread.
                sMyActivePoolSize = 2;
                sMyIdlePoolSize = 1;
            }
            // These are set in both memory models. Remote join events are acknowledged after 10
            // events, and also every 100 milliseconds.
            sMyRemoteJoinAckBatchSize = 10;
            sMyRemoteJoinAckInterval = 100;
        }
        
        public cConfigEntry[] getEntries()
        {
            // The array length must equal the number of entries filled below. Otherwise slots stay
            // null or an index runs past the end.
            cConfigEntry[] entries = new cConfigEntry[7];
            // Values are read when this method is called, so calling it before any defaults or
            // configuration are applied reports 0 for every number and false for the flag.
            entries[0] = new cConfigEntry("MaxEventsPerSchedule", Integer.toString(sMaxEventsPerBlock),
                "Number of events that will be sent to the remote server in one run. Default is 50.",
                "A low number will increase the time to recover the remote server, a large number will impact other joins which are also in recovery", 1, 1, Long.MAX_VALUE);
            entries[1] = new cConfigEntry("MaxQueueSizeToUse",Integer.toString(sMyMaxQueueSize),
                    "The maximum events that will be queued on behalf of the remote server. Default is 100.",
                    "A low number increases the time for the remote server to recover, a large number increases the memory used for this server", 1, 1, Long.MAX_VALUE);
            entries[2] = new cConfigEntry("ActiveThreadPoolSize",Long.toString(sMyActivePoolSize), "The number of threads to be assigned for the join recovery. Default is 2.", "", 2, 1, Long.MAX_VALUE);
            entries[3] = new cConfigEntry("IdleThreadPoolSize",Integer.toString(sMyIdlePoolSize), "The number of threads to manage the idle and reconnection to remote servers. Default is 1.", "This number should be kept small", 1, 1, Long.MAX_VALUE);
            // The flag is reported as the text "true" or "false" from the stored value, which the
            // getter also returns.
            entries[4] = new cConfigEntry("UseQueuedLocalJoinHandler",Boolean.toString(sMyLocalJoinQueued), " \tSpecifies whether to use a queued join event handler. True will enable source channels and destination channels to be process events independently", "True will enable source channels and destination channels to be process events independently", 3, Long.MIN_VALUE, Long.MAX_VALUE);
            entries[5] = new cConfigEntry("RemoteJoinAckBatchSize",Integer.toString(sMyRemoteJoinAckBatchSize), "Events received through remote joins are acknowledged in batches. This property configures the batch size", "", 1, 1, Long.MAX_VALUE);
            entries[6] = new cConfigEntry("RemoteJoinAckInterval",Integer.toString(sMyRemoteJoinAckInterval), "In addition to the batch acknowledgement, remote join events get acknowledged every n milliseconds. This property configures this interval", "", 1, 1, Long.MAX_VALUE);
            return entries;
        }
        
        /**
         * setInitialDefaults assigns the same fields, apart from the queued-handler flag, so if it
         * runs after this method it replaces the configured values.
         */
        public void configure(fConfigObject config)
        {
            // Items are applied in list order, so when a key appears twice, the later item's value
            // is the one kept.
            java.util.List<fConfigObjectItem> entryInt = config.getObjects();
            for (fConfigObjectItem anEntryInt : entryInt) {
                // Each item has its own try. A value that fails to convert leaves only that
                // setting unchanged, and the loop continues with the next item. Keys not listed
                // below are ignored.
                try {
                    if (anEntryInt.getKey().equalsIgnoreCase("MaxEventsPerSchedule")) {
                        // The event, queue and active-pool sizes are pushed to
                        // nRemoteJoinEventHandler as well as stored. The idle-pool size and the
                        // acknowledgement settings below are only stored and read back through the
                        // static getters.
                        sMaxEventsPerBlock = anEntryInt.getValueAsInt();
                        // If getValueAsInt throws, neither the store nor the push happens, so the
                        // field and the handler keep the same value.
                        nRemoteJoinEventHandler.setMaxEventsPerBlock(sMaxEventsPerBlock);
                    } else if (anEntryInt.getKey().equalsIgnoreCase("MaxQueueSizeToUse")) {
                        sMyMaxQueueSize = anEntryInt.getValueAsInt();
                        nRemoteJoinEventHandler.setMaxQueueSize(sMyMaxQueueSize);
                    } else if (anEntryInt.getKey().equalsIgnoreCase("ActiveThreadPoolSize")) {
                        sMyActivePoolSize = anEntryInt.getValueAsInt();
                        // The pushed value is the one just stored, so the handler and
                        // getActivePoolSize agree after this item.
                        nRemoteJoinEventHandler.setActivePoolSize(sMyActivePoolSize);
                    } else if (anEntryInt.getKey().equalsIgnoreCase("IdleThreadPoolSize")) {
                        // Unlike the active pool size, this is not passed to
                        // nRemoteJoinEventHandler. Only getIdlePoolSize exposes it.
                        sMyIdlePoolSize = anEntryInt.getValueAsInt();
                    } else if (anEntryInt.getKey().equalsIgnoreCase("UseQueuedLocalJoinHandler")) {
                        // Only a case-insensitive "true" enables the queued handler. "false" and
                        // any other value both disable it.
                        if (anEntryInt.getValue().equalsIgnoreCase("true")) {
                            sMyLocalJoinQueued = true;
                        } else if (anEntryInt.getValue().equalsIgnoreCase("false")) {
                            sMyLocalJoinQueued = false;
                        } else {
                            sMyLocalJoinQueued = false;
                        }
                    } else if (anEntryInt.getKey().equalsIgnoreCase("RemoteJoinAckBatchSize")) {
                        // Stored without a range check, so zero or negative values reach
                        // getRemoteJoinAckBatchSize unchanged, even though the entry declares a
                        // minimum of 1.
                        sMyRemoteJoinAckBatchSize = anEntryInt.getValueAsInt();
                    } else if (anEntryInt.getKey().equalsIgnoreCase("RemoteJoinAckInterval")) {
                        // Also stored without a range check. A value such as 0 is kept as given
                        // and returned by getRemoteJoinAckInterval.
                        sMyRemoteJoinAckInterval = anEntryInt.getValueAsInt();
                    }
                }
                catch (Exception ignore) {
                }
            }
        }
}
