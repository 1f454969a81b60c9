package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

/**
 * Shared values of the multi-connection event handlers: the logger they write through.
 */
class Constants
{
    static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());
}
