package com.zalvavio.nirvana.server.cluster.handler;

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
		aEventHandlers[53] = new nIntercepterHandler(aEventHandlers[53]);
		aEventHandlers[50] = new nIntercepterHandler(aEventHandlers[50]);
		aEventHandlers[51] = new nIntercepterHandler(aEventHandlers[51]);

		aEventHandlers[63] = new nIntercepterHandler(aEventHandlers[63]);
		aEventHandlers[49] = new nIntercepterHandler(aEventHandlers[49]);

		aEventHandlers[25] = new nServerEventHandler(aEventHandlers[25]);
		aEventHandlers[26] = new nServerEventHandler(aEventHandlers[26]);

		aEventHandlers[2] = new nChannelMgntHandler(aEventHandlers[2]);
		aEventHandlers[1] = new nChannelMgntHandler(aEventHandlers[1]);

		aEventHandlers[38] = new nChannelMgntHandler(aEventHandlers[38]);
		aEventHandlers[37] = new nChannelMgntHandler(aEventHandlers[37]);
		aEventHandlers[44] = new nChannelMgntHandler(aEventHandlers[44]);

		aEventHandlers[103] = new nSchedulerHandler(aEventHandlers[103]);

		aEventHandlers[9] = new nUserEventHandler(aEventHandlers[9]);
		aEventHandlers[4] =  new nUserEventHandler(aEventHandlers[4]);
		aEventHandlers[3] =  new nUserEventHandler(aEventHandlers[3]);

		aEventHandlers[99] = new nUserEventHandler(aEventHandlers[99]);


		aEventHandlers[86] = new nNamedObjectHandler(aEventHandlers[86]);
		aEventHandlers[85] = new nNamedObjectHandler(aEventHandlers[85]);


		aEventHandlers[13] = new nUserTXEventHandler(aEventHandlers[13]);
		aEventHandlers[15] = new nUserTXEventHandler(aEventHandlers[15]);
		aEventHandlers[14] = new nUserTXEventHandler(aEventHandlers[14]);
		aEventHandlers[20] = new nUserTXEventHandler(aEventHandlers[20]);

		aEventHandlers[33] = new nQueueEventHandler(aEventHandlers[33]);
		aEventHandlers[90] = new nQueueEventHandler(aEventHandlers[90]);
		
		aEventHandlers[12] =  new nSubscriberHandler(aEventHandlers[12]);
		aEventHandlers[17] = new nSubscriberHandler(aEventHandlers[17]);
		
		aEventHandlers[89] = new  nChannelIteratorHandler(aEventHandlers[89]);
		
		//DATA GROUP EVENTS
		aEventHandlers[92] = new nDataGroupHandler(aEventHandlers[92]);
		aEventHandlers[91] = new nDataGroupHandler(aEventHandlers[91]);
		aEventHandlers[93] = new nDataGroupHandler(aEventHandlers[93]);
				
		aEventHandlers[64] = new nSecurityGroupHandler(aEventHandlers[64]);

		aEventHandlers[111] = new nRemoteInterestHandler(aEventHandlers[111]);

		aEventHandlers[112] = new nZoneMembershipHandler(aEventHandlers[112]);

		//Client connection state events
		aEventHandlers[66] = new nClientConnectionStateHandler(aEventHandlers[66]);
		aEventHandlers[41] = new nClientConnectionStateHandler(aEventHandlers[41]);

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
