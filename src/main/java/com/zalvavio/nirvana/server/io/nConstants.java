package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.nirvana.base.nRuntime;

/**
 * Holds and Constants for IO Package
 * 
 *
 */
public class nConstants
{
    /**Switch to turn on and off stream logging */
    static boolean debugStreams = nRuntime.sDevelopersBuild;
    /** The logger for the IO Package*/
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
