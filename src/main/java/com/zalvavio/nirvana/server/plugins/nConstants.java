package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Constants for server plugins
 */
public class nConstants
{ 
    /**
     * Logger for the server plugins package
     */
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
  
}
