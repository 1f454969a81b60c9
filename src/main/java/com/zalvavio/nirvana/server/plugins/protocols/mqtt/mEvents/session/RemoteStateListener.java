/*
 * Bridges two notification sources to the session manager. Per-client connect and disconnect
 * events go to remoteConnected and remoteDisconnected. A lost realm connection goes to
 * remoteNodeDisconnected by realm name; realm connects are ignored.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.nAdmin.nSecureRealm;
import com.zalvavio.nirvana.server.handler.nRemoteClientStateListener;
import com.zalvavio.nirvana.server.io.nConnectionCallback;

public class RemoteStateListener implements nRemoteClientStateListener, nConnectionCallback
{
	private final mSessionStateManager myManager;

	public RemoteStateListener(mSessionStateManager thiz)
	{
		myManager = thiz;
	}

	@Override
	public void connected(fEventDictionary d)
	{
		myManager.remoteConnected(d);
	}

	@Override
	public void disconnected(fEventDictionary d)
	{
		myManager.remoteDisconnected(d);
	}

	@Override
	public void connected(nSecureRealm realm, fSubject sub, String reason)
	{
	}

	@Override
	public void disconnected(nSecureRealm realm)
	{
		myManager.remoteNodeDisconnected(realm.getName());
	}
}
