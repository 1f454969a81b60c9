/*
 * Protocol-level event that can supply an equivalent nEvent through getNirvanaEvent.
 */
package com.zalvavio.nirvana.server.api.protocol;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.base.events.nEvent;

public abstract class ProtocolEvent implements fBaseEvent {

	public abstract nEvent getNirvanaEvent();

}
