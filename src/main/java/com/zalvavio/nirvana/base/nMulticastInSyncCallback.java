package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

/**
 * Receives the events a multicast stream held back while it caught up with the events already
 * delivered over the connection, once it is in sync.
 */
public interface nMulticastInSyncCallback
{
	public void processEvent(nPublished event);
}
