/*
 * Handles subscribe requests for channels and queues across the cluster. On the master, a user
 * subscribe to a channel is broadcast and passed to the next handler, while a queue subscribe
 * registers a local queue subscriber. Subscribes from other members either update the filter of an
 * existing shared named subscriber or register a named or queue subscriber for that member, then
 * get an ack. On a slave, user subscribes go to the master only for cluster-wide shared or
 * priority named subscribers, or for queues after local registration. Slave cluster requests apply
 * the same shared-filter update or dispatch the event locally, then ack.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nNamedPriorityPlaceholder;
import com.zalvavio.nirvana.server.cluster.io.nQueueInterceptConnection;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.cluster.stateEngine.nNamedPriorityCompletionTask;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.handler.utilities.nChannelNamedSubscriber;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

/**
 * nClusterUserSubscribeHandler deals with subscribe requests of all nUserSubscriber types
 */
public class nClusterUserSubscribeHandler extends nBaseEventHandler {
	@Override
	public void handleMasterUserRequest(nRequestHandler rh, nEvent e, long rid, nHandler nextHandler, nEngine engine) {
		nUserSubscribe ue = (nUserSubscribe) e;
		cChannelList ch = tlr.getInstance().get_nChannel(ue.getChannelAttributesId());
		if (ch != null) {
			// isChannel separates channel subscribes from queue subscribes.
			if (ch.isChannel()) {
				nClusterEvent env = new nClusterEvent(nClusterEvent.sData, e);
				env.setSubject(rh.getConnection().getSubject());
				env.setRemoteId(rh.getConnection().getID());
				// If the client connection is no longer alive, nothing is broadcast or passed on.
				if (rh.getConnection().isAlive()) {
					// Holding the channel monitor keeps the broadcast and the local handling
					// together relative to other code that locks the same channel.
					synchronized(ch) {
						engine.broadcast(env);
						nextHandler.handleEvent(rh, e, rid);
					}
				}
			} else {
				// A non-zero EID is passed to the intercept connection as a boolean flag.
				nQueueSubscriber.addUser(rh, new nQueueInterceptConnection(rh.getConnection(), ue.getEID() != 0), ue, rh.getConnection().getSubject());
			}// if queue
		}// if ch not null
	}

	@Override
	public void handleMasterClusterRequest(String clusterMember, nClusterEvent env, nEngine engine) {
		try {
			nEvent ve = env.getEvent();
			nUserSubscribe ue = (nUserSubscribe) ve;
			cChannelList ch = tlr.getInstance().get_nChannel(ue.getChannelAttributesId());
			if (ch.isChannel()) {
				synchronized (ch) {
					// an existing shared subscriber only gets its filter updated
					boolean result = false;
					// The filter-update path needs the shared-durable-filter setting, a positive
					// name id and named subscribers on the channel.
					if(cConstants.isSharedDurableFilterBound && ue.getNameId() > 0 && ch.hasNamedSubscribers()){
						nNamedSubscriber sub = ch.getNamedManager().find(ue.getNameId());
						if( sub != null && sub.isShared() ){
							result = true;
							fFilter compositeFilter= null;
							try {
								if(ue.getSelector()!=null){
									// A null selector leaves compositeFilter null, and setFilter
									// receives that null.
									compositeFilter= new fFilter("Composite Filter");
									MessageFilter filter= new MessageFilter(ue.getSelector());
									compositeFilter.addRule(filter.createFilter(), 3);
								}
								sub.setFilter(compositeFilter, ue.getSelector(), ch.getName(), null);
							} catch (Exception e) {
								// A filter failure is only logged; the subscribe is still treated
								// as handled and broadcast.
								fLogger.log.report(fLogger.sFailure, "Error SharedNamedSubscriber [" + sub.getName() + "] - Could not set filter on join to be '" + ue.getSelector() + "' because " + e.getMessage());
							}
							// The broadcast wraps only the event in a new sData envelope, without
							// the original envelope's subject or remote id.
							engine.broadcast(new nClusterEvent(nClusterEvent.sData, ve));
						}
					}
					if( !result ){
						nChannelNamedSubscriber.addUser(new nClusterEventHandler(clusterMember, env), new nNamedPriorityPlaceholder(env), ue, env.getSubject());
						// The source is set before broadcasting so that slaves can address replies
						// to the member that sent the subscribe.
						env.setSource(clusterMember);
						engine.broadcast(env, clusterMember, null);
					}
					// An ack is sent whichever branch was taken.
					sendAck(clusterMember, env, engine);
				}
			} else {
				// The subscribe's name id becomes the pop request's delivery id, and its EID, cast
				// to int, becomes the window size.
				nPopQueue pq = new nPopQueue(ch.getAttributes(), ue.getSelector());
				pq.setDeliveryId(ue.getNameId());
				pq.setWindowSize((int) ue.getEID());
				pq.setIsInfiniteWindow(ue.isInfiniteWindow());
				// The connection is labelled as user and remote id joined by a colon.
				nQueueRequestConnection conn = new nQueueRequestConnection(engine.getConnection(clusterMember), pq, env.getSubject().getUser() + ":" + env.getRemoteId(), env.getSubject());
				nConnectionDelivery del = com.zalvavio.nirvana.server.cluster.handler.utilities.nQueueSubscriber.addUser(new nClusterEventHandler(clusterMember, env), conn, ue, pq, env.getSubject());
				// The delivery id is set only when a delivery was created.
				if (del != null) {
					del.setId(ue.getNameId());
				}
				sendAck(clusterMember, env, engine);
			}
		} catch (Throwable th) {
			// Any Throwable is logged and swallowed; if it happens before sendAck, the member gets
			// no ack.
			fLogger.println(th);
		}
	}

	@Override
	public boolean handleSlaveUserRequest(nRequestHandler rh, nEvent e, long rid, nHandler nextHandler, nEngine engine) {
		// handled becomes true only when forwarding to the master returns a non-null envelope.
		boolean handled = false;
		nUserSubscribe ue = (nUserSubscribe) e;
		cChannelList chl = tlr.getInstance().get_nChannel(ue.getChannelAttributesId());
		if (chl != null) {
			if (chl.isChannel()) {
				try
				{
					// The write lock covers the named-subscriber lookup and the forward, and the
					// finally block releases it.
					chl.requestWriteLock();

					if(ue.getNameId() != 0 && chl.hasNamedSubscribers()){
						nNamedSubscriber namedSub = chl.getNamedManager().find(ue.getNameId());
						// Only cluster-wide named subscribers that are shared (with the filter
						// setting on) or priority-enabled are forwarded; all others return false.
						if(namedSub != null && ((namedSub.isShared() && cConstants.isSharedDurableFilterBound) || namedSub.isPriorityEnabled()) && namedSub.isClusterWide()){
							handled = handleNormalRequests(rh, e, true, new nNamedPriorityCompletionTask(rh, e, rid, nextHandler), engine) != null;
						}
					}
				} finally {
					chl.releaseWriteLock();
				}
			} else {
				// The queue subscriber is registered locally first.
				nPopQueue pq = nQueueSubscriber.addUser(rh, new nQueueInterceptConnection(rh.getConnection(), ue.getEID() != 0), ue, rh.getConnection().getSubject(), false,
						true);
				if (pq != null) {
					((nUserSubscribe) e).setNameId(pq.getDeliveryId());
					// Queue forwards carry no completion task.
					handled = handleNormalRequests(rh, e, true, null, engine) != null;
				}
			}
		}
		return handled;
	}


	@Override
	public void handleSlaveClusterRequest(String clusterMember, nClusterEvent env, nEngine engine) {
		nEvent ve = env.getEvent();
		// The reply target defaults to the sending member unless the envelope names an original
		// source.
		String source = clusterMember;
		if (env.getSource() != null) {
			source = env.getSource();
		}
		nClusterEventHandler handler = new nClusterEventHandler(source, env);
		nUserSubscribe ue = (nUserSubscribe) env.getEvent();
		cChannelList ch = tlr.getInstance().get_nChannel(ue.getChannelAttributesId());
		try {
			ch.requestWriteLock();
			boolean result = false;
			// This mirrors the master's shared-filter update, but under the channel write lock
			// rather than its monitor.
			if(cConstants.isSharedDurableFilterBound && ue.getNameId() > 0 && ch.hasNamedSubscribers()){
				nNamedSubscriber sub = ch.getNamedManager().find(ue.getNameId());
				if( sub != null && sub.isShared() ){
					result = true;
					fFilter compositeFilter= null;
					try {
						if(ue.getSelector()!=null){
							compositeFilter= new fFilter("Composite Filter");
							MessageFilter filter= new MessageFilter(ue.getSelector());
							compositeFilter.addRule(filter.createFilter(), 3);
						}
						sub.setFilter(compositeFilter, ue.getSelector(), ch.getName(), null);
					} catch (Exception e) {
						fLogger.log.report(fLogger.sFailure, "Error SharedNamedSubscriber [" + sub.getName() + "] - Could not set filter on join to be '" + ue.getSelector() + "' because " + e.getMessage());
					}
				}
			}
			if( !result ){
				// The event is dispatched locally with a handler that replies to the source.
				engine.dispatchEvent(handler, ve, 0);
			}
			// The ack goes to the sending member, not to the source.
			sendAck(clusterMember, env, engine);
		} finally {
			ch.releaseWriteLock();
		}
	}

}
