package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Receives the events an nDataGroupEventPump delivers.
 */
public interface nMulticastEventCallback
{
	public void execute(nEvent event);
}
