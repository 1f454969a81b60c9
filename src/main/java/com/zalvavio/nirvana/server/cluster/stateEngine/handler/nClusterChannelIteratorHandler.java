/*
 * Handles channel iterate requests that can change the selector filter of a shared durable
 * subscriber. When cConstants.isSharedDurableFilterBound is off, client requests are only handled
 * locally. When it is on, the master broadcasts the request and handles it while synchronized on
 * the channel list. A slave forwards the request to the master and handles it under the channel's
 * write lock, but only for shared, cluster-wide named subscribers. From the cluster, the master
 * applies the selector as a filter, rebroadcasts and acks, while a slave applies the filter and
 * acks.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

public class nClusterChannelIteratorHandler extends nBaseEventHandler
{
	@Override
	public void handleMasterUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		if (cConstants.isSharedDurableFilterBound)
		{
			// If the channel is unknown, is not a channel, or the connection is no longer alive,
			// nothing is broadcast and aReal is not called.
			cChannelList clist = tlr.getInstance().get_nChannel(((nChannelIterate) anEvent).getChannelAttributesId());
			if (clist != null)
			{
				if (clist.isChannel())
				{
					nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, anEvent);
					theRequest.setSubject(aHandler.getConnection().getSubject());
					theRequest.setRemoteId(aHandler.getConnection().getID());
					if (aHandler.getConnection().isAlive())
					{
						// Synchronizing on clist keeps the broadcast and the local handling
						// together with respect to other code locking the same object, such as the
						// cluster path below.
						synchronized (clist)
						{
							aEngine.broadcast(theRequest);
							aReal.handleEvent(aHandler, anEvent, aReqId);
						}
					}
				}
			}
		}
		else
			aReal.handleEvent(aHandler, anEvent, aReqId);
	}

	@Override
	public void handleMasterClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
	{
		nEvent anEvent = clRequest.getEvent();
		nChannelIterate anIterate = (nChannelIterate) anEvent;
		cChannelList clist = tlr.getInstance().get_nChannel(anIterate.getChannelAttributesId());
		// An unknown channel is acked with no change; a known entry that is not a channel gets no
		// ack at all.
		if (clist == null)
		{
			sendAck(aId, clRequest, aEngine);
			return;
		}
		if (clist.isChannel())
		{
			synchronized (clist)
			{
				// A zero name id skips the filter step, but the ack is still sent.
				if (anIterate.getNameId() != 0L)
				{
					if (clist.hasNamedSubscribers())
					{
						nNamedSubscriber namedSub = clist.getNamedManager().find(anIterate.getNameId());
						if (namedSub != null && namedSub.isShared())
						{
							fFilter f = null;
							try
							{
								// Without a selector, f stays null and setFilter receives a null
								// filter and a null selector.
								if (anIterate.getSelector() != null)
								{
									f = new fFilter("Composite Filter");
									f.addRule(new MessageFilter(anIterate.getSelector()).createFilter(), 3);
								}
								namedSub.setFilter(f, anIterate.getSelector(), clist.getName(), null);
							}
							catch (Exception e)
							{
								// A filter error is only logged; the rebroadcast still happens.
								fLogger.log.report(fLogger.sFailure, "Error SharedNamedSubscriber [" + namedSub.getName() + "] - Could not set filter on join to be '" + anIterate.getSelector() + "' because " + e.getMessage());
							}
							// The rebroadcast wraps just the iterate event, with no subject or
							// connection id.
							nClusterEvent theRequest = new nClusterEvent(nClusterEvent.sData, anEvent);							
							aEngine.broadcast(theRequest);
						}
					}
				}

				sendAck(aId, clRequest, aEngine);
			}
		}
	}

	@Override
	public boolean handleSlaveUserRequest(nRequestHandler aHandler, nEvent anEvent, long aReqId, nHandler aReal, nEngine aEngine)
	{
		if (cConstants.isSharedDurableFilterBound)
		{
			// result is never changed, so this branch always returns false.
			boolean result = false;
			nChannelIterate anIterate = (nChannelIterate) anEvent;
			cChannelList clist = tlr.getInstance().get_nChannel(anIterate.getChannelAttributesId());
			if (clist != null)
			{
				if (clist.isChannel())
				{
					try
					{
						// The lock is requested inside try and released in finally, even when no
						// subscriber matches.
						clist.requestWriteLock();
						if (anIterate.getNameId() != 0L)
						{
							if (clist.hasNamedSubscribers())
							{
								nNamedSubscriber namedSub = clist.getNamedManager().find(anIterate.getNameId());

								// Only shared, cluster-wide named subscribers reach the master and
								// the local handler; for any other case nothing is done.
								if (namedSub != null && namedSub.isShared() && namedSub.isClusterWide())
								{
									handleNormalRequests(aHandler, anEvent, false, null, aEngine);
									aReal.handleEvent(aHandler, anEvent, aReqId);
								}
							}
						}
					}
					finally
					{
						clist.releaseWriteLock();
					}
				}
			}
			return result;
		}
		// With the feature off, the local handler's result is returned as is.
		return aReal.handleEvent(aHandler, anEvent, aReqId);
	}

	@Override
	public void handleSlaveClusterRequest(String aId, nClusterEvent clRequest, nEngine aEngine)
	{
		nChannelIterate anIterate = (nChannelIterate) clRequest.getEvent();
		cChannelList clist = tlr.getInstance().get_nChannel(anIterate.getChannelAttributesId());
		try
		{
			clist.requestWriteLock();
			if (anIterate.getNameId() != 0L)
			{
				if (clist.hasNamedSubscribers())
				{
					nNamedSubscriber namedSub = clist.getNamedManager().find(anIterate.getNameId());
					if (namedSub != null && namedSub.isShared())
					{
						fFilter f = null;
						try
						{
							if (anIterate.getSelector() != null)
							{
								f = new fFilter("Composite Filter");
								f.addRule(new MessageFilter(anIterate.getSelector()).createFilter(), 3);
							}
							namedSub.setFilter(f, anIterate.getSelector(), clist.getName(), null);
						}
						catch (Exception e)
						{
							fLogger.log.report(fLogger.sFailure, "Error SharedNamedSubscriber [" + namedSub.getName() + "] - Could not set filter on join to be '" + anIterate.getSelector() + "' because " + e.getMessage());
						}
					}
				}
			}
			// The ack is sent while the write lock is still held, and the lock is released
			// afterwards.
			sendAck(aId, clRequest, aEngine);
		}
		finally
		{
			clist.releaseWriteLock();
		}
	}
}
