package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.foundation.logger.fLogger;

public abstract class nBaseClusterHandler extends nHandler
{
	/**
	 * Static, so one revectored table and one snapshot are shared by the whole JVM.
	 */
	private static boolean isInitialised = false;
	protected nHandler myHandler;
	/**
	 * The realm's object store, under the name the cluster handlers use for it (the same object as
	 * nHandler.aTlr).
	 */
	protected static final tlr server = tlr.getInstance();
	private static nHandler[] myOriginalHandlers;
	
	/**
	 * Checks to see if the client request map has been initialised
	 * @return <code>true</code> if the table is initialised, <code>false</code> otherwise
	 */
	public static boolean isInitialised()
	{
		return isInitialised;
	}

	/**
	 * Restores the event handler table. Every cluster handler installed by
	 * {@link #setupTable(nHandler[])} is replaced by the handler it wraps.
	 *
	 * @param aEventHandlers the handler table to restore
	 */
	public static void removeTable(nHandler[] aEventHandlers)
	{
		nClusterLogger.println(fLogger.sInformative, "Cluster Agent restoring client request table");
		for (int i = 0; i < aEventHandlers.length; i++)
		{
			// Each wrapper is replaced by the handler it wraps, not by the snapshot. Clearing the
			// flag lets setupTable run again later.
			if (aEventHandlers[i] instanceof nBaseClusterHandler)
			{
				nBaseClusterHandler cast = (nBaseClusterHandler) aEventHandlers[i];
				aEventHandlers[i] = cast.myHandler;
			}
		}
		isInitialised = false;
		nClusterLogger.println(fLogger.sInformative, "Cluster Agent finished restoring client request table");
	}

	/**
	 * Initialises this event handler table. For every event we process we
	 * replace its handler with one of our own. We can then intercept calls
	 * coming into the event handlers, this is a pattern Decorator!
	 * <p>
	 * We also store a copy of the original event handlers.
	 * </p>
	 *
	 * @param aEventHandlers the handler table to modify
	 */
	public static void setupTable(nHandler[] aEventHandlers)
	{
		// A second call is ignored, so slots are never wrapped twice. A single unwrap in
		// removeTable therefore restores the table.
		if (isInitialised)
			return;

		isInitialised = true;

		// The snapshot is taken before any slot is replaced, so getOriginalHandler returns the
		// unwrapped handlers. Only references are copied.
		myOriginalHandlers = new nHandler[aEventHandlers.length];
		System.arraycopy(aEventHandlers, 0, myOriginalHandlers, 0, aEventHandlers.length);

		nClusterLogger.println(fLogger.sInformative, "Cluster Agent revectoring client request table");

		// Slot indexes are event ids, so the table must hold at least 113 entries. Each wrapper
		// wraps whatever handler currently sits in its slot.
		aEventHandlers[nEventFactory.SET_CONFIG] = new nIntercepterHandler(aEventHandlers[nEventFactory.SET_CONFIG]);
		aEventHandlers[nEventFactory.SECURITY_CHANNEL_ACL] = new nIntercepterHandler(aEventHandlers[nEventFactory.SECURITY_CHANNEL_ACL]);
		aEventHandlers[nEventFactory.SECURITY_REALM_ACL] = new nIntercepterHandler(aEventHandlers[nEventFactory.SECURITY_REALM_ACL]);

		aEventHandlers[nEventFactory.SECURITY_CONTAINER_ACL] = new nIntercepterHandler(aEventHandlers[nEventFactory.SECURITY_CONTAINER_ACL]);
		aEventHandlers[nEventFactory.SECURITY_REQUEST] = new nIntercepterHandler(aEventHandlers[nEventFactory.SECURITY_REQUEST]);

		aEventHandlers[nEventFactory.ADD_JOIN] = new nServerEventHandler(aEventHandlers[nEventFactory.ADD_JOIN]);
		aEventHandlers[nEventFactory.DEL_JOIN] = new nServerEventHandler(aEventHandlers[nEventFactory.DEL_JOIN]);

		aEventHandlers[nEventFactory.DEL_CHANNEL] = new nChannelMgntHandler(aEventHandlers[nEventFactory.DEL_CHANNEL]);
		aEventHandlers[nEventFactory.ADD_CHANNEL] = new nChannelMgntHandler(aEventHandlers[nEventFactory.ADD_CHANNEL]);

		aEventHandlers[nEventFactory.DEL_CHANNELS] = new nChannelMgntHandler(aEventHandlers[nEventFactory.DEL_CHANNELS]);
		aEventHandlers[nEventFactory.ADD_CHANNELS] = new nChannelMgntHandler(aEventHandlers[nEventFactory.ADD_CHANNELS]);
		aEventHandlers[nEventFactory.MAINTAIN_CHANNEL] = new nChannelMgntHandler(aEventHandlers[nEventFactory.MAINTAIN_CHANNEL]);

		aEventHandlers[nEventFactory.SCHEDULER_REQUEST] = new nSchedulerHandler(aEventHandlers[nEventFactory.SCHEDULER_REQUEST]);

		aEventHandlers[nEventFactory.PUBLISH_REQUEST] = new nUserEventHandler(aEventHandlers[nEventFactory.PUBLISH_REQUEST]);
		aEventHandlers[nEventFactory.PURGE] =  new nUserEventHandler(aEventHandlers[nEventFactory.PURGE]);
		aEventHandlers[nEventFactory.GET_LAST_EID] =  new nUserEventHandler(aEventHandlers[nEventFactory.GET_LAST_EID]);

		aEventHandlers[nEventFactory.BATCH_PUBLISH] = new nUserEventHandler(aEventHandlers[nEventFactory.BATCH_PUBLISH]);


		aEventHandlers[nEventFactory.ACK_NAMEDSUB] = new nNamedObjectHandler(aEventHandlers[nEventFactory.ACK_NAMEDSUB]);
		aEventHandlers[nEventFactory.MGR_NAMEDSUB] = new nNamedObjectHandler(aEventHandlers[nEventFactory.MGR_NAMEDSUB]);


		aEventHandlers[nEventFactory.USER_TX_PUBLISH_REQUEST] = new nUserTXEventHandler(aEventHandlers[nEventFactory.USER_TX_PUBLISH_REQUEST]);
		aEventHandlers[nEventFactory.USER_TX_ABORT] = new nUserTXEventHandler(aEventHandlers[nEventFactory.USER_TX_ABORT]);
		aEventHandlers[nEventFactory.USER_TX_COMMIT] = new nUserTXEventHandler(aEventHandlers[nEventFactory.USER_TX_COMMIT]);
		aEventHandlers[nEventFactory.USER_TX_PUBLISH_COMMIT] = new nUserTXEventHandler(aEventHandlers[nEventFactory.USER_TX_PUBLISH_COMMIT]);

		aEventHandlers[nEventFactory.QUEUE_POP] = new nQueueEventHandler(aEventHandlers[nEventFactory.QUEUE_POP]);
		aEventHandlers[nEventFactory.QUEUE_TRANSACTION] = new nQueueEventHandler(aEventHandlers[nEventFactory.QUEUE_TRANSACTION]);
		
		aEventHandlers[nEventFactory.USER_SUBSCRIBE] =  new nSubscriberHandler(aEventHandlers[nEventFactory.USER_SUBSCRIBE]);
		aEventHandlers[nEventFactory.USER_UNSUBSCRIBE] = new nSubscriberHandler(aEventHandlers[nEventFactory.USER_UNSUBSCRIBE]);
		
		aEventHandlers[nEventFactory.CHANNEL_ITERATE] = new  nChannelIteratorHandler(aEventHandlers[nEventFactory.CHANNEL_ITERATE]);
		
		//DATA GROUP EVENTS
		aEventHandlers[nEventFactory.DATA_GROUP_ADMIN] = new nDataGroupHandler(aEventHandlers[nEventFactory.DATA_GROUP_ADMIN]);
		aEventHandlers[nEventFactory.DATA_STREAM_PUBLISH] = new nDataGroupHandler(aEventHandlers[nEventFactory.DATA_STREAM_PUBLISH]);
		aEventHandlers[nEventFactory.DATA_GROUP_UPDATE] = new nDataGroupHandler(aEventHandlers[nEventFactory.DATA_GROUP_UPDATE]);
				
		aEventHandlers[nEventFactory.SECURITY_GROUP] = new nSecurityGroupHandler(aEventHandlers[nEventFactory.SECURITY_GROUP]);

		aEventHandlers[nEventFactory.MANAGE_REMOTE_INTEREST] = new nRemoteInterestHandler(aEventHandlers[nEventFactory.MANAGE_REMOTE_INTEREST]);

		aEventHandlers[nEventFactory.ZONE_EVENT] = new nZoneMembershipHandler(aEventHandlers[nEventFactory.ZONE_EVENT]);

		//Client connection state events
		aEventHandlers[nEventFactory.SERVER_HANDSHAKE] = new nClientConnectionStateHandler(aEventHandlers[nEventFactory.SERVER_HANDSHAKE]);
		aEventHandlers[nEventFactory.SERVER_DISCONNECT] = new nClientConnectionStateHandler(aEventHandlers[nEventFactory.SERVER_DISCONNECT]);

		nClusterLogger.println(fLogger.sInformative, "Cluster Agent finished revectoring client request table");
	}

	/**
	 * Checks to see if the channel passed in is a cluster wide or not
	 * @param aChannel Channel to check
	 * @return <code>true</code> if this channel is cluster wide, <code>false</code> otherwise
	 */
	static boolean isClusterWide(cChannelList aChannel)
	{
		// A null channel counts as not cluster-wide.
		return aChannel != null && aChannel.getAttributes().isClusterWide();
	}

	/**
	 * Waits until the cluster is in a valid state for the request
	 */
	public static boolean waitForClusterState(nRequestHandler handler)
	{
		nClusterManager manager = nClusterManager.getInstance();
		return manager.waitForClusterState(handler);
	}

	/**
	 * Get the original client request handler, as it was before the table was revectored.
	 * @param theEventId the ID of the event to process
	 * @return The original client request handler for the event
	 */
	public static nHandler getOriginalHandler(int theEventId)
	{
		// Valid only after setupTable has run, because the snapshot is created there.
		return myOriginalHandlers[theEventId];
	}
}
