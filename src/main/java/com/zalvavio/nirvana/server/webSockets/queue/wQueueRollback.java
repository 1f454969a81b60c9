/*
 * Turns a websocket queue-rollback request into an nQueueTransactionStatus for the bound channel's
 * unique id and the request's transaction id. It then replies under the subscriber-rollback
 * response code with a boolean that is true only when the event passed back is an
 * nQueueTransactionStatus.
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

public class wQueueRollback extends wBaseChannelEvent {
	public wQueueRollback(wParameters params, wEventFactory myFactory) {
		super(params, myFactory);
	}

	@Override
	public  final nEvent getNirvanaEvent() {
		long channel = this.getChannel().getAttributes().getUniqueId();
		// If parameter 69 is missing, the transaction id is 0.
		long transactionId = myParameters.getLong((byte) 69);
		
		// The false flag is the only difference from the event built in wQueueCommit.
		return new nQueueTransactionStatus(channel, transactionId, false);
	}
	
	@Override
	public final void sendResponse(fBaseEvent event, fStreamWrapperInterface qName) throws IOException {
		qName.writeStartResponse(getRequestId(), wConstants.sSubscriberRollback);
		
		if (event instanceof nQueueTransactionStatus) {
			// Transaction successful
			qName.writeBoolean(true);
		}
		else {
			// Failed to roll back
			qName.writeBoolean(false);
		}
		
		qName.writeEndResponse();
	}
}
