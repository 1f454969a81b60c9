package com.zalvavio.foundation.logger;

import java.io.PrintStream;

/**
 * Helpers working on fLogging loggers.
 */
public class fLoggerUtils
{
	private fLoggerUtils()
	{
	}

	/**
	 * Sends a logger's output to the given stream instead of the shared log, keeping its level.
	 * @param aLogger the logger to redirect
	 * @param aStream where its lines go from now on
	 */
	public static void redirectLogger(fLogging aLogger, PrintStream aStream)
	{
		aLogger.redirect(aStream);
	}
}
