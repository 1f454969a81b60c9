/*
 * Holds the single logger, named after this package, that the handler classes here log through.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/** @exclude */
public class nConstants
{
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
}
