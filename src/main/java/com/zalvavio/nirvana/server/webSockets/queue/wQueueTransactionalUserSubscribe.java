/*
 * Builds the same subscribe event as wQueueUserSubscribe but puts the request's start EID back on
 * it, because the base class resets the EID to 0; a ping fallback is returned unchanged.
 */
package com.zalvavio.nirvana.server.webSockets.queue;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

public class wQueueTransactionalUserSubscribe extends wQueueUserSubscribe{

	public wQueueTransactionalUserSubscribe(wParameters params, wEventFactory myFactory) {
		super(params, myFactory);
	}

	@Override
	public  final nEvent getNirvanaEvent() {
		nEvent evt = super.getNirvanaEvent();
		if (evt instanceof nUserSubscribe) {
			((nUserSubscribe)evt).setEID(getStartEID());
		}
		return evt;
	}
}
