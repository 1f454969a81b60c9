/*
 * Routes channel create, delete and maintenance requests on a cluster node. After the caller's
 * permission check, a request that concerns a cluster-wide channel, and every multi-channel create
 * or delete, waits for a valid cluster state and goes to the cluster manager with the wrapped
 * handler; the rest run on the wrapped handler. Denied callers get an nSecurity reply and a false
 * result.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nDeleteChannels;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMakeChannel;
import com.zalvavio.nirvana.base.events.nMakeChannels;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nChannelMaintenance;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

final class nChannelMgntHandler extends nBaseClusterHandler
{

	nChannelMgntHandler(nHandler myHandler)
	{
		this.myHandler = myHandler;
	}

	@Override
	public final boolean handleEvent(nRequestHandler aRh, nEvent aEv, long aRid)
	{
		boolean success = false;
		fLogger log = fLogger.log;
		nChannelAttributes cattrs = null;

		if (isAllowedManageChannels(aRh.getConnection().getSubject()))
		{
			if (aEv instanceof nMakeChannel)
			{
				cattrs = ((nMakeChannel) aEv).getChannelAttributes();

				// type 4: simple channel
				if (cattrs.getType() == nConstants.CHAN_SIMPLE
						&& cattrs.isClusterWide())
				{
					log.report(fLogger.sSecurity, "Simple channels are not supported cluster wide");
					nSecurity anErr = new nSecurity(
							"Simple channels are not supported cluster wide",
							((nMakeChannel) aEv).getRequestId());

					try
					{
						sendReply(aRh.getConnection(), anErr);
					}
					catch (Exception e)
					{
					}

					return false;
				}

				// The requested unique id is cleared to -1 before the request is routed.
				cattrs.setUniqueId(-1);
			}
			else if (aEv instanceof nDeleteChannel)
			{
				cattrs = ((nDeleteChannel) aEv).getChannelAttributes();
				cChannelList chan = tlr.getInstance().get_nChannel(cattrs.getName());

				// When the channel exists, its stored attributes replace those in the request, so
				// the stored cluster-wide flag decides the route.
				if (chan != null)
					cattrs = chan.getAttributes();
			}
			else if (aEv instanceof nMakeChannels)
			{
				// Multi-channel requests go to the cluster manager without checking each channel's
				// cluster-wide flag; false if the cluster state wait fails.
				if(!waitForClusterState(aRh))
					return false;
				nClusterManager.getInstance().userRequest(aRh, aEv, aRid,myHandler);
				return true;
			}
			else if (aEv instanceof nDeleteChannels)
			{
				if(!waitForClusterState(aRh))
					return false;
				nClusterManager.getInstance().userRequest(aRh, aEv, aRid,myHandler);
				return true;
			}
			else if (aEv instanceof nChannelMaintenance)
			{
				// An audit maintenance request leaves cattrs null and so runs only on the wrapped
				// handler, as does one for an unknown channel.
				if ( ! ((nChannelMaintenance) aEv).maintainAudit() )
				{
					String chanName = ((nChannelMaintenance) aEv).getChannelName();
					cChannelList chan = tlr.getInstance().get_nChannel(chanName);
					if (chan != null)
						cattrs = chan.getAttributes();
				}
				else
				{
					cattrs = null;
				}
			}

			// Here cattrs is null or set by a branch above; only a cluster-wide result goes to the
			// cluster manager, returning true, or false if the state wait fails.
			if (cattrs != null)
			{
				if (cattrs.isClusterWide())
				{
					if(!waitForClusterState(aRh))
						return false;
					nClusterManager.getInstance().userRequest(aRh, aEv, aRid,myHandler);
					return true;
				}
			}

			success = this.myHandler.handleEvent(aRh, aEv, aRid);
		}
		else
		{
			log.report(fLogger.sSecurity, "SECURITY: No privilige for attempted operation :"
					+ aRh.getConnection().getSubject().toString()
					+ " Channel management request");
			nSecurity anErr = new nSecurity("SECURITY: No privilege for attempted operation:"
					+ aRh.getConnection().getSubject().toString()
					+ " Channel management request", ((nSynchronous) aEv).getRequestId());

			try
			{
				sendReply(aRh.getConnection(), anErr);
			}
			catch (Exception e)
			{
			}
		}

		return success;
	}


	private boolean isAllowedManageChannels(fSubject aSub)
	{
		// Permission is decided by the local realm node's check of the connection's subject.
		return tlr.getInstance().getLocalRealmNode().check(aSub, 128L);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalvavio.nirvana.server.handler.nHandler#registerForEvents(com.zalvavio
	 * .nirvana.server.handler.nEventDispatcher)
	 */
	@Override
	public final void registerForEvents(nEventDispatcher aDispatcher)
	{
		nClusterLogger.println(fLogger.sSuccess, "Registering Channel Management Handler");
	}

}
