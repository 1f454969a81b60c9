package com.zalvavio.nirvana.server.webSockets;

import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;

/**
 * Defines the constants used for the jsons protocol 
 */
public final class wConstants {

    /**
     * A debug flag to enable extra debug information
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("ajax");
    
    /**
     * The name of the default group
     */
    public static final byte[] sDefaultDataGroupName = convertString("global");
    /** 1 */
    public static final byte[] sInit = asciiEncode(1);
    /** 2 */
    public static final byte[] sAddSub = asciiEncode(2);
    /** 3*/
    public static final byte[] sKeepAliveStart = asciiEncode(3);
    /** 5 */
    public static final byte[] sAddBatchSub = asciiEncode(5);
    /** 8*/
    public static final byte[] sHandleJSONEvents = asciiEncode(8);
    /** 10*/
    public static final byte[] sSetResourceAlias = asciiEncode(10);
    /** 14 */
    public static final byte[] sPublish = asciiEncode(14);
    /** 15 */
    public static final byte[] sRemoveSub = asciiEncode(15);
    /** 16 */
    public static final byte[] sSubscriberCommit = asciiEncode(16);
    /** 17 */
    public static final byte[] sSubscriberRollback = asciiEncode(17);
    /** 20 */
    public static final byte[] sTXPublish = asciiEncode(20);
    /** 24 */
    public static final byte[] sTXIsCommitted = asciiEncode(24);

    /** 30 */
    public static final byte[] sClose = asciiEncode(30);
    
    /**
     * The Data group message id
     */
    public static final byte[] sDataGroupEvent = asciiEncode(3);
    
    private static final byte[] sTrue = convertString("true");
    private static final byte[] sFalse = convertString("false");

    private static boolean enableLogging = false;

    private static long sTimeout = 60000L;

    private static byte[] convertString(String theString) {
        return fStringByteConverter.convert(theString);
    }

    /**
     * Get the enable logging property
     * 
     * @return true if logging of client calls enabled, default is false
     */
    public static boolean isEnableLogging() {
        return enableLogging;
    }

    /**
     * Setting this to true will log client calls
     * 
     * @param aEnableLogging
     *            enable or disable logging of client calls
     */
    public static void setEnableLogging(boolean aEnableLogging) {
        enableLogging = aEnableLogging;
    }

    /**
     * Get timeout for reading from connections
     * 
     * @return timout in ms
     */

    public static long getTimeout() {
        return sTimeout;
    }

    /**
     * Set timeout for reading from connection
     * 
     * @param aTimeout
     *            timeout in ms
     */
    public static void setTimeout(long aTimeout) {
        sTimeout = aTimeout;
    }

    /**
     * Integer to ASCII
     * 
     * @param aVal
     *            Integer to be converted
     * @return fAsciiEncoded integer
     */
    public static byte[] asciiEncode(int aVal) {

        return fAsciiEncoder.encodeInt(aVal);
    }

    private final static int lSize = String.valueOf(Long.MIN_VALUE).length();

    /**
     * Long to ASCII
     * 
     * @param aVal
     *            Long to be converted
     * @return fAsciiEncoded Long
     */
    public static byte[] asciiEncode(long aVal) {
        byte[] myVal = new byte[lSize];
        int startPos = fAsciiEncoder.encodeLong(aVal, myVal);
        byte[] toReturn = new byte[myVal.length - startPos];
        System.arraycopy(myVal, startPos, toReturn, 0, myVal.length - startPos);
        return toReturn;
    }

    /**
     * Double to ASCII
     * 
     * @param aVal
     *            Double to be converted
     * @return fAsciiEncoded Double
     */
    public static byte[] asciiEncode(double aVal) {

        return fAsciiEncoder.encodeDouble(aVal);
    }

    /**
     * Float to ASCII
     * 
     * @param aVal
     *            Float to be converted
     * @return fAsciiEncoded Float
     */
    public static byte[] asciiEncode(float aVal) {

        return fAsciiEncoder.encodeFloat(aVal);
    }

    /**
     * Short to ASCII
     * 
     * @param aVal
     *            Short to be converted
     * @return fAsciiEncoded Short
     */
    public static byte[] asciiEncode(short aVal) {

        return fAsciiEncoder.encodeInt(aVal);
    }

    /**
     * Boolean to ASCII
     * 
     * @param aVal
     *            Boolean to be converted
     * @return fAsciiEncoded Boolean
     */
    public static byte[] asciiEncode(boolean aVal) {
        return aVal ? sTrue : sFalse;
    }

    private wConstants() {
    }
}
