/*
 * Starts and stops cluster management for the server. start first scans all channels under a read
 * lock and resets the stored cluster request id to 1 if any store is corrupt. It then initialises
 * the cluster logger and manager, the session base id and the "cluster" transaction handler. Last,
 * it registers the cluster manager as interest listener on cluster-wide, normal-mode channels that
 * use the JMS fanout engine. stop acts only if the manager was started.
 */
package com.zalvavio.nirvana.server.cluster.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.fanout.nJMSChannelEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.transactions.cTXManager;

import java.util.Iterator;

public class nClusterInitTask implements fApplicationControl
{

	public void start()
	{
		fLogger.println(fLogger.sLog, "Startup: Starting Cluster management");
		Iterator all;
		boolean corruptStores = false;

		try
		{
			tlr.getInstance().getChannelLock().allocateReadAccess();
			all = tlr.getInstance().getChannels();
			// The loop ends at the first corrupt channel, so the else branch only ever runs while
			// none has been found.
			while (all.hasNext() && corruptStores == false)
			{
				cChannelList chan = (cChannelList) all.next();
				if (chan.isCorrupt())
					corruptStores = true;
				else
					corruptStores = false;
			}
		}
		finally
		{
			// Read access is released in finally even if iteration throws, and the second scan
			// takes it again separately.
			tlr.getInstance().getChannelLock().deallocateReadAccess();
		}

		if (corruptStores == true)
		{
			fLogger.println(fLogger.sLog, "Startup: Resetting unique cluster ID due to corruption detected in stores");
			ServerStateManager.getInstance().setClusterRequestId(1);
		}

		nClusterLogger.init();
		nClusterManager.startClusterManager();
		// The base id is taken from a freshly allocated session id after the manager has started.
		nSynchronous.setBaseId(tlr.getInstance().allocateSessionId());
		cTXManager.getInstance().createTransactionHandler("cluster",
				"/RealmSpecific/NirvanaTxClusterChannel", "/RealmSpecific/NirvanaDelayedClusterChannel", true);

		try
		{
			tlr.getInstance().getChannelLock().allocateReadAccess();
			all = tlr.getInstance().getChannels();
			while (all.hasNext())
			{
				cChannelList chan = (cChannelList) all.next();
				// A channel needs all three conditions (cluster-wide, CHAN_MODE_NORMAL and an
				// nJMSChannelEngine) to get the cluster manager as interest listener.
				if (chan.getAttributes().isClusterWide() && chan.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
				{
					if (chan.getFanoutEngine() instanceof nJMSChannelEngine)
					{
						chan.registerInterestListener(nClusterManager.getInstance());
					}
				}
			}
		}
		finally
		{
			tlr.getInstance().getChannelLock().deallocateReadAccess();
		}
	}

	public void stop()
	{
		// If the manager never started, stop does nothing, and the stored request id is left as it
		// is.
		if (nClusterManager.isStarted() == true)
		{
			fLogger.log.report(fLogger.sLog, "Shutdown: Disable cluster requests");
			nClusterManager.getInstance().disableClusterRequests();
			// Step the stored cluster request id back by one
			long curVal = ServerStateManager.getInstance().getClusterRequestId();
			// For example, 5 is stored as 4, while 1 or any lower value is stored unchanged.
			if (curVal > 1)
			{
				curVal = curVal - 1;
			}

			ServerStateManager.getInstance().setClusterRequestId(curVal);
			fLogger.println(fLogger.sLog, "Shutdown: Stopping Cluster management");
			nClusterManager.getInstance().close();
		}
	}
}
