package com.zalvavio.foundation.logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out named loggers. All of them write through fLogger, so they share its output, level
 * and listeners, unless one is redirected (fLoggerUtils.redirectLogger).
 */
public class fLoggingFactory
{
	private static final ConcurrentHashMap<String, fLogging> myLoggers = new ConcurrentHashMap<String, fLogging>();

	private fLoggingFactory()
	{
	}

	/**
	 * @param aName the logger name, usually a package or class name
	 * @return the logger of that name, made on first use
	 */
	public static fLogging getLogger(String aName)
	{
		fLogging logger = myLoggers.get(aName);
		if (logger == null)
		{
			fLogging created = new fLogging(aName);
			logger = myLoggers.putIfAbsent(aName, created);
			if (logger == null)
			{
				logger = created;
			}
		}
		return logger;
	}

	/**
	 * @return true, as every logger is backed by the fLogger log
	 */
	public static boolean usingFLogger()
	{
		return true;
	}
}
