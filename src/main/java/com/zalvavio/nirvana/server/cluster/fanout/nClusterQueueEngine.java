/*
 * Queue delivery engine for a cluster node: it hands an event to waiting queue readers only while
 * the cluster state engine reports the master state and the queue has pending requests, holding
 * the channel lock throughout.
 */
package com.zalvavio.nirvana.server.cluster.fanout;

import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.store.cChannelList;

public final class nClusterQueueEngine extends nQueueEngine
{

	/**
	 * @param aChannel the queue this engine delivers for
	 */
	public nClusterQueueEngine(cChannelList aChannel)
	{
		super(aChannel);
	}

	/**
	 * Delivers the event to pending queue requests when the cluster engine is in state 1.
	 */
	@Override
	public int write(nPublished ev, boolean isSyncClient)
	{
		int success = 0;
		synchronized(myChannel)
		{
			if (nClusterManager.getInstance().getStateManager().getEngine().getState() == nState.sMasterState
					&& myChannel.getQueueRequestsSize() != 0)
			{
				nSubjectFiltering filtering = new nSubjectFiltering(ev);
				success = myAsyncEngine.write(ev, filtering, true);
				// A non-zero result means the event was delivered, so that single event id is
				// purged from the queue and the subscribed count is raised; zero skips both steps
				// and is returned as is.
				if (success != 0)
				{					
					myChannel.purgeEvents(ev.getEID(), ev.getEID(), null);
					myChannel.incrementSubscribedCount();
				}
			}
		}
		return success;
	}
}
