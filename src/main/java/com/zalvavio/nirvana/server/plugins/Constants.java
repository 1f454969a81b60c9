package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Holds the logger shared by the plugins package.
 */
public class Constants {
    /** @exclude */
	public static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
}
