/*
 * Builds the server-side subscribe event for a websocket queue subscription request. It wraps the
 * request's name, start EID and selector together with the bound channel's unique id. Without a
 * channel, or if the event arguments are rejected, it returns a ping instead.
 */
package com.zalvavio.nirvana.server.webSockets.queue;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wEvents.wUserSubscribe;
import com.zalvavio.nirvana.server.webSockets.wParameters;

public class wQueueUserSubscribe extends wUserSubscribe {
	public wQueueUserSubscribe(wParameters params, wEventFactory myFactory) {
		super(params, myFactory);
	}


	@Override
	public nEvent getNirvanaEvent() {
		if (this.getChannel() != null)
		{
		try {
			nChannelAttributes cAttrs = new nChannelAttributes(this.getName(), 0, 0L, 1);
			cAttrs.setChannelMode(101);
			cAttrs.setUniqueId(this.getChannel().getAttributes().getUniqueId());
			nUserSubscribe wse = new nUserSubscribe(cAttrs,this.getStartEID(),this.getSelector(),-1L,-1L,false);
			wse.setRequestId(myFactory.getRequestId());
			wse.setId(12);
			wse.setSynchronous(true);
			// Overwrites the start EID given to the constructor with 0;
			// wQueueTransactionalUserSubscribe sets it back.
			wse.setEID(0L);
			return wse;
		} catch (nIllegalArgumentException e) {
			// The failure is only logged as a warning, and control then falls through to the ping.
			fLogger.log.report(fLogger.sWarning, e);
		}
		}
		
		return new nPing(myFactory.getRequestId());
	}

}
