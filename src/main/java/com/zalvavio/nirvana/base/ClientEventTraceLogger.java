package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;

/**
 * The trace logger of a store as the client sees it (nAbstractChannel.getTraceLogger): messages
 * carry the name of the class that logs them, and go to the client API's logger.
 */
public class ClientEventTraceLogger extends StoreLogger
{
	private final fLogging myLogger;
	private final String myStoreName;

	public ClientEventTraceLogger(fLogging aLogger, String aStoreName)
	{
		super(aLogger, aStoreName);
		myLogger = aLogger;
		myStoreName = aStoreName;
	}

	public boolean isTraceEnabled()
	{
		return myLogger.isTraceEnabled();
	}

	public boolean isInfoEnabled()
	{
		return myLogger.isInfoEnabled();
	}

	public boolean isWarnEnabled()
	{
		return myLogger.isWarningEnabled();
	}

	public void trace(String aMessage, String aClassName)
	{
		myLogger.trace(format(aMessage, aClassName));
	}

	public void trace(String aMessage, String aClassName, Throwable aThrowable)
	{
		myLogger.trace(format(aMessage, aClassName), aThrowable);
	}

	public void info(String aMessage, String aClassName)
	{
		myLogger.info(format(aMessage, aClassName));
	}

	public void warn(String aMessage, String aClassName)
	{
		myLogger.warn(format(aMessage, aClassName));
	}

	public void warn(String aMessage, String aClassName, Throwable aThrowable)
	{
		myLogger.warn(format(aMessage, aClassName), aThrowable);
	}

	private String format(String aMessage, String aClassName)
	{
		return "[" + aClassName + "] [" + myStoreName + "] " + aMessage;
	}
}
