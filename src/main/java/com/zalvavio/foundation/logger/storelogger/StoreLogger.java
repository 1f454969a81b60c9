package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;

/**
 * Logger for the events of one store (channel or queue). Each line carries the store name and
 * the name of the class that wrote it.
 */
public class StoreLogger
{
	private final String myStoreName;
	private final fLogging myLogger;

	/**
	 * @param aLogger where the lines go
	 * @param aStoreName name of the store the lines are about
	 */
	public StoreLogger(fLogging aLogger, String aStoreName)
	{
		myLogger = aLogger;
		myStoreName = aStoreName;
	}

	public boolean isTraceEnabled() { return myLogger.canLog(fLogLevel.TRACE); }
	public boolean isInfoEnabled() { return myLogger.canLog(fLogLevel.INFO); }
	public boolean isWarnEnabled() { return myLogger.canLog(fLogLevel.WARN); }

	public void trace(String aMessage, String aClassName) { myLogger.report(fLogLevel.TRACE, format(aMessage, aClassName)); }
	public void info(String aMessage, String aClassName) { myLogger.report(fLogLevel.INFO, format(aMessage, aClassName)); }
	public void warn(String aMessage, String aClassName) { myLogger.report(fLogLevel.WARN, format(aMessage, aClassName)); }

	private String format(String aMessage, String aClassName)
	{
		return "[" + aClassName + "] [" + myStoreName + "] " + aMessage;
	}
}
