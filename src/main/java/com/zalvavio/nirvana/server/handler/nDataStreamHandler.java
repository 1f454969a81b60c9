/*
 * Registers the data-group publisher and the data-group admin handlers with the dispatcher on
 * their behalf; no events of its own are handled.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupAdminHandler;
import com.zalvavio.nirvana.server.handler.dataGroups.nDataGroupPublisher;

/**
 * Manages Data Group based requests
 */
public final class nDataStreamHandler extends nHandler
{
	nDataGroupPublisher myPublisherHandler = new nDataGroupPublisher();
	nDataGroupAdminHandler myAdminHandler = new nDataGroupAdminHandler();

	public void registerForEvents(nEventDispatcher d)
	{
		fLogger.log.report(fLogger.sSuccess, "Registering Data Stream event handler");

		// Each sub-handler registers its own event ids with the same dispatcher.
		myPublisherHandler.registerForEvents(d);
		myAdminHandler.registerForEvents(d);
	}

}
