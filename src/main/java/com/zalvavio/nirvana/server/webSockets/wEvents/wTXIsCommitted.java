/*
 * Asks the server whether the transaction named by the request's TX id has committed, and reports
 * the answer as a two-part response. When no channel was found, a ping with the factory's request
 * id is sent instead.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wTXIsCommitted extends wBaseTXEvent {

	public wTXIsCommitted(wParameters parms, wEventFactory factory) {
		super(parms, factory);
	}

	@Override
	public final nEvent getNirvanaEvent()  {
		if (getChannel() != null) {			
			return new nTXIsCommitted(getTXID());
		} else {
			return new nPing(myFactory.getRequestId());
		}
	}

	@Override
	public final void sendResponse(fBaseEvent r, fStreamWrapperInterface wrapper) throws IOException {
		wrapper.writeStartResponse(getRequestId(), wConstants.sTXIsCommitted);
		// Success writes true followed by the committed flag. Any other reply type, including the
		// ping sent for a missing channel, writes false and the generic failure text.
		if (r instanceof nTXIsCommitted) {
			wrapper.writeBoolean(true);
			wrapper.writeArraySeparator();
			if (((nTXIsCommitted)r).isCommitted()) {
				wrapper.writeBoolean(true);
			} else {
				wrapper.writeBoolean(false);				
			}
		} else {
			wrapper.writeBoolean(false);
			wrapper.writeArraySeparator();
			wrapper.writeString(sFailure);
		}
		wrapper.writeEndResponse();
	}
}
