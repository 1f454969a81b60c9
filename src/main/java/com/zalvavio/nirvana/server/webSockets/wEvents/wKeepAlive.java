/*
 * Answers a client keep-alive. The server-side event is a ping carrying the factory's request id,
 * and the reply is a keep-alive response whose only body is an empty string.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wKeepAlive extends wBaseEvent
{
	/**
	 * A shared zero-length array, so the keep-alive response still writes a string payload while
	 * carrying no content.
	 */
	private static final byte[] tempPadding = new byte[0];

	public wKeepAlive( wParameters someParameters, wEventFactory someEventFactory)
	{
		super(someParameters, someEventFactory);
	}

	public final nEvent getNirvanaEvent()
	{
		return new nPing(myFactory.getRequestId());
	}

	public final void sendResponse(fBaseEvent aReplyEvent,fStreamWrapperInterface aBaseEncoder) throws IOException
	{
		aBaseEncoder.writeStartResponse(getRequestId(), wConstants.sKeepAliveStart);
		aBaseEncoder.writeString(tempPadding);
		aBaseEncoder.writeEndResponse();
	}
}
