/*
 * Turns a WebSocket subscribe request into a synchronous user subscription on the named channel,
 * starting from a requested event id and filtered by an optional selector. getNirvanaEvent builds
 * channel attributes from the request name and the looked-up channel's unique id. Any failure
 * there, or a missing channel, falls back to a ping with the factory's request id. sendResponse
 * echoes the request name and reports success only when the reply is the subscription event
 * itself.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wUserSubscribe extends wBaseChannelEvent {
	
	public wUserSubscribe(wParameters parms, wEventFactory factory) {
		super(parms, factory);
	}
	
	public wEventFactory getFactory(){
		return myFactory;
	}
	
	/**
	 * An event id of -1 is mapped to 0, so both -1 and 0 start from event 0; any other value,
	 * including other negatives, passes through unchanged.
	 */
	public final long getStartEID() {
		long startEid = myParameters.getLong(sEID);
		if (startEid == -1) {
			return startEid + 1;
		} else {
			return startEid;
		}
	}

	public final String getSelector() {
		return myParameters.getString(sSelector);
	}

	@Override
	public nEvent getNirvanaEvent() {
		if (getChannel() != null) {
			try {
				nChannelAttributes ca = new nChannelAttributes(getName(), 0, 0L, 1);
				ca.setUniqueId(getChannel().getAttributes().getUniqueId());
				nUserSubscribe req  = new nUserSubscribe(ca, getStartEID(), getSelector(), -1, -1, false);
				req.setRequestId(myFactory.getRequestId());
				req.setId(12);
				req.setSynchronous(true);
				return req;
			} catch (Exception ex) {
				fLogger.println(ex);
			}
		}
		return new nPing(myFactory.getRequestId());
	}

	@Override
	public final void sendResponse(fBaseEvent r, fStreamWrapperInterface wrapper) throws IOException {
		wrapper.writeStartResponse(getRequestId(), wConstants.sAddSub);
		if (r instanceof nUserSubscribe) {
			wrapper.writeBoolean(true);
			wrapper.writeArraySeparator();
			wrapper.writeString(getRequestNameBytes());
		} else {
			// Failure replies keep the same first two entries as success, so clients can match
			// them by name, and a security refusal adds a third entry with its message. In debug
			// mode the reply type and any carried exception are printed.
			wrapper.writeBoolean(false);				
			wrapper.writeArraySeparator();
			wrapper.writeString(getRequestNameBytes());
			if (wConstants.sDebug) {
				System.err.println("WARNING: Nirvana Response is of type " + r.getClass().getName());
				if (r instanceof nExceptionEvent) {
					nExceptionFactory.getException(((nExceptionEvent) r).getExceptionId(), ((nExceptionEvent) r).getMessage()).printStackTrace();
				}
			}
			if (r instanceof nSecurity) {
				wrapper.writeArraySeparator();
				wrapper.writeString(((nSecurity)r).getMessage());
			}
		}
		wrapper.writeEndResponse();		
	}
}
