/*
 * Handles a client DISCONNECT packet: it maps to a server disconnect event, and once the server
 * replies it marks the factory as client-disconnected and closes it.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mRequestReply;

import java.io.IOException;

/*
 * This is a mqtt Client DISCONNECT request to normally disconnect the client
 * connection.
 */
public class mDisconnect extends mBaseRequestEvent
{

	public mDisconnect(mEventFactory factory)
	{
		super(mBaseEvent.DISCONNECT, factory);
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		return new nServerDisconnect();
	}

	@Override
	public mBaseEvent handleNirvanaResponse(mRequestReply response) throws IOException
	{
		if(mConstants.sDebug)myFactory.DebugLog("Disconnect");
		// The flag is set before close() so that it is already in place while the factory closes;
		// returning null sends no MQTT reply.
		myFactory.setClientDisconnect(true);
		myFactory.close();
		return null;
	}

}
