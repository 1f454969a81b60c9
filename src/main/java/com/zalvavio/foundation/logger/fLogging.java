package com.zalvavio.foundation.logger;

import java.io.PrintStream;

/**
 * A named logger with levels (fLogLevel). It writes through the fLogger log, so the level, the
 * output, the history and the listeners are those of fLogger.log, unless the logger has been
 * redirected to a stream of its own, in which case they are its own.
 */
public class fLogging
{
	private final String myName;
	/** Set once redirected; until then the shared fLogger.log is used */
	private volatile fLogger myOwnLogger = null;

	fLogging(String aName)
	{
		myName = aName;
	}

	/**
	 * @return the name the logger was made with
	 */
	public String getName()
	{
		return myName;
	}

	private fLogger target()
	{
		fLogger own = myOwnLogger;
		return (own != null) ? own : fLogger.log;
	}

	synchronized void redirect(PrintStream aStream)
	{
		fLogger current = target();
		fLogger own = new fLogger();
		own.myPs = aStream;
		own.setLog(current.getLog());
		myOwnLogger = own;
	}

	/**
	 * @param aLevel the level of a message
	 * @return true when a message at that level would be written
	 */
	public boolean canLog(fLogLevel aLevel)
	{
		return target().getLog() <= aLevel.getLevel() || fLogger.isDebugEnabled();
	}

	public fLogLevel getLogLevel()
	{
		return fLogLevel.fromLevel(target().getLog());
	}

	/**
	 * Sets the threshold; messages below it are dropped
	 * @param aLevel the new threshold
	 */
	public void setLogLevel(fLogLevel aLevel)
	{
		target().setLog(aLevel.getLevel());
	}

	public void report(fLogLevel aLevel, String aMessage)
	{
		target().report(aLevel.getLevel(), aMessage);
	}

	public void report(fLogLevel aLevel, Throwable aThrowable)
	{
		target().report(aLevel.getLevel(), aThrowable);
	}

	private void report(fLogLevel aLevel, String aMessage, Throwable aThrowable)
	{
		if (canLog(aLevel))
		{
			report(aLevel, aMessage);
			report(aLevel, aThrowable);
		}
	}

	public boolean isTraceEnabled() { return canLog(fLogLevel.TRACE); }
	public boolean isDebugEnabled() { return canLog(fLogLevel.DEBUG); }
	public boolean isInfoEnabled() { return canLog(fLogLevel.INFO); }
	public boolean isWarningEnabled() { return canLog(fLogLevel.WARN); }
	public boolean isErrorEnabled() { return canLog(fLogLevel.ERROR); }

	public void trace(String aMessage) { report(fLogLevel.TRACE, aMessage); }
	public void trace(Throwable aThrowable) { report(fLogLevel.TRACE, aThrowable); }
	public void trace(String aMessage, Throwable aThrowable) { report(fLogLevel.TRACE, aMessage, aThrowable); }

	public void debug(String aMessage) { report(fLogLevel.DEBUG, aMessage); }
	public void debug(Throwable aThrowable) { report(fLogLevel.DEBUG, aThrowable); }
	public void debug(String aMessage, Throwable aThrowable) { report(fLogLevel.DEBUG, aMessage, aThrowable); }

	public void info(String aMessage) { report(fLogLevel.INFO, aMessage); }
	public void info(Throwable aThrowable) { report(fLogLevel.INFO, aThrowable); }
	public void info(String aMessage, Throwable aThrowable) { report(fLogLevel.INFO, aMessage, aThrowable); }

	public void warn(String aMessage) { report(fLogLevel.WARN, aMessage); }
	public void warn(Throwable aThrowable) { report(fLogLevel.WARN, aThrowable); }
	public void warn(String aMessage, Throwable aThrowable) { report(fLogLevel.WARN, aMessage, aThrowable); }

	public void error(String aMessage) { report(fLogLevel.ERROR, aMessage); }
	public void error(Throwable aThrowable) { report(fLogLevel.ERROR, aThrowable); }
	public void error(String aMessage, Throwable aThrowable) { report(fLogLevel.ERROR, aMessage, aThrowable); }

	public void fatal(String aMessage) { report(fLogLevel.FATAL, aMessage); }
	public void fatal(Throwable aThrowable) { report(fLogLevel.FATAL, aThrowable); }
	public void fatal(String aMessage, Throwable aThrowable) { report(fLogLevel.FATAL, aMessage, aThrowable); }

	/** Writes at LOG, the level that is always written */
	public void log(String aMessage) { report(fLogLevel.LOG, aMessage); }
	public void log(Throwable aThrowable) { report(fLogLevel.LOG, aThrowable); }
	public void log(String aMessage, Throwable aThrowable) { report(fLogLevel.LOG, aMessage, aThrowable); }

	public void addLogListener(fLogListener aListener)
	{
		target().addListener(aListener);
	}

	public void deleteLogListener(fLogListener aListener)
	{
		target().delListener(aListener);
	}

	public void clearLogListeners()
	{
		target().delAllListeners();
	}

	/**
	 * @param aListener told when the log file rolls
	 */
	public void addRollListener(fLogRollListener aListener)
	{
		fLogger.registerRollListener(aListener);
	}

	/**
	 * Rolls the log file, when the log writes to one
	 */
	public void rollLog()
	{
		fLogger.rollFile();
	}

	/**
	 * @return the last lines written, newest first
	 */
	public String[] getHistory()
	{
		return target().getHistory();
	}
}
