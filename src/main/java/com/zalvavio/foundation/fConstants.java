package com.zalvavio.foundation;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Constants shared by the foundation packages.
 */
public class fConstants
{
	/** Logger of the foundation packages */
	public static final fLogging logger = fLoggingFactory.getLogger(fConstants.class.getPackage().getName());
}
