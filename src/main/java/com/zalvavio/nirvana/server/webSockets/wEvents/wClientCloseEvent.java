/*
 * Handles a client close request by producing a server disconnect event. It writes a close
 * response carrying true only when the factory version is above 7.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wClientCloseEvent extends wBaseEvent
{
	public wClientCloseEvent( wParameters someParameters, wEventFactory theEventFactory )
	{
		super(someParameters, theEventFactory);
	}

	public final nEvent getNirvanaEvent()
	{
		return new nServerDisconnect();
	}

	public void sendResponse( fBaseEvent aReplyEvent, fStreamWrapperInterface aBaseEncoder) throws IOException
	{
		// Factory versions 7 and below get no reply at all, and the incoming reply event is
		// ignored in both cases.
		if(myFactory.getVersion()>7)
		{
			aBaseEncoder.writeStartResponse(getRequestId(), wConstants.sClose);
			aBaseEncoder.writeBoolean(true);
			aBaseEncoder.writeEndResponse();
		}
	}
}
