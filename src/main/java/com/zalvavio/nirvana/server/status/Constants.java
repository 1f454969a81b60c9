package com.zalvavio.nirvana.server.status;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.server.nConstants;

public class Constants
{

    /**
     * Set once by the static block from the server's logger, and every log method here writes
     * through it.
     */
    private static fLogging logger;

    private final static String MODULE ="ServerStatus> ";

    public static final boolean sDebug = fEnvironment.isDebugEnabled("Status");

    /**
     * 
     * Write a throwable to the server log at INFO level
     * 
     * @param throwable the throwable to log
     */
    public static void log(Throwable throwable)
    {
        log(fLogLevel.INFO,throwable);
    }

    /**
     * 
     * Write a message, prefixed with the module name, to the server log
     * 
     * @param aLevel the log level
     * @param msg the message to log
     */
    public static void log(fLogLevel aLevel, String msg)
    {
        logger.report(aLevel,MODULE+msg);
    }

    public static boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    /**
     * Runs on class load, so the logger is in place before any log method can be called from
     * outside.
     */
    static
    {
        logger = nConstants.logger;
    }

    /**
     * Unlike the String overload, this one adds no module prefix.
     */
    public static void log(fLogLevel level, Throwable throwable)
    {
        logger.report(level,throwable);

    }
}
