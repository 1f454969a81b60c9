package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Constants for the admin API
 */
public class nConstants
{
    /**
     * Logger for the admin API package
     */
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());

}
