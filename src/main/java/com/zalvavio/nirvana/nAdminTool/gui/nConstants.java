/*
 * Holds a static logger named after this package and a constant for the default store type.
 */
package com.zalvavio.nirvana.nAdminTool.gui;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

public class nConstants 
{

    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
    public static final String DEFAULT_STORE_TYPE = "Mixed";

}
