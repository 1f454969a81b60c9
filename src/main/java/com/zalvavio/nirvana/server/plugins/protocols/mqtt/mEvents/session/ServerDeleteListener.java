/*
 * Registered with the server-wide store registry, it forwards every store removal and addition so
 * the manager can drop or check each active session's interest.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cDeleteListener;

public class ServerDeleteListener implements cDeleteListener
{
	private final mSessionStateManager myManager;

	public ServerDeleteListener(mSessionStateManager aThis)
	{
		myManager = aThis;
	}

	@Override
	public void storeDeleted(cChannelList aChannelList)
	{
		myManager.serverStoreDeleted(aChannelList);
	}

	public void storeAdded(cChannelList aChannelList)
	{
		myManager.serverStoreAdded(aChannelList);
	}
}
