/*
 * Provides one static logger shared by code in this protocols package.
 */
package com.zalvavio.nirvana.server.plugins.protocols;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

public class Constants
{
	/**
	 * Named by package, not class, so entries share one logger name.
	 */
	public static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
}
