/*
 * Turns a websocket queue-commit request into an nQueueTransactionStatus, built from the bound
 * channel's unique id and the transaction id carried in the request. It then writes a reply under
 * the subscriber-commit response code. The reply's single boolean is true only when the event
 * passed back is an nQueueTransactionStatus.
 */
package com.zalvavio.nirvana.server.webSockets.queue;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wEvents.wBaseChannelEvent;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wQueueCommit extends wBaseChannelEvent {
	public wQueueCommit(wParameters params, wEventFactory myFactory) {
		super(params, myFactory);
	}

	@Override
	public  final nEvent getNirvanaEvent() {
		long channel = this.getChannel().getAttributes().getUniqueId();
		// Read from the parameter keyed by byte 69; when that parameter is absent, getLong yields
		// 0.
		long transactionId = myParameters.getLong((byte) 69);
		
		return new nQueueTransactionStatus(channel, transactionId, true);
	}
	
	@Override
	public final void sendResponse(fBaseEvent event, fStreamWrapperInterface qName) throws IOException {
		qName.writeStartResponse(getRequestId(), wConstants.sSubscriberCommit);
		
		if (event instanceof nQueueTransactionStatus) {
			// Transaction successful
			qName.writeBoolean(true);
		}
		else {
			// Failed to commit
			qName.writeBoolean(false);
		}
		
		qName.writeEndResponse();
	}
}
