package com.zalvavio.nirvana.server.cluster;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.server.config.nClusterConfig;

import java.io.File;
import java.io.IOException;

/**
 * Special logger for the cluster component.
 * If the cluster is configured to use a separate log file, cluster logging will
 * be logged to a different file to the main logfile.
 * */
public final class nClusterLogger
{
	private static fLogger myLogger;

	/**
	 * Initialise the cluster logger
	 */
	public static void init()
	{
		// With a separate log, cluster output goes to cluster.log under the data directory.
		// Otherwise it shares the main logger.
		if (nClusterConfig.seperateLogFile())
		{
			String dataDir = fEnvironment.getDataDir();
			fLogger tmp = null;
			String logFile = dataDir + File.separator + "cluster.log";

			// Create log file
			try
			{
				tmp = new fLogger(logFile, 1000000);
				tmp.report(6, "<----------- CLUSTER LOG FILE ----------->");
				tmp.setLog(0);
				// myLogger is only replaced once the new file has opened and the header is
				// written. On IOException it keeps its previous value, which is unset on the first
				// call.
				myLogger = tmp;
			}
			catch (IOException ex)
			{
				fLogger.log.report(fLogger.sFatal, ex);
			}
		}
		else
		{
			myLogger = fLogger.log;
		}
	}

	/**
	 * Get the underlying log level
	 * @return the log level
	 * @see fLogger#getLogLevel()
	 */
	public static int getLogLevel()
	{
		// The level is read from the global fLogger, not from the cluster file's logger.
		return fLogger.getLogLevel();
	}

	/**
	 * Reinitialise the logger with the current settings
	 */
	public static void changeLogSettings()
	{
		// Re-running init picks up a changed seperateLogFile setting and opens a new cluster.log
		// when needed.
		init();
	}

	/**
	 * Log a message
	 * @param txt the text to log
	 */
	public static void println(String txt)
	{
		// Text messages get the "Cluster> " prefix. Exceptions are logged without it.
		myLogger.report(0, "Cluster> " + txt);
	}

	/**
	 * Log a message
	 * @param level the level at which to log the message
	 * @param txt the text to log
	 */
	public static void println(int level, String txt)
	{
		myLogger.report(level, "Cluster> " + txt);
	}

	/**
	 * Log a message
	 * @param level the level at which to log the message
	 * @param txt the text to log
	 */
	public static void println(fLogLevel level, String txt)
	{
		println(level.getLevel(), txt);
	}

	/**
	 * @param level the level to test
	 * @return true if messages at this level are written
	 */
	public static boolean canLog(fLogLevel level)
	{
		return fLogger.canLog(level.getLevel());
	}

	/**
	 * Log an exception.
	 * This method logs an exceptions stack trace
	 * @param level the level at which to log the message
	 * @param e the exception to log
	 */
	public static void println(int level, Throwable e)
	{
		myLogger.report(level, e);
	}

	/**
	 * Log an exception.
	 * This method logs an exceptions stack trace
	 * @param e the exception to log
	 */
	public static void println(Throwable e)
	{
		myLogger.report(0, e);
	}

	/**
	 * Stop this logger
	 * @see fLogger#close()
	 */
	public static void stop()
	{
		myLogger.close();
	}

}
