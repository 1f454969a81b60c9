/*
 * Builds a join handler from a stream of join event data: the queued variant when
 * cJoinRecoveryConfig.useQueuedLocalJoinHandler() returns true, otherwise the plain one.
 */
package com.zalvavio.nirvana.server.io;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.nirvana.nAdmin.events.nJoinInfoFactory;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.join.nLocalJoinEventHandler;
import com.zalvavio.nirvana.server.join.nLocalQueueJoinEventHandler;

/**
 * Turns local join events read from the stream into the correct join object.
 *
 */
public class nJoinFactoryImpl implements nJoinInfoFactory
{

	public nJoinHandler createJoinInfo(fEventInputStream in) throws Exception
	{
		// The config check runs on each call, not once per factory; both branches hand the same
		// stream to the constructor.
		if(cJoinRecoveryConfig.useQueuedLocalJoinHandler())
		{
			return new nLocalQueueJoinEventHandler(in);
		}else
		{
			return new nLocalJoinEventHandler(in);
		}
		
	}

}
