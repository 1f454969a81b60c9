/*
 * Publishes one event and commits it in a single transactional request. getNirvanaEvent builds the
 * publish through a wPublishRequest over the same parameters and channel, so tag, data,
 * dictionary, TTL and header are parsed exactly as for a plain publish, then wraps it with the TX
 * id. sendResponse maps the server reply to success or a failure message.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wTXPublishCommit extends wBaseTXEvent {

	public wTXPublishCommit(wParameters parms, wEventFactory factory) {
		super(parms, factory);
	}

	@Override
	public final nEvent getNirvanaEvent() {
		if (getChannel() == null) {
			return new nPing(myFactory.getRequestId());
		}
		long uid = getChannel().getAttributes().getUniqueId();
		Vector pubs = new Vector(1);
		wPublishRequest pub = new wPublishRequest(myParameters, myFactory, getChannel());
		pubs.add(pub.getNirvanaEvent());
		long txid = getTXID();
		// The same TTL parameter serves as both the published event's TTL and the transaction
		// timeout; the event id is passed as -1.
		long timeout = myParameters.getLong(sTTL);
		long eid = -1;
		return new nTXPublishCommit(uid, pubs, txid, timeout, eid);
	}

	@Override
	public final void sendResponse(fBaseEvent r, fStreamWrapperInterface wrapper) throws IOException {
		wrapper.writeStartResponse(getRequestId(), wConstants.sTXPublish);
		// A commit reply writes only true, with no separator or name. A reply that is neither a
		// commit nor a security event, such as the ping for a missing channel, is reported as
		// channel not found.
		if (r instanceof nTXCommit) {
			wrapper.writeBoolean(true);
		} else if (r instanceof nSecurity) {
			wrapper.writeBoolean(false);
			wrapper.writeArraySeparator();
			wrapper.writeString(((nSecurity)r).getMessage());
		} else {
			wrapper.writeBoolean(false);
			wrapper.writeArraySeparator();
			wrapper.writeString(sChannelNotFound);
		}
		wrapper.writeEndResponse();
	}
}
