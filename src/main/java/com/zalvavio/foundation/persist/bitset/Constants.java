/*
 * Sends the bitset queues' log lines to the shared fConstants.logger, putting "BitSet> " before
 * text messages and passing throwables on without a prefix.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

/**
 * Logging of the bitset queues.
 */
public class Constants
{
	public static void log(String aMessage)
	{
		fConstants.logger.info("BitSet> " + aMessage);
	}

	public static void log(Throwable aThrowable)
	{
		// A throwable given without a level is written at LOG, whereas log(String) writes at INFO.
		fConstants.logger.log(aThrowable);
	}

	public static void log(fLogLevel aLevel, String aMessage)
	{
		fConstants.logger.report(aLevel, "BitSet> " + aMessage);
	}

	public static void log(fLogLevel aLevel, Throwable aThrowable)
	{
		fConstants.logger.report(aLevel, aThrowable);
	}
}
