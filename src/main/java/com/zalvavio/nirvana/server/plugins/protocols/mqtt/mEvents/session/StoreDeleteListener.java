/*
 * Attached only to the session status store, it tells the manager when that store is deleted;
 * additions are ignored.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cDeleteListener;

public class StoreDeleteListener implements cDeleteListener
{
	private final mSessionStateManager myManager;

	public StoreDeleteListener(mSessionStateManager aThis)
	{
		myManager = aThis;
	}

	@Override
	public void storeDeleted(cChannelList aChannelList)
	{
		myManager.storeDeleted(aChannelList);
	}

	@Override
	public void storeAdded(cChannelList aChannelList)
	{
	}
}
