/*
 * Turns a WebSocket unsubscribe into a subscription-removal event for the named channel, or into a
 * ping when the channel is unknown, and answers with a found flag and the channel name.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wUnsubscribe extends wBaseChannelEvent {

	public wUnsubscribe(wParameters parms, wEventFactory factory) {
		super(parms, factory);
	}

	@Override
	public final nEvent getNirvanaEvent() {
		if (getChannel() != null) {
			return new nRemoveSub(getChannel().getAttributes().getUniqueId(), -1);
		} else {
			return new nPing(myFactory.getRequestId());
		}
	}

	@Override
	public final void sendResponse(fBaseEvent r, fStreamWrapperInterface wrapper) throws IOException {
		wrapper.writeStartResponse(getRequestId(), wConstants.sRemoveSub);
		// The reply depends only on whether the channel was found, not on the server's answer
		// event, and the name is written in both cases.
		if (getChannel() != null) {
			wrapper.writeBoolean(true);
		} else {
			wrapper.writeBoolean(false);				
		}
		wrapper.writeArraySeparator();
		wrapper.writeString(getName());
	
		wrapper.writeEndResponse();
	}
}
