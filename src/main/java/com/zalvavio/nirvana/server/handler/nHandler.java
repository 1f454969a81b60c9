package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.initialisation.nFinaliseStoreTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 *
 * System Base Handler.
 *
 */
public abstract class nHandler {
	public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.71 $";

	protected static final tlr aTlr = tlr.getInstance();

	public abstract void registerForEvents(nEventDispatcher aDispatcher);

	public boolean handleEvent(nRequestHandler aHandler, nEvent aEvent, long aDispatchTime) {
		return false;
	}

	/**
	 * Writes only when the event asks for a reply. On a failed write the session is always closed
	 * and the exception rethrown, so callers need not close it again.
	 */
	public static final void sendReply(fBaseConnection aConnection, nEvent aEvent) throws Exception {
		try {
			if ( aEvent.sendReply() )
			{
				aConnection.write(aEvent);
			}
		} catch (Exception ex) {
			// A failure on a connection that is no longer alive is not logged, but the session is
			// still closed.
			if (aConnection.isAlive()) {
				fLogger.log.report(fLogger.sFailure, "Error while sending reply for " + aConnection.getID() + " : Message : " + ex.getMessage());
			}
			cUserRequestHandler.closeSession(aConnection, true);
			throw ex;
		}
	}

	/**
	 * While the server has publishing paused, tells the client the request was refused.
	 * @return true when publishing is paused and the request must not be processed
	 */
	public static boolean checkPublishPaused(fBaseConnection aConnection, String aMessage, int aRequestId) {
		if (!cConstants.sPauseServerPublishing) {
			return false;
		}
		try {
			sendReply(aConnection, new nExceptionEvent(nExceptionFactory.sessionPaused, aMessage, aRequestId));
		} catch (Exception ex) {
			// sendReply has already closed the session
		}
		return true;
	}

	/**
	 * Never throws. A failed redirect closes the session, possibly a second time after sendReply
	 * has already closed it.
	 */
	public static final void sendRedirect(fBaseConnection aConnection, nRealm aRealm, int aType, String aDesc) {
		fLogger.log.report(fLogger.sInformative, "Writing REDIRECTION event to realm " + aRealm.getName());
		try {
			sendReply(aConnection, new nRedirection(aRealm, aType, aDesc));
		} catch (Exception e) {
			cUserRequestHandler.closeSession(aConnection, true);
		}
	}

	/**
	 * A failed write closes only that connection, and the loop goes on with the rest. The outer
	 * catch absorbs everything else, including a null array.
	 */
	public static final void broadcastEvent(nEvent aEvent, fBaseConnection[] aConnections) {
		try {
			for (int j = 0; j < aConnections.length; j++) {
				try {
					aConnections[j].write(aEvent);
				} catch (Exception e) {
					cUserRequestHandler.closeSession(aConnections[j], true);
				}
			}
		} catch (Throwable t) {
			// nop
		}
	}

	/**
	 * No update event is built when the channel has no connection listeners. A full update carries
	 * the client's login and platform details; otherwise it carries only the connection id and
	 * whether the client closed it.
	 */
	protected static void sendConnectionUpdate(cChannelList aChan, boolean full, fBaseConnection aUser, nRequestHandler aHandler, String aOldUsername,
			String aOldPassword) {
		fBaseConnection[] updateConsumers = aChan.getConnectionListeners();
		if (updateConsumers.length > 0) {
			nConnectionUpdate cu = null;
			if ( full )
			{
				cu = ((nEventFactory) nEventFactory.getDefault()).getConnectionUpdate(aChan.getAttributes(), aHandler.getProtocol(), aUser.getID(), aUser
					.getSubject(), aOldUsername, aOldPassword, aHandler.getJavaVer(), aHandler.getOSVer(), aHandler.getOSName(), aHandler.getBuildName(),
						aHandler.getBuildDate(), aHandler.isMulticastSupported(), aHandler.requestPriorityRead() );
			}
			else{
				cu = ((nEventFactory) nEventFactory.getDefault()).getConnectionUpdate(aChan.getAttributes(), aUser.getID(), aHandler.wasClosedByClient() );
			}
			
			broadcastEvent(cu, updateConsumers);
		}
	}

	public static final synchronized void saveState() {}

	/**
	 * Checks to see if messages in the store for this channel have been "re-added" to their channel queues and that the store tasks have been
	 * finalised, i.e. the messages in the store have been sorted and the uninitialised store tasks evaluated
	 */
	public static void checkRestarted(nChannelList aChannel) {
		// A null channel, or one already restarted, is left alone. For a channel that is not
		// restarted, the queue task is started before the store-finalise task for the same channel
		// id.
		if (aChannel != null) {
			if (!aChannel.isRestarted()) {
				long cid = aChannel.getAttributes().getUniqueId();
				new nChannelQueueTask().start(cid);
				new nFinaliseStoreTask().start(cid);
			}
		}
	}
	
	/**
	 * Checks to see if messages in the store for this channel have been "re-added" to their channel queues and that the store tasks have been
	 * finalised, i.e. the messages in the store have been sorted and the uninitialised store tasks evaluated
	 */
	public static void checkRestarted(long cid) {
		// A lookup that yields null is a no-op through the overload above.
		checkRestarted(tlr.getInstance().get_nChannel(cid));
	}
}
