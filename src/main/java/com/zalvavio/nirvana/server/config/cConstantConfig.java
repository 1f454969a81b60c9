/*
 * Publishes a fixed set of realm-wide settings and applies changes to them. getEntries reads each
 * setting's current value live from static fields of cConstants and several driver, filter,
 * join-cache and memory classes, and returns them as config entries. configure walks the items of
 * a config object and writes each recognised key back into those same statics. The statics are the
 * only shared state, so a value applied by configure appears in the next getEntries call and
 * affects every other reader of those fields. Some keys are transformed on the way in, such as the
 * inverted GC flag, the high-precision scale index and the one-day status-update value.
 */
package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigObjectItem;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.filters.fEventRuleConstants;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.store.nJoinInfoCacheManager;

public class cConstantConfig extends cBaseConfig implements fConfigurationListener
{
    /**
     * Not final, and used both as the base config name passed by the constructor and as the value
     * returned by getName, so changing it before construction changes both.
     */
    public static String sName = "Global Values";
    /**
     * Static, so it is shared by every instance. It lets the system-property override in configure
     * apply at most once per class load.
     */
    private static boolean enableDNSLookupsInitial = true;

    public cConstantConfig()
    {
        // Passing sName keeps the base config's name equal to what getName returns.
        super(sName, "Nirvana Realm Global Configuration", false, true);
    }

    public String getName()
    {
        return sName;
    }

    /**
     * Left empty because every default already lives in the static initialisers of the classes
     * that getEntries reads.
     */
    public void setInitialDefaults()
    {
    }

    public cConfigEntry[] getEntries()
    {
        // Entries are appended in a fixed order, and the returned array keeps that order.
        Vector<cConfigEntry> myResults = new Vector<cConfigEntry>();

        // The "" + concatenation turns the boolean into the text "true" or "false". configure
        // reads that text back through getValueAsBoolean.
        myResults.add(new cConfigEntry("AllowRealmAdminFullAccess", "" + cConstants.sAllowACLOverride,
                                       "Any subject with Admin ACL applied has full access to all objects within the realm.",
                                       "If true then any user with the full realm access will have access to all channels and queues",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("CacheJoinInfoKeys", "" + nJoinInfoCacheManager.isEnabled(),
                                       "If enabled we cache join key information between events passed over joins. This reduces the number of objects created",
                                       "if this parameter is set to false then the server will create a new byte[] and string for each joined event",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        // The reported value is the negation of isEnableGC. configure negates it again, so reading
        // an entry and writing it back leaves the GC setting unchanged.
        myResults.add(new cConfigEntry("DisableExplicitGC", "" + (!fMemoryManager.getInstance().isEnableGC()),
                                       "If enabled the server will call the Garbage Collector at regular intervals to keep memory usage down",
                                       "If this is disabled then the garbage collection will be done soley by the JVM",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        // Reports the live static. If the system property in configure forced it to false, this
        // entry shows false even when the stored config said true.
        myResults.add(new cConfigEntry("EnableDNSLookups", "" + fConnectionDetails.sEnableReverseDNSLookups,
                                       "If enabled the server will attempt to perform a DNS lookup when a client connects to resolve the IP address to a hostname. In some instances this may slow down the initial connection.",
                                       "If enabled it may reduce performance on initial client connections",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        
        myResults.add(new cConfigEntry("ExtendedMessageSelector", "" + fEventRuleConstants.canSupportExtended(),
                                       "If true, allows the server to use the extended message selector syntax. Default is false. ",
                                       "If true enables string to numeric conversions within the message selector",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        // Read here as an int field. configure narrows the incoming long with an int cast before
        // storing it.
        myResults.add(new cConfigEntry("HTTPCookieSize", "" + fCookieGenerator.CookieSize,
                                       "The size in bytes to be used by nhp(s) cookies",
                                       "", 1, 14, 100));
        myResults.add(new cConfigEntry("NanoDelayBase", "" + fJDKHelper.sNanoMultiplier,
                                       "This number represents the number of nano seconds in a millisecond. Typically this is 1,000,000 however, it can be used to increase or decrease the internal delays used by Nirvana.",
                                       "If too large the response will slow down if too small CPU usage will be to high",
                                       2, 10000, 1000000));
        // The lower bound is fixed, so any positive scan rate can be applied.
        myResults.add(new cConfigEntry("NHPScanTime", Long.toString(fServerHTTPDriver.getScanRate()),
                                       "The number of milliseconds that the server will wait before scanning for client timeouts. Default is 5000, i.e. 5 seconds",
                                       "", 2, 1, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("NHPTimeout", Long.toString(fServerHTTPDriver.getTimeoutValue()),
                                       "The number of milliseconds the server will wait for client authentication. Default is 120000, i.e. 2 minutes.",
                                       "If this number is too large the server may have unwanted connections",
                                       2, 2000, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("OverrideEveryoneUser", "" + cConstants.sIgnoreEveryoneUserIfExplicit,
                                       "Override the *@* permission for channels / queues with explicit acl entry permissions.",
                                       "If set to true, the *@* permission is overridden for channels / queues if an explicit acl entry exists.",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("ServerTime", "" + cConstants.sEnableSystemTime,
                                       "Allow the server to send the current time to the clients. Default is true.",
                                       "If true allows the server to send the current time in milliseconds to the client",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("StampDictionary", "" + cConstants.sStampDictionary,
                                       "Place Nirvana details into the dictionary, default is false.", "If true adds additional overhead to the server/client",
                                       3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("StampTime", "" + cConstants.sStampTime, "Stamps the header with the current time (true/false)",
                                       "If true adds additional overhead to the server/client", 3, Long.MIN_VALUE,
                                       Long.MAX_VALUE));
        myResults.add(new cConfigEntry("StampTimeUseHPT", "" + cConstants.sHighPrecisionTimer,
                                       "If this is set to true then the server will use an accurate ms clock, if available, to stamp the dictionary",
                                       "This may impact overall performance when delivering events when latency is important", 3, Long.MIN_VALUE,
                                       Long.MAX_VALUE));
        // Index 0, 1 and 2 follow the order in the parameter list: Millisecond, Microsecond,
        // Nanosecond. configure maps each index to sHPTScale.
        myResults.add(new cConfigEntry("StampTimeUseHPTScale", "" + cConstants.sHPTIndex, "This has 3 values, milli, micro or nano accuracy", "<Parameters Millisecond, Microsecond, Nanosecond/>",
                                       4, 0, 2));
        myResults
                .add(new cConfigEntry("StampHost", "" + cConstants.sStampHost, "Stamps the header with the publishing host (true/false)", "If true adds additional overhead to the server/client",
                                      3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults
                .add(new cConfigEntry("StampUser", "" + cConstants.sStampUser, "Stamps the header with the publishing user (true/false)", "If true adds additional overhead to the server/client",
                                      3, Long.MIN_VALUE, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("StatusBroadcast", Long.toString(cConstants.getStatusBroadcastTime()),
                                       "The number of ms between status events being published. Default is 5000, i.e. every 5 seconds.", "A small number increases the server load",
                                       2, 2000, Long.MAX_VALUE));
        // The getter turns any negative stored interval into Long.MAX_VALUE. After the one-day
        // value is applied, this entry therefore shows 9223372036854775807, not -1.
        myResults.add(new cConfigEntry("StatusUpdateTime", Long.toString(cConstants.getStatusUpdateInterval()),
                                       "The number of ms between status events being written to disk. Status events provide a history of the realm's state, the default for this is Long.MAX_VALUE, i.e. never written to disk.",
                                       "A small number increases the server load", 2, 2000, Long.MAX_VALUE));
        myResults.add(new cConfigEntry("SendRealmSummaryStats", "" + cConstants.sendTopLevelStats, " \tIf true sends the realms status summary updates. Default is false.",
                                       "If enabled, sends the status every second", 3, Long.MIN_VALUE,
                                       Long.MAX_VALUE));
        // configure only applies this key while nRuntime.sEnableMultipleFactories is true.
        // Otherwise the entry still reports the current flag, but edits to it are dropped.
        myResults
                .add(new cConfigEntry("SupportOlderClients", "" + cConstants.sEnableVersion2Support, "Allow the server to support older clients. Default is true.",
                                      "If true then the server will support the older version 2 clients, requires Server restart to take effect",
                                      3, Long.MIN_VALUE, Long.MAX_VALUE));
        // Reads cConstants.myStateSaveInterval, whose class default is 500.
        myResults.add(new cConfigEntry("ServerStateFlush", "" + cConstants.myStateSaveInterval,
                                       "Specifies the time in milliseconds between scans to save the servers state files",
                                       "If this parameter is too large then data maybe lost if power to the machine is lost", 2, 50, 1000));
        // Copies the vector into an exactly sized array element by element, so callers get an
        // array whose length equals the number of entries added above.
        cConfigEntry[] arrayBack = new cConfigEntry[myResults.size()];
        for (int i = 0; i < myResults.size(); i++)
        {
            arrayBack[i] = myResults.elementAt(i);
        }
        return arrayBack;
    }

    public void configure(fConfigObject aObj)
    {
        // Each item is handled inside its own try block. A value that fails to parse skips only
        // that key, and the loop goes on to the next item.
        for (fConfigObjectItem myItem : aObj.getObjects())
        {
            try
            {
                // Keys are compared case-insensitively. The first matching branch wins, and keys
                // that match no branch are silently ignored.
                if (myItem.getKey().equalsIgnoreCase("StatusUpdateTime"))
                {
                    long myRate = myItem.getValueAsLong();
                    // Example: a stored 86400000 ms, one day, is rewritten to "-1" in the config
                    // object, and -1 is then passed on, which cConstants maps to Long.MAX_VALUE.
                    if (myRate == 86400000)
                    {
                        // a value of one day disables writing status events to disk
                        aObj.changeKeyValuePair(myItem.getKey(), "-1", true);
                        myRate = -1;
                        fLogger.log.report(fLogger.sAudit, "cConstants: Disabling status events being written to disk");
                    }
                    // cConstants.setStatusUpdateInterval stores Long.MAX_VALUE for zero or
                    // negative input, so -1 and 0 both end up as Long.MAX_VALUE.
                    cConstants.setStatusUpdateInterval(myRate);
                }
                else if (myItem.getKey().equalsIgnoreCase("StampDictionary"))
                {
                    // Only this flag changes. sStampTime, sStampHost and sStampUser were copied
                    // from sStampDictionary once at class load and are set independently by their
                    // own keys.
                    cConstants.sStampDictionary = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("StampTimeUseHPT"))
                {
                    cConstants.sHighPrecisionTimer = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("StampTimeUseHPTScale"))
                {
                    // The raw index is stored before the switch. An out-of-range value such as 5
                    // stays in sHPTIndex, and getEntries reports it, while sHPTScale falls back to
                    // 1000000.
                    cConstants.sHPTIndex = myItem.getValueAsInt();
                    switch (cConstants.sHPTIndex)
                    {
                        case 0:
                            // Index 0 gives 1000000, index 1 gives 1000 and index 2 gives 1. Each
                            // step is a factor of 1000 smaller.
                            cConstants.sHPTScale = 1000000L;
                            break;
                        case 1:
                            cConstants.sHPTScale = 1000L;
                            break;
                        case 2:
                            cConstants.sHPTScale = 1L;
                            break;
                        default:
                            cConstants.sHPTScale = 1000000L;
                            break;
                    }
                }
                else if (myItem.getKey().equalsIgnoreCase("StampTime"))
                {
                    cConstants.sStampTime = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("HTTPCookieSize"))
                {
                    // The long is cast to int, so a value above Integer.MAX_VALUE does not keep
                    // its numeric value.
                    fCookieGenerator.CookieSize = (int) myItem.getValueAsLong();
                }
                else if (myItem.getKey().equalsIgnoreCase("StampUser"))
                {
                    cConstants.sStampUser = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("StampHost"))
                {
                    cConstants.sStampHost = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("AllowRealmAdminFullAccess"))
                {
                    cConstants.sAllowACLOverride = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("OverrideEveryoneUser"))
                {
                    cConstants.sIgnoreEveryoneUserIfExplicit = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("ExtendedMessageSelector"))
                {
                    fEventRuleConstants.setSupportExtended(myItem.getValueAsBoolean());
                }
                else if (myItem.getKey().equalsIgnoreCase("SupportOlderClients") && nRuntime.sEnableMultipleFactories)
                {
                    // Reached only when the key matches and nRuntime.sEnableMultipleFactories is
                    // true. Otherwise the key falls through the rest of the chain, matches nothing
                    // and is ignored.
                    cConstants.sEnableVersion2Support = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("SendRealmSummaryStats"))
                {
                    cConstants.sendTopLevelStats = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("CacheJoinInfoKeys"))
                {
                    // Delegates to nJoinInfoCacheManager, whose isEnabled is what getEntries
                    // reports for this key.
                    nJoinInfoCacheManager.setEnabled(myItem.getValueAsBoolean());
                }
                else if (myItem.getKey().equalsIgnoreCase("ServerTime"))
                {
                    cConstants.sEnableSystemTime = myItem.getValueAsBoolean();
                }
                else if (myItem.getKey().equalsIgnoreCase("StatusBroadcast"))
                {
                    long temp = myItem.getValueAsLong();
                    // No bound is checked here. The value goes to cConstants unchanged, even
                    // though the entry lists 2000 among its numeric arguments.
                    cConstants.setStatusBroadcastTime(temp);
                }
                else if (myItem.getKey().equalsIgnoreCase("NHPTimeout"))
                {
                    long temp = myItem.getValueAsLong();
                    // Passed straight to the HTTP driver with no check, so any value that parses
                    // as a long is accepted.
                    fServerHTTPDriver.setTimeoutValue(temp);

                }
                else if (myItem.getKey().equalsIgnoreCase("NHPScanTime"))
                {
                    // Like NHPTimeout, the parsed long goes straight to the driver. getEntries
                    // reads the result back through getScanRate.
                    fServerHTTPDriver.setScanRate(myItem.getValueAsLong());
                }
                else if (myItem.getKey().equalsIgnoreCase("EnableDNSLookups"))
                {
                    // On the first EnableDNSLookups item after class load, a JVM property
                    // nrv.GlobalValues.EnableDNSLookups equal to "false", in any case, wins over
                    // the configured value. The null check comes first so equalsIgnoreCase is
                    // never called on a missing property.
                    if ((enableDNSLookupsInitial) && (System.getProperty("nrv.GlobalValues.EnableDNSLookups") != null) &&
                        (System.getProperty("nrv.GlobalValues.EnableDNSLookups").equalsIgnoreCase("false")))
                    {
                        fConnectionDetails.sEnableReverseDNSLookups = false;
                        // Writes "false" back into the config object so its stored value matches
                        // the forced runtime flag.
                        aObj.changeKeyValuePair(myItem.getKey(), "false", false);
                        // Clears the one-shot flag. Later configure calls then take the configured
                        // value through the else branch even if the property is still set.
                        enableDNSLookupsInitial = false;
                    }
                    else
                    {
                        // Normal path: the configured boolean is applied directly.
                        fConnectionDetails.sEnableReverseDNSLookups = myItem.getValueAsBoolean();
                    }
                }
                else if (myItem.getKey().equalsIgnoreCase("NanoDelayBase"))
                {
                    // Sets the nanosecond multiplier used by fJDKHelper directly, with no range
                    // check here.
                    fJDKHelper.sNanoMultiplier = myItem.getValueAsLong();
                }
                else if (myItem.getKey().equalsIgnoreCase("ServerStateFlush"))
                {
                    // The int read is widened into the long field myStateSaveInterval.
                    cConstants.myStateSaveInterval = myItem.getValueAsInt();
                }
                else if (myItem.getKey().equalsIgnoreCase("DisableExplicitGC"))
                {
                    // The flag is negated because the key means disable while fMemoryManager
                    // stores enable. For example, DisableExplicitGC=true calls setEnableGC(false).
                    fMemoryManager.getInstance().setEnableGC(!myItem.getValueAsBoolean());
                }
                else if (myItem.getKey().equalsIgnoreCase("SharedDurableFilterBound"))
                {
                    // A true value is accepted without any action, and a false value only produces
                    // warnings. The effective setting is cConstants.isSharedDurableFilterBound,
                    // read once from the QueuedSharedDurableFilterBound system property, and
                    // getEntries does not list this key.
                    if (!myItem.getValueAsBoolean())
                    {
                        fLogger.log.report(fLogger.sLog, "Configuration> WARNING :: Ignoring configuration value for SharedDurableFilterBound of false");
                        fLogger.log.report(fLogger.sLog,
                                           "Configuration> WARNING :: To set QueuedSharedDurableFilterBound to false use the system property -DQueuedSharedDurableFilterBound=false instead");
                        fLogger.log.report(fLogger.sLog,
                                           "Configuration> WARNING :: The QueuedSharedDurableFilterBound setting is deprecated and will be removed in future releases");
                    }
                }
            }
            catch (Exception er)
            {
            	//we dont take action on any errors here as only invalid entries will be missed
            }
        }
    }
}
