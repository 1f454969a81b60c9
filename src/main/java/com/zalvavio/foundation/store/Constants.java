package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Settings of the store package: debug flags, read once when the class loads, the default page
 * layout of paged stores, and the store log.
 */
public class Constants
{
	/** Log each store constructed */
	public static final boolean sDebug = fEnvironment.isDebugEnabled("Store");
	/** Wrap each store in fStoreDebug, which logs every call made on it */
	public static final boolean sDebugAccess = fEnvironment.isDebugEnabled("StoreAccess");
	/** Default size in bytes of a page of a paged store */
	public static final int INITIAL_PAGE_SIZE = 512;
	/** Default number of pages a paged store maps at once */
	public static final int INITIAL_PAGE_ALLOCATION = 100;

	public static void log(fLogLevel aLevel, String aMessage)
	{
		fConstants.logger.report(aLevel, "Store> " + aMessage);
	}
}
