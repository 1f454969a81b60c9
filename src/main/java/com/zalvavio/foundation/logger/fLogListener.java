package com.zalvavio.foundation.logger;

/**
 * Receives the lines written to a logger.
 */
public interface fLogListener
{
	/**
	 * @param aMessage a formatted log line
	 */
	void report(String aMessage);

	/**
	 * @param aLevel the fLogger level number of the line
	 * @param aMessage a formatted log line
	 */
	void report(int aLevel, String aMessage);
}
