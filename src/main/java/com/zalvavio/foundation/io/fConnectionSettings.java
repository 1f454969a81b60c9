package com.zalvavio.foundation.io;

public class fConnectionSettings
{
    public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.22 $";
    private static int lowWMark = 1000;
    private static int highWMark = 3000;
    public static int pushWaitLimit = 200;
    public static int accessWaitLimit = 200;
    public static int queueBlockLimit = 500;
    public static int queueBlockWeighting = 5;

    public static int socketConnectionTimeout = 30000; //milliseconds

    public static long writeQueueMaxDelay = 1;

    /**
     * Write handler codes. fDefaultConnectionFactory sends the chosen code as one byte, so codes
     * must fit in a byte.
     */
    public static final int sDefaultWriteHandler = 0;
    public static final int sBufferedWriteHandler = 1;
    public static final int sDirectWriteHandler = 2;
    public static final int sPeakWriteHandler = 3;
    public static final int sFlushWriteHandler = 4;
    public static final int sQueuedWriteHandler = 5;

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    public static final long sIdleSessionDelay = 5 * 60 * 1000;

    /**
     * The write handler you want by default
     *
     * Defaults to WRITE_PEAK
     */
    public static int sMyWriteHandlerType = sPeakWriteHandler;

    /**
     * Enables or disables server overriding the write handler used by the client
     *
     * Defaults to TRUE
     */
    public static boolean sAllowWriteHandlerOverride = true;

    /**
     * The total number of events written per second above which all peak write handlers
     * are treated as being in a peak.
     *
     * To disable this set the value below to zero.
     */
    public static long sMyMaxNoOfEventsPerSecond = 100000;

    /**
     * The number of keep alive events that can be missed before connection is designated
     * as dead and closed.
     *
     * Defaults to 0 (disabled)
     */
    public static int sPermittedMissedKeepAlives = 0;

    /**
     * The alias to use in the keystore for client certificates for a single SSL connection.
     *
     * Default is null
     */
    public static String sCertificateAlias = null;

    public static void setSocketConnectTimeout(int aLimit)
    {
        socketConnectionTimeout = aLimit;
    }

    public static int getSocketConnectTimeout()
    {
        return socketConnectionTimeout;
    }

    /**
     * The setters store values as given, with no range check.
     */
    public static void setHWMark(int aLimit)
    {
        highWMark = aLimit;
    }

    public static void setLWMark(int aLimit)
    {
        lowWMark = aLimit;
    }

    public static void setBlockLimit(int aLimit)
    {
        queueBlockLimit = aLimit;
    }

    public static void setBlockWeighting(int aWeighting)
    {
        queueBlockWeighting = aWeighting;
    }

    public static void setAccessWaitLimit(int aLimit)
    {
        accessWaitLimit = aLimit;
    }

    public static void setPushWaitLimit(int aLimit)
    {
        pushWaitLimit = aLimit;
    }

    public static int getHWMark()
    {
        return highWMark;
    }

    public static int getLWMark()
    {
        return lowWMark;
    }

    public static int getPushWaitLimit()
    {
        return pushWaitLimit;
    }

    public static int getAccessWaitLimit()
    {
        return accessWaitLimit;
    }

    public static int getBlockLimit()
    {
        return queueBlockLimit;
    }

    public static int getBlockWeighting()
    {
        return queueBlockWeighting;
    }

    /**
     * boolean to determine whether RNSessions honour third party cookies
     */
    private static boolean honour3rdPartyCookies = true;

    /**
     *
     * sets whether an rn client should be responsible for holding onto 3rd party
     * cookies and making them available to clients in the same JVM.
     *
     * defaults to true.
     *
     * @param aFlag
     *
     */
    public static void setHonour3rdPartyCookies(boolean aFlag)
    {
        honour3rdPartyCookies = aFlag;
    }

    /**
     *
     * returns whether the rn client will be responsible for 3rd party cookies
     * defaults to true.
     *
     */
    public static boolean getHonour3rdPartyCookies()
    {
        return honour3rdPartyCookies;
    }
}
