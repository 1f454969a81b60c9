package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.server.nConstants;

/**
 * Diverse constants used by Durable impls for logging etc.
 */
public class nDurableConstants {
	public final static String EXCLUSIVE_TYPE_STRING = "Exclusive Durable";
	public final static String PRIORITY_TYPE_STRING = "Priority Durable";
	public final static String SHARED_QUEUE_TYPE_STRING = "Shared Durable Queue";
	public final static String SERIAL_TYPE_STRING = "Serial Durable";
	public final static String SHARED_TYPE_STRING = "Shared Durable";


    /**
     * Log info.
     *
     * @param message the message
     */
    public static void log(String message)
    {
        // Messages without a level are logged at INFO.
        log(fLogLevel.INFO,message);
    }

    /**
     * Log.
     *
     * @param level the level
     * @param message the message
     */
    public static void log(fLogLevel level, String message)
    {
        // Every durable message gets the "Durable>" prefix.
        nConstants.logger.report(level, "Durable>"+message);
    }

    /**
     * Log.
     *
     * @param exception the exception
     */
    public static void log(Throwable exception)
    {
        log(fLogLevel.INFO, exception);
    }

    /**
     * Log.
     *
     * @param level the level
     * @param exception the exception
     */
    public static void log(fLogLevel level, Throwable exception)
    {
        // The prefixed message is logged first, then the exception itself at the same level.
        nConstants.logger.report(level,"Durable>"+exception.getMessage());
        nConstants.logger.report(level,exception);
    }
}
