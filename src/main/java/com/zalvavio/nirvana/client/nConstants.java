/*
 * Holds the client's global tuning settings as static getters and setters, most of which only pass
 * values on to static state elsewhere: the base nConstants class, fConnectionSettings,
 * fDefaultSocketHelper, fPriorityQueueFactory, fThread, fLogger, fMemoryManager and
 * fEventRuleConstants. A value set here therefore lands in process-wide static fields of those
 * classes. It is not tied to one connection or session. Only the unacked-event limit is kept in
 * this class itself. The store-caching and JMS prefix flags are read from system properties on
 * every call rather than stored.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.jdk.fDefaultSocketHelper;
import com.zalvavio.foundation.drivers.proxy.fAuthFactory;
import com.zalvavio.foundation.filters.fEventRuleConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fThread;

/**
 * Static facade over settings owned by other classes. Where a setter has no check of its own, the
 * value reaches the target class unchanged.
 */
public class nConstants
{
    /** Logger of the client API */
    public static final com.zalvavio.foundation.logger.fLogging logger = com.zalvavio.foundation.logger.fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

    /**
     * Write handler codes. setWriteHandlerType accepts exactly these three values, 1 to 3.
     */
    public static final int sStandardWriteHandler = 3;

    public static final int sDirectWriteHandler = 2;

    public static final int sQueuedWriteHandler = 1;

    /**
     * Starts at -1 until setMaxUnackedEvents is called. Any int is accepted, because no range
     * check is made.
     */
    private static int maxUnackedEvents = -1;

    public static final void setWriteHandlerType( int sMyWriteHandlerType )
    {
        // The three cases fall through to one assignment, so 1, 2 and 3 are all stored. Any other
        // value, for example 5, hits default and leaves the current handler type unchanged without
        // an error.
        switch (sMyWriteHandlerType) {
            case sStandardWriteHandler:
                ;
            case sQueuedWriteHandler:
                ;
            case sDirectWriteHandler:
                fConnectionSettings.sMyWriteHandlerType = sMyWriteHandlerType;
            default:
                break;
        }
    }

    public static void honour3rdPartyCookies(boolean honour)
    {
        fConnectionSettings.setHonour3rdPartyCookies(honour);
    }

    public static boolean isHonouring3rdPartyCookies()
    {
        return fConnectionSettings.getHonour3rdPartyCookies();
    }

    public static int getWriteHandlerType()
    {
        return fConnectionSettings.sMyWriteHandlerType;
    }

    public static int getInitialConnectionTimeout()
    {
        // Passes through to the base nConstants, so reads and writes made here and there see the
        // same value.
        return com.zalvavio.nirvana.base.nConstants.getInitialConnectionTimeout();
    }

    public static void setInitialConnectionTimeout(final int timeout)
    {
        com.zalvavio.nirvana.base.nConstants.setInitialConnectionTimeout(timeout);
    }

    public static long getEVENTWAIT()
    {
        return com.zalvavio.nirvana.base.nConstants.getEVENTWAIT();
    }

    public static void setEVENTWAIT(final long wait)
    {
        com.zalvavio.nirvana.base.nConstants.setEVENTWAIT(wait);
    }

    public static long getKAWAIT()
    {
        return -1;
    }

    public static void setKAWAIT(final long wait)
    {
    }

    public static void setKeepAliveInterval(final long interval)
    {
        com.zalvavio.nirvana.base.nConstants.setKeepAliveInterval(interval);
    }

    public static long getKeepAliveInterval()
    {
        return com.zalvavio.nirvana.base.nConstants.getKeepAliveInterval();
    }

    /**
     * The subscription and connection queue water marks are forwarded unchanged. This class does
     * not check that a low mark stays below its high mark.
     */
    public static int getSubLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubLowWater();
    }

    public static void setSubLowWater(final int water)
    {
        com.zalvavio.nirvana.base.nConstants.setSubLowWater(water);
    }

    public static int getSubHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getSubHighWater();
    }

    public static void setSubHighWater(final int water)
    {
        com.zalvavio.nirvana.base.nConstants.setSubHighWater(water);
    }


    public static int getConnectionQueueHighWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueHighWater();
    }

    public static void setConnectionQueueHighWater(final int water)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueHighWater(water);
    }

    public static int getConnectionQueueLowWater()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionQueueLowWater();
    }

    public static void setConnectionQueueLowWater(final int water)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionQueueLowWater(water);
    }

    public static int getConnectionBlockWeighting()
    {
        return com.zalvavio.nirvana.base.nConstants.getConnectionBlockWeighting();
    }

    public static void setConnectionBlockWeighting(final int weighting)
    {
        com.zalvavio.nirvana.base.nConstants.setConnectionBlockWeighting(weighting);
    }


    public static void setBlockLimit(final int limit) 
    {
        com.zalvavio.nirvana.base.nConstants.setBlockLimit(limit);
    }

    public static void setAccessWaitLimit(final int limit)
    {
        com.zalvavio.nirvana.base.nConstants.setAccessWaitLimit(limit);
    }

    public static void setPushWaitLimit(final int limit)
    {
        com.zalvavio.nirvana.base.nConstants.setPushWaitLimit(limit);
    }

    public static int getPushWaitLimit() 
    {
        return com.zalvavio.nirvana.base.nConstants.getPushWaitLimit();
    }

    public static int getAccessWaitLimit()
    {
        return com.zalvavio.nirvana.base.nConstants.getAccessWaitLimit();
    }

    public static int getBlockLimit() 
    {
        return com.zalvavio.nirvana.base.nConstants.getBlockLimit();
    }

    /**
     * Goes to the static fLogger, so it changes logging for everything that uses that logger, not
     * just this package's logger field.
     */
    public static void setClientLogLevel(final int level)
    {
        fLogger.setLogLevel(level);
    }

    public static void enableDebug(final boolean enabled)
    {
        fLogger.setDebugEnabled(enabled);
    }

    public static boolean isDebugEnabled()
    {
        return fLogger.isDebugEnabled();
    }

    public static boolean attemptReconnectAfterAccessChange()
    {
        // Maps the client-side access-change name onto the base setting for revoked ACLs.
        return com.zalvavio.nirvana.base.nConstants.doReconnectAfterACLRevoked();
    }

    public static void setReconnectAfterAccessChange(final boolean reconnect)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectAfterACLRevoked(reconnect);
    }

    public static boolean attemptReconnectImmediately()
    {
        return com.zalvavio.nirvana.base.nConstants.getReconnectImmediately();
    }

    public static void setReconnectImmediately(final boolean immediately)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectImmediately(immediately);
    }

    public static long getReconnectInterval()
    {
        return com.zalvavio.nirvana.base.nConstants.getReconnectInterval();
    }

    public static void setReconnectInterval(final long interval)
    {
        com.zalvavio.nirvana.base.nConstants.setReconnectInterval(interval);
    }

    public static void setDefaultStoreCapacity(final int capacity)
    {
        // Writes the base public static field directly instead of calling a setter, so no
        // validation runs on this path and there is no matching getter here.
        com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY = capacity;
    }

    public static void setDefaultStoreTTL(final int ttl)
    {
        com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL = ttl;
    }

    public static void setPermittedKeepAlivesMissed(final int missed)
    {
        com.zalvavio.nirvana.base.nConstants.setPermittedKeepAlivesMissed(missed);
    }

    public static void setProxyAuthenticatorHelper(nProxyAuthenticatorHelper helper)
    {
        fAuthFactory.setUserAuthenticationCallback(helper);
    }
    
    public static nProxyAuthenticatorHelper getProxyAuthenticatorHelper()
    {
        // The cast assumes the installed callback is an nProxyAuthenticatorHelper. A null callback
        // casts to null, but a callback of another type set elsewhere would throw
        // ClassCastException.
        return (nProxyAuthenticatorHelper)fAuthFactory.getUserAuthenticationCallback();
    }

	/**
	 * Channel type codes, numbered 1 to 4.
	 */
	public static final int CHAN_RELIABLE = 1;

	public static final int CHAN_PERSISTENT = 2;

    public static final int CHAN_MIXED = 3;

    public static final int CHAN_SIMPLE = 4;


    /**
     * Channel mode codes start at 100, so a mode can't be mistaken for a channel type code.
     */
    public static final int CHAN_MODE_NORMAL = 100;

    public static final int CHAN_MODE_QUEUE = 101;

    public static final void setCertificateAlias( String sCertificateAlias )
    {
    	fConnectionSettings.sCertificateAlias = sCertificateAlias;
    }
    
    public static final void resetCertificateAlias( )
    {
    	// Restores the alias field to an empty string rather than null.
    	fConnectionSettings.sCertificateAlias = "";
    }
    
    public static final void setDataGroupQueueSize( final int size )
    {
    	if(size >=10 && size <=1000) 
    	{
        //the value is ignored
    	}
    }
    
    public static final int getDataGroupQueueSize()
    {
        return -1;
    }

    public static void setSocketReceiveBufferSize(int defaultReceiveBufferSize)
    {
        // The socket buffer sizes are kept in static fields of fDefaultSocketHelper and read back
        // by the matching getters. No bounds check is made here.
        fDefaultSocketHelper.defaultReceiveBufferSize = defaultReceiveBufferSize;
    }

    public static void setSocketSendBufferSize(int defaultSendBufferSize)
    {
        fDefaultSocketHelper.defaultSendBufferSize = defaultSendBufferSize;
    }
    
    public static int getSocketReceiveBufferSize()
    {
        return fDefaultSocketHelper.defaultReceiveBufferSize;
    }

    public static int getSocketSendBufferSize()
    {
        return fDefaultSocketHelper.defaultSendBufferSize;
    }

    public static void setEnabledPriorityQueues(boolean sPriorityQueuesEnabled)
    {
        fPriorityQueueFactory.sPriorityQueuesEnabled = sPriorityQueuesEnabled;
    }

    public static boolean getEnabledPriorityQueues()
    {
        return fPriorityQueueFactory.sPriorityQueuesEnabled;
    }

    public static void setPriorityQueueCount(int sPriorityQueueNumber)
    {
        // Only 1 to 10 inclusive are accepted. For example, 0 or 11 throws an
        // IllegalArgumentException with no message and leaves the stored count unchanged.
        if(sPriorityQueueNumber <1 || sPriorityQueueNumber >10)
            throw new IllegalArgumentException();
        
        // The count is stored even while priority queues are disabled, so it takes effect once
        // they are enabled.
        fPriorityQueueFactory.sPriorityQueueNumber = sPriorityQueueNumber;
    }

    public static int getPriorityQueueCount()
    {
        // Returns 0 whenever priority queues are disabled, whatever count is stored. For example,
        // a stored 5 with queues disabled gives 0.
        if(getEnabledPriorityQueues())
            return fPriorityQueueFactory.sPriorityQueueNumber;
        else
            return 0;
    }
    
    public static void setThreadReuseQueueSize(int sMyReuseSize)
    {
        // Stored as-is in the static reuse size field of fThread.
        fThread.sMyReuseSize = sMyReuseSize;
    }

    public static int getThreadReuseQueueSize()
    {
        return fThread.sMyReuseSize;
    }

    public static void setMaxUnackedEvents(int maxUnackedEvents)
    {
        nConstants.maxUnackedEvents = maxUnackedEvents;
    }

    public static int getMaxUnackedEvents()
    {
        return maxUnackedEvents;
    }

    public static void setEnableAutoGC(boolean enable)
    {
        // Goes through the fMemoryManager singleton, so the getter below reports the same
        // instance's flag.
        fMemoryManager.getInstance().setEnableGC(enable);
    }

    public static boolean getEnableAutoGC()
    {
        return fMemoryManager.getInstance().isEnableGC();
    }

    public static void setSupportExtendedFiltering(boolean support)
    {
        fEventRuleConstants.setSupportExtended(support);
    }

    public static boolean getSupportExtendedFiltering()
    {
        return fEventRuleConstants.canSupportExtended();
    }

    public static boolean allowStoreCaching()
    {
        // The property is read on each call, so changing it at runtime takes effect on the next
        // call. If it is unset, the default is true.
        String tmp = System.getProperty("allowStoreCaching","true");
        // parseBoolean returns true only for "true" in any letter case, so a value such as "yes"
        // gives false.
        return Boolean.parseBoolean(tmp);
    }

    public static boolean stripJMSMessageIdPrefix()
    {
        // Defaults to false when the property is absent.
        String tmp = System.getProperty("stripJMSMessageIdPrefix","false");
        return Boolean.parseBoolean(tmp);
    }

}
