package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Shared values of the multi-connection classes: the logger they write through.
 */
class Constants
{
    static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
}
