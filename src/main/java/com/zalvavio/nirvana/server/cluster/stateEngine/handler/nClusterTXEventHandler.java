/*
 * Routes transactional event requests through the cluster, depending on whether this node is
 * master or slave. On the master, user requests and requests from other members are matched to a
 * channel by the event's channel attributes id and queued on that channel's TX cluster queue; TX
 * publish requests from members go to the base handler instead. On a slave, non-publish user
 * requests are wrapped in an sData cluster envelope and sent to the master, but only once the
 * channel's recovery has started. Slave cluster requests copy the ignore-ACL flag onto the event
 * and then use the base handling.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nTransactionalEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.foundation.logger.fLogger;

/**
 * nClusterEventHandler for transactional nEvent requests
 */
public class nClusterTXEventHandler extends nBaseEventHandler {

	@Override
	public void handleMasterUserRequest(nRequestHandler rh, nEvent e, long rid, nHandler nextHandler, nEngine engine) {
		// Events that are not transactional keep -1 as the channel lookup id.
		long channelAttributesId = -1;
		if (e instanceof nTransactionalEvent) {
			channelAttributesId = ((nTransactionalEvent) e).getChannelAttributesId();
		}
		cChannelList ch = tlr.getInstance().get_nChannel(channelAttributesId);
		// If no channel matches the id, the request is dropped without any reply.
		if (ch != null) {
			nMasterTXRequest nMasterTXRequest = new nMasterTXRequest(rh, e, rid, nextHandler, engine, ch);
			// The request is handed to the channel's TX cluster queue rather than processed
			// inline.
			ch.getTXClusterQueue().addRequest(nMasterTXRequest);
		}
	}

	@Override
	public void handleMasterClusterRequest(String clusterMember, nClusterEvent envelopedEvent, nEngine engine) {
		// Envelopes without an inner event are ignored.
		if (envelopedEvent.getEvent() != null) {
			if (envelopedEvent.getEvent().getId() == nEventFactory.USER_TX_PUBLISH_REQUEST) {
				super.handleMasterClusterRequest(clusterMember, envelopedEvent, engine);
			} else {
				long channelAttributesId = -1;
				if (envelopedEvent.getEvent() instanceof nTransactionalEvent) {
					channelAttributesId = ((nTransactionalEvent) envelopedEvent.getEvent()).getChannelAttributesId();
				}
				// The envelope's ignore-ACL flag is copied onto the inner event so it stays with
				// the event once queued.
				envelopedEvent.getEvent().setIgnoreACL(envelopedEvent.getIgnoreACL());

				cChannelList ch = tlr.getInstance().get_nChannel(channelAttributesId);
				if (ch != null) {
					nSlaveTXRequest nMasterTXRequest = new nSlaveTXRequest(clusterMember, envelopedEvent, engine, ch);
					ch.getTXClusterQueue().addRequest(nMasterTXRequest);
				}
			}
		}
	}

	@Override
	public boolean handleSlaveUserRequest(nRequestHandler rh, nEvent e, long rid, nHandler nextHandler, nEngine engine) {
		// TX publish requests take the base slave path, and its result is returned.
		if (e.getId() == nEventFactory.USER_TX_PUBLISH_REQUEST) {
			return super.handleSlaveUserRequest(rh, e, rid, nextHandler, engine);
		}
		// Any other event reaching this point is cast to nTransactionalEvent, so a different type
		// throws ClassCastException.
		nTransactionalEvent tEvent = (nTransactionalEvent) e;
		cChannelList ch = tlr.getInstance().get_nChannel(tEvent.getChannelAttributesId());
		if (ch != null) {
			// Forwarding happens only after channel recovery has started; addRemote is false, so
			// no connection id is attached.
			if (ch.getRecoveryStarted()) {
				handleNormalRequests(rh, e, false, new nSlaveUserTXRequest(rh, nextHandler, rid), engine);
			}
		}
		// Returns false whether or not the request was forwarded.
		return false;
	}

	@Override
	public void handleSlaveClusterRequest(String clusterMember, nClusterEvent envelopedEvent, nEngine engine) {
		envelopedEvent.getEvent().setIgnoreACL(envelopedEvent.getIgnoreACL());
		super.handleSlaveClusterRequest(clusterMember, envelopedEvent, engine);
	}
	
	@Override
	public nClusterEvent handleNormalRequests(nRequestHandler rh, nEvent nevent, boolean addRemote, nRequestCompletionTask post, nEngine engine) {
		try {
			nClusterEvent env = new nClusterEvent(nClusterEvent.sData, nevent);
			env.setIgnoreACL(nevent.getIgnoreACL());
			env.setSubject(rh.getConnection().getSubject());
			if (addRemote) {
				env.setRemoteId(rh.getConnection().getID());
			}

			return engine.sendToMaster(env, post);
		} catch (Exception t) {
			nClusterLogger.println(fLogger.sFatal, t);
		}
		return null;
	}

}
