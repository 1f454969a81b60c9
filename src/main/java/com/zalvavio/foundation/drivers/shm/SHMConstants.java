/*
 * Shared values for the shared-memory driver: the timeout poll period, an accept file size with
 * field offsets inside it, a debug switch, and three state codes.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.utils.fEnvironment;

public class SHMConstants
{
    public static final long sTimeOutPoll = 10000l;
    public static final int sAcceptFileSize = 8192;
    public static final int sCommandPos = 0;
    public static final int sRandomId = 9;
    public static final int sNameLenPos = 17;
    public static final int sNamePos = 25;
    /**
     * Evaluated once when the class initialises, so later changes to the setting are not seen.
     */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("shm");

    public static final long idle = 0l;
    public static final long active = 1l;
    public static final long confirm = 2l;

}
