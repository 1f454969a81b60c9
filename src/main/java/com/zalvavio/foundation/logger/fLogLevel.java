package com.zalvavio.foundation.logger;

/**
 * Levels of fLogging, from the most verbose to the least. A logger set to a level writes messages
 * at that level and above. Each level stands on one of fLogger's numbered levels, which is what
 * decides the filtering: TRACE and DEBUG both stand on fLogger.sSuccess (0).
 */
public enum fLogLevel
{
	TRACE(fLogger.sSuccess),
	DEBUG(fLogger.sSuccess),
	INFO(fLogger.sInformative),
	WARN(fLogger.sWarning),
	ERROR(fLogger.sFailure),
	FATAL(fLogger.sFatal),
	LOG(fLogger.sLog);

	private final int myLevel;

	private fLogLevel(int aLevel)
	{
		myLevel = aLevel;
	}

	/**
	 * @return the fLogger level number this level stands on
	 */
	public int getLevel()
	{
		return myLevel;
	}

	/**
	 * Maps an fLogger level number to a level; numbers past FATAL (Security, Audit, Log) give LOG.
	 * @param aLevel fLogger level number
	 * @return the matching level
	 */
	public static fLogLevel fromLevel(int aLevel)
	{
		if (aLevel <= fLogger.sSuccess) return DEBUG;
		if (aLevel == fLogger.sInformative) return INFO;
		if (aLevel == fLogger.sWarning) return WARN;
		if (aLevel == fLogger.sFailure) return ERROR;
		if (aLevel == fLogger.sFatal) return FATAL;
		return LOG;
	}
}
