/*
 * Publishes the realm's logging settings as a list of config entries and applies updates to them.
 * getEntries reads current values from fLogger and from sEnableLog4J each time it runs, so every
 * listing shows live state rather than a stored copy. configure matches each incoming item's key,
 * ignoring case, and writes the value back into fLogger or sEnableLog4J. Every setting sits in
 * static fields, so all instances share the same values and an update made through one is seen by
 * all.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.logger.fLogger;

/**
 * Config handler for Logging configs
 *
 */
public class cLoggingConfig extends cBaseConfig implements fConfigurationListener
{

        /**
         * getName returns this name, and the constructor passes it to the base class as the
         * config's identifier.
         */
        public static final String sName = "Logging Config";

        /**
         * Constructor
         */
        public cLoggingConfig() { super(sName, "Nirvana Realm Logging Configuration", false, true); }

        /**
         * 
         * {@inheritDoc}
         * @see com.zalvavio.nirvana.server.config.cBaseConfig#setInitialDefaults()
         */
        public void setInitialDefaults()
        {
        }
        
        /**
         * 
         * {@inheritDoc}
         * @see com.zalvavio.nirvana.server.config.cBaseConfig#getEntries()
         */
        public cConfigEntry[] getEntries()
        {
            // The collection is untyped, so each element is cast back to cConfigEntry when the
            // array is filled below.
            Vector entries = new Vector();
            
            // The last two arguments give the advertised range, here 100 to Long.MAX_VALUE.
            // configure parses the value with Integer.valueOf, so a value above 2147483647 fails
            // to parse. The catch drops it and the old size stays.
            entries.add(new cConfigEntry("DefaultLogSize",fLogger.sDefaultLogSize+"", "The default size of the log in bytes", "This allows control of the maximum size of log files", 1, 100, Long.MAX_VALUE));
            // Appending "" turns the boolean into "true" or "false", and configure reads it back
            // with getValueAsBoolean.
            entries.add(new cConfigEntry("EmbedTag",fLogger.sEmbedTag+"", "Whether to include the type tag in the log message", "Used to control if the message tag is displayed in log messages", 3, Long.MIN_VALUE, Long.MAX_VALUE));
            // The eight tag entries read sNames in index order 0 to 7. configure writes them back
            // with the same indices through setLogTag, so the key-to-index mapping must match in
            // both places.
            entries.add(new cConfigEntry("customSuccessTag",fLogger.sNames[0]+"", "The tag to mark successful log entries with", "The tag to mark successful log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));
            entries.add(new cConfigEntry("customInformativeTag",fLogger.sNames[1]+"", "The tag to mark Informative log entries with", "The tag to mark Informative log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));            
            entries.add(new cConfigEntry("customWarningTag",fLogger.sNames[2]+"", "The tag to mark Warning log entries with", "The tag to mark Warning log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));            
            entries.add(new cConfigEntry("customFailureTag",fLogger.sNames[3]+"", "The tag to mark Failure log entries with", "The tag to mark Failure log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));                        
            entries.add(new cConfigEntry("customFatalTag",fLogger.sNames[4]+"", "The tag to mark Fatal log entries with", "The tag to mark Fatal log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));            
            entries.add(new cConfigEntry("customSecurityTag",fLogger.sNames[5]+"", "The tag to mark Security log entries with", "The tag to mark Security log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));                        
            entries.add(new cConfigEntry("customAuditTag",fLogger.sNames[6]+"", "The tag to mark Audit log entries with", "The tag to mark Audit log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));                        
            entries.add(new cConfigEntry("customLogTag",fLogger.sNames[7]+"", "The tag to mark Log log entries with", "The tag to mark Log log entries with", 0, Long.MIN_VALUE, Long.MAX_VALUE));                        
            entries.add(new cConfigEntry("RolledLogFileDepth",fLogger.sRolledLogFileDepth+"", "The number of log files to keep on disk when using log rolling. Oldest entries will be deleted when new files are created.", "The number of log files to keep, oldest log files will be removed when new files are created.", 1, 0, Long.MAX_VALUE));
            // Levels run from 0, the most verbose, to 7, the quietest. The current level is read
            // from fLogger each time entries are built.
            entries.add(new cConfigEntry("fLoggerLevel",fLogger.getLogLevel()+"", "The server logging level, between 0 and 7 with 0, indicating very verbose, and 7 inidicating very quiet. Default is 1.", "The more logging requested the more overhead on the server, <Parameters 0 - debug (Extremely high), 1 - Very High, 2 - High, 3 - Moderate, 4 - Quiet, 5 - Security Only, 6 - Audit Only, 7 - Essential logging only />", 4, 0, 7));
            // The listed value is the constant "1" and is not read from fLogger. A manager set
            // through configure is therefore not reflected in later listings.
            entries.add(new cConfigEntry("LogManager","1", "The Log manager to use", "Used to control the history and rolling of log files <Parameters ROLLING_OLD, ROLLING_DATE,ROLLING_NUMBER/>", 4, 0, 2));
            // Only the flag is stored here. Per its entry description, a restart is needed before
            // it takes effect.
            entries.add(new cConfigEntry("EnableLog4J",sEnableLog4J+"", "If enabled will intercept log messages and pass to Log4J as well", "This requires a restart before it will take effect", 3, Long.MIN_VALUE, Long.MAX_VALUE));

            // The array is sized from the finished collection, so it holds exactly the entries
            // added above.
            cConfigEntry[] eArray = new cConfigEntry[entries.size()];
            // The entries are returned in the order they were added above.
            for (int x=0; x< entries.size(); x++)
            {
                eArray[x] = (cConfigEntry)entries.elementAt(x);
            }
            return eArray;
        }

        /**
         * 
         * {@inheritDoc}
         * @see com.zalvavio.nirvana.server.config.cBaseConfig#getName()
         */
        public String getName() { return sName; }

        /**
         * Items are applied in the order getObjects returns them. If the same key appears twice,
         * the later value wins.
         */
        public void configure(fConfigObject config)
        {
            java.util.List<fConfigObjectItem> entryInt = config.getObjects();
            for (fConfigObjectItem anEntryInt : entryInt) {
                try {
                    // A key that matches none of the branches falls through with no effect and
                    // raises no error.
                    if (anEntryInt.getKey().equalsIgnoreCase("DefaultLogSize")) {
                        // The value is parsed from its string form. A non-numeric value throws, is
                        // caught below, and the log size keeps its previous value.
                        fLogger.sDefaultLogSize = Integer.valueOf(anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("EmbedTag")) {
                        fLogger.sEmbedTag = anEntryInt.getValueAsBoolean();
                    } else if (anEntryInt.getKey().equalsIgnoreCase("LogManager")) {
                        fLogger.setLogManager(anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customSuccessTag")) {
                        // Tags are written through setLogTag instead of assigning sNames directly.
                        // The index must match the one getEntries reads for the same key.
                        fLogger.setLogTag(0, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customInformativeTag")) {
                        fLogger.setLogTag(1, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customWarningTag")) {
                        fLogger.setLogTag(2, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customFailureTag")) {
                        fLogger.setLogTag(3, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customFatalTag")) {
                        fLogger.setLogTag(4, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customSecurityTag")) {
                        fLogger.setLogTag(5, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customAuditTag")) {
                        fLogger.setLogTag(6, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("customLogTag")) {
                        fLogger.setLogTag(7, anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("RolledLogFileDepth")) {
                        // Parsing works as for DefaultLogSize. A bad value leaves the previous
                        // depth in place.
                        fLogger.sRolledLogFileDepth = Integer.valueOf(anEntryInt.getValue());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("fLoggerLevel")) {
                        // No check against the advertised 0 to 7 range happens here. The int goes
                        // to setLogLevel as it was read.
                        fLogger.setLogLevel(anEntryInt.getValueAsInt());
                    } else if (anEntryInt.getKey().equalsIgnoreCase("EnableLog4J")) {
                        // The flag lives only in this class's static field, and getEntries reports
                        // it from here rather than from fLogger.
                        sEnableLog4J = anEntryInt.getValueAsBoolean();
                    }
                }
                catch (Exception ignore){
                }
            }
        }
        
        /**
         * The flag starts as false and is shared by all instances. Only configure changes it.
         */
        public static boolean sEnableLog4J = false;
}
