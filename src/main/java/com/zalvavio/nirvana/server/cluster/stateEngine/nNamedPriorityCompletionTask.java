/*
 * Completes a user subscribe once the cluster has answered it. When the response is an
 * acknowledgement and the engine is not blocking user requests, the stored handler runs the
 * original subscribe locally. If that subscribe then reports it was not processed, a remove-sub is
 * built for the same channel and named subscriber. The remove-sub is queued on the read pool,
 * where RemoveSubTask sends it back through the cluster manager as a new user request. The
 * request, event, session id and handler are captured at construction and read later by both the
 * callback and the inner task.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.tlr;

public class nNamedPriorityCompletionTask implements
		nRequestCompletionTask {

	private static final String name = "nNamedPriorityCompletionTask";

	private final nRequestHandler req;
	private final nEvent event;
	private final long sessionId;
	private final nHandler handler;

	public nNamedPriorityCompletionTask(final nRequestHandler req,
			final nEvent e, final long sessionId, final nHandler h) {
		this.req = req;
		this.event = e;
		this.sessionId = sessionId;
		this.handler = h;
	}

	public boolean waitForResponse() {
		return true;
	}

	public boolean notifyInSync() {
		return true;
	}

	public void execute(final nClusterEvent origEvent,
			final nClusterEvent response) {

		boolean isUserSub = false;

		// A null response leaves isUserSub false, so the call does nothing.
		if (response != null) {
			isUserSub = response.getCommand() == nClusterEvent.sAck;
		}

		if (isUserSub == true) {

			// While the engine blocks user requests, an acknowledged subscribe is dropped without
			// running the handler.
			if (nClusterManager.getInstance().getEngine().isBlockUserRequests() == true) {
				if (cConstants.sNamedPriorityDebug) {
					fLogger.println(fLogger.sLog,
							"NMDSUB> Ignoring user subscribe as we are offline");
				}

				return;
			}

			if (cConstants.sNamedPriorityDebug) {
				fLogger.println(fLogger.sLog,
						"NMDSUB> handling UserSubscribe for : "
								+ req.getConnection().getID());
			}
			handler.handleEvent(req, event, sessionId);

			// Check to see if we subscribed properly and if not then we 
			// should probably issue a remove sub
			final nUserSubscribe sub = (nUserSubscribe) event;
			// The processed flag is read only after handleEvent returns, so it reflects this local
			// run of the subscribe.
			if (!sub.wasProcessed()) {
				if (cConstants.sNamedPriorityDebug) {
					fLogger.println(fLogger.sLog,
							"NMDSUB> UserSubscribe failed. Rolling back.");
				}
				// The rollback looks up the channel by the subscribe's attributes id and the named
				// subscriber by its name id, then ties the remove to this connection's unique id.
				final cChannelList list = tlr.getInstance().get_nChannel(
						sub.getChannelAttributesId());
				final nNamedSubscriber sub2 = list.getNamedManager().find(
						sub.getNameId());
				final nRemoveSub rs = new nRemoveSub(list.getAttributes()
						.getUniqueId(), req.getConnection().getUniqueId());
				final nClusterEvent ce = new nClusterEvent(nClusterEvent.sData, rs);
				ce.setRemoteId(req.getConnection().getID());
				ce.setSubject(req.getConnection().getSubject());

				rs.setNameId(sub2.getUniqueId());
				// The remove is not issued inside this completion callback; a read pool thread
				// runs it later.
				fThreadPool.getReadPool().addTask(new RemoveSubTask(rs));
			}
		}
	}

	/**
	 * Reads req from the enclosing task, so it removes the subscription for the same connection
	 * that made the subscribe. A req that is not a cUserRequestHandler fails the cast, and the
	 * catch logs it like any other exception. reQueue returns false.
	 */
	private class RemoveSubTask implements fTask {
		private final nRemoveSub rs;

		public RemoveSubTask(final nRemoveSub rs) {
			this.rs = rs;
		}

		public void execute() {
			try {
				final cUserRequestHandler h = (cUserRequestHandler) req;
				nClusterManager.getInstance().userRequest(req, rs,
						h.getSessionId(),
						nEventDispatcher.getInstance().getHandlers()[17],
						true);
			} catch (final Exception e) {
				fLogger.println(e);
			}
		}

		public boolean reQueue() {
			return false;
		}

	}
}
