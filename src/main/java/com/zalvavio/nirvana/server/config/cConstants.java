package com.zalvavio.nirvana.server.config;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cUserRequestHandler;

/**
 * Process-wide settings held in static fields; many are mutable and are written by
 * cConstantConfig.configure while the server runs.
 */
public class cConstants extends nConstants
{

    public static final int scNormalMode = 0;
    public static final int scPJavaMode = 1;

    /**
     * Must stay above sAllowACLOverride. Static fields initialise in declaration order, and
     * sAllowACLOverride reads this through isCloudyRealm(), which would still return false if this
     * line came later.
     */
    private static boolean isCloudyRealm = setup();

    /**
     * Constant for main loop going up or down
     */
    public static boolean sCanRunFlag = true;

    public static boolean sStampDictionary = loadStampDictionary();
    /**
     * These three copy sStampDictionary once at class load, so they must be declared after it.
     * Later changes to sStampDictionary do not reach them.
     */
    public static boolean sStampTime = sStampDictionary;
    public static boolean sStampHost = sStampDictionary;
    public static boolean sStampUser = sStampDictionary;
    public static boolean sHighPrecisionTimer = false;
    public static int sHPTIndex = 0;
    public static long sHPTScale = 1000000L;
    public static boolean sEnableRoundRobinChannel = false;
    public static boolean sEnableParallelFanout = true;
    public static boolean sEnableSystemTime = true;
    public static boolean sEnableVersion2Support = true;
    public static boolean sPublishExpiredAtStartup = true;
    public static boolean sSyncPrivateStores = false;
    public static boolean sDelayPublishOnCapacity = false;
    /** while true the publish handlers that check it (nHandler.checkPublishPaused) refuse publish requests */
    public static volatile boolean sPauseServerPublishing = false;

    /**
     * Starts as scNormalMode (0).
     */
    public static int sServerMode = 0;
    public static int sMyMaintThreshold = 50;
    public static int sQueueDeliveryPersistencePolicy = 1;
    /**
     * Time to wait between state saves
     */
    public static long myStateSaveInterval = 500l;
    public static long myPublishDelay = 1;
    public static long myPeakPublishDelay = 1;

    /**
     * Debug flag available to all
     */
    public static boolean debug = false;
    public static boolean veryVerboseDebug = false;

    /**
     * Copies only the initial value of debug; setting debug later leaves this unchanged.
     */
    public static boolean clusterDebug = debug;

    public static boolean isSharedDurableFilterBound = Boolean.parseBoolean(System.getProperty("QueuedSharedDurableFilterBound", "true"));

    public static boolean sFirstTimeRun = false;
    public static boolean sEnableACLAuditing = true;

    private static boolean sEnableSecurity = true;

    /**
     * Max no of connections that server can tolerate. MaxConn / MaxConnPerWorker
     */
    public static int sMaxNoOfConnections = -1;

    /**
     * Determines the size of the thread pool serving user requests.
     */
    public static int sConcurrentUserCount = 5;
    private static int sHandshakeTimeout = 5000;
    /**
     * Determines the BB size of server/client buffers
     */
    private static int sMaxBufferSize = 1024 * 1024;

    /**
     * Update interval for writing out status files
     */
    private static long STATUS_UPDATE_INTERVAL = Long.MAX_VALUE;

    /**
     * Update interval for broadcasting status events
     */
    private static long sStatusBroadcastInterval = 5000;

    /**
     * Time to wait between connection checks
     */
    public static long myConnectionDelay = 60000;

    /**
     * Time to wait before disconnecting an idle client
     */
    public static long myIdleSessionDelay = 300000;

    /**
     * Name of the audit channel
     */
    public static final String sMyAuditChannelName = "/RealmSpecific/NirvanaAudit";

    /**
     * Name of the timeout values channel
     */
    public static final String sMyTimeOutValuesChannelName = "/RealmSpecific/NirvanaTimeoutChannel";

    /**
     * Name of the delayed publish channel
     */
    public static final String sMyDelayChannelName = "/RealmSpecific/NirvanaDelayedChannel";
    /**
     * Name of the queue commit channel
     */
    public static final String sMyQueueCommitChannelName = "/RealmSpecific/NirvanaQueueCommitChannel";

    public static final String sMyQueueClusterCommitChannelName = "/RealmSpecific/NirvanaClusterQueueCommitChannel";

    /**
     * Name of the delayed publish channel that originate from the cluster
     */
    public static final String sMyDelayedClusterChannelName = "/RealmSpecific/NirvanaDelayedClusterChannel";
    /**
     * Name of the republish channel
     */
    public static final String sMyRepublishChanName = "/RealmSpecific/NirvanaRepublishChannel";
    /**
     * Name of the republish channel from the cluster
     */
    public static final String sMyRepublishClusterChanName = "/RealmSpecific/NirvanaRepublishClusterChannel";
    /**
     * Original event id
     */
    public static final byte[] original = "original".getBytes();
    /**
     * Event id
     */
    public static final byte[] eid = "eid".getBytes();
    /**
     * Channel name
     */
    public static final byte[] channelB = "channel".getBytes();
    /**
     * User attrs
     */
    public static final byte[] attr = "attr".getBytes();
    /**
     * Time to live
     */
    public static final byte[] ttl = "TTL".getBytes();
    /**
     * Message number
     */
    public static final String messageNoStr = "messageNo";
    /**
     * messageNo is built from messageNoStr, so the String and byte forms cannot differ. getBytes
     * uses the platform default charset, but the text here is ASCII, giving the same bytes under
     * any ASCII-compatible charset.
     */
    public static final byte[] messageNo = messageNoStr.getBytes();;
    /**
     * Persistence
     */
    public static final byte[] Persistance = "Persistance".getBytes();
    /**
     * Channel name
     */
    public static final byte[] ChannelName = "ChannelName".getBytes();
    /**
     * Number of events waiting
     */
    public static final byte[] NoEvents = "NoEvents".getBytes();

    public static final byte[] PubTime = "PubTime".getBytes();

    /*
     * Case sensitivity flag
     */
    protected static final boolean sCaseSensitive = loadCaseSensitive();

    /**
     * System Exit on Shutdown flag
     */
    public static boolean sSystemExitOnShutdown = true;

    /**
     * Enable Top Level Stats Publication
     */
    public static boolean sendTopLevelStats = false;

    public static boolean mySendPubEventsImmediately = true;

    /**
     * Allow users with full realm access to override ACLs
     */
    public static boolean sAllowACLOverride = isCloudyRealm();

    /**
     * Ignore the *@* permission for channels / queues if explicit ACLs exist.
     */
    public static boolean sIgnoreEveryoneUserIfExplicit = false;;

    public static boolean sShutdownActive = false;

    // Debug specific flags
    public static final boolean sJoinDebug = fEnvironment.isDebugEnabled("Join");

    // Store Types
    public static final int sServerStoreType = setServerStoreType();

    private static boolean setup()
    {
        // Only "true", in any case, marks the realm as cloudy; an absent property or any other
        // value gives false. This runs once, at class load.
        String cloudy = System.getProperty("CloudyRealm");
        if (cloudy != null)
        {
            if (cloudy.equalsIgnoreCase("true"))
            {
                fLogger.log.report(fLogger.sLog, "Startup: Realm is running within a virtual framework");
                return true;
            }
        }
        return false;
    }

    public static boolean isCloudyRealm()
    {
        return isCloudyRealm;
    }

    /**
     * Checks if the server is case sensitive
     * 
     * @return returns true if the server is case sensitive
     */
    public static boolean isCaseSensitive()
    {
        return sCaseSensitive;
    }

    /**
     * Reads the case sensitivity setting from the configuration properties
     * 
     * @return returns true unless caseSensitive is set to false
     */

    protected static boolean loadCaseSensitive()
    {
        try
        {
            // Read once, to initialise the final sCaseSensitive, so a property changed after class
            // load has no effect. An exception while reading falls through to true.
            if (fEnvironment.getConfigProps().getProperty("caseSensitive") == null)
            {
                return true;
            }
            else
            {
                return !fEnvironment.getConfigProps().getProperty("caseSensitive").equalsIgnoreCase("false");
            }
        }
        catch (Exception mEx)
        {

        }
        return true;
    }

    protected static boolean loadStampDictionary()
    {
        try
        {
            // Returns true unless the property reads "false" in any case. A missing property, or
            // an exception while reading configuration, also gives true.
            if (fEnvironment.getConfigProps().getProperty("StampDictionary") == null)
            {
                return true;
            }
            else
            {
                return !fEnvironment.getConfigProps().getProperty("StampDictionary").equalsIgnoreCase("false");
            }
        }
        catch (Exception mEx)
        {

        }
        return true;
    }

    private static int setServerStoreType()
    {
        // check if paged store is required
        int type = 3;
        try
        {
            // Only "true", in any case, selects 8. Any other value, and an exception while reading
            // the property, keep 3. This runs once, for the final sServerStoreType.
            if (Boolean.valueOf(fEnvironment.getProperty("UsePaged", "false")).booleanValue())
            {
                type = 8;
            }
        }
        catch (Exception ex)
        {

        }

        return type;
    }

    public static int getMaxBufferSize()
    {
        return sMaxBufferSize;
    }

    public static boolean enableSecurityHandshake()
    {
        return sEnableSecurity;
    }

    public static void setEnableSecurityHandshake(boolean aEnableSecurity)
    {
        sEnableSecurity = aEnableSecurity;
    }

    public static void setMaxBufferSize(int maxBufferSize)
    {
        // All three assignments go together. Setting sMaxBufferSize alone would leave
        // cUserRequestHandler and fBufferedEventManager at the old size.
        sMaxBufferSize = maxBufferSize;
        cUserRequestHandler.setBufferSize(sMaxBufferSize);
        fBufferedEventManager.setFactoryBufferSize(sMaxBufferSize);
    }

    public static long getStatusUpdateInterval()
    {
        // A negative value stored by any path reads back as Long.MAX_VALUE, the same value as the
        // field's initial one.
        if (STATUS_UPDATE_INTERVAL < 0)
        {
            STATUS_UPDATE_INTERVAL = Long.MAX_VALUE;
        }
        return STATUS_UPDATE_INTERVAL;
    }

    public static void setStatusUpdateInterval(long interval)
    {
        // Zero and negative intervals are stored as Long.MAX_VALUE, so the -1 that cConstantConfig
        // passes for a one-day setting ends up there too.
        if (interval > 0)
        {
            STATUS_UPDATE_INTERVAL = interval;
        }
        else
        {
            STATUS_UPDATE_INTERVAL = Long.MAX_VALUE;
        }
    }

    public static long getStatusBroadcastTime()
    {
        return sStatusBroadcastInterval;
    }

    /**
     * Stored without a range check; the 2000 ms minimum is only declared in cConstantConfig's
     * entry.
     */
    public static void setStatusBroadcastTime(long time)
    {
        sStatusBroadcastInterval = time;
    }

    public static int getConcurrentUserCount()
    {
        return sConcurrentUserCount;
    }

    /**
     * Get Max no of connection that server can serve
     * 
     * @return the maximum number of connections
     */
    public static int getMaxNoOfConnections()
    {
        return sMaxNoOfConnections;
    }

    public static int getHandshakeTimeout()
    {
        return sHandshakeTimeout;
    }

    public static void setHandshakeTimeout(int aTimeout)
    {
        sHandshakeTimeout = aTimeout;
    }

    public static long getConnectionDelay()
    {
        return myConnectionDelay;
    }
}
