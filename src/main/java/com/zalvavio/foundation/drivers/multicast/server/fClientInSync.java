package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.io.fBaseConnection;

/**
 * Told what became of a connection registered with a multicast server: it either caught up with
 * the stream or never got ready in time.
 */
public abstract class fClientInSync
{
	/**
	 * The connection did not get ready to receive the stream in time and was dropped from it.
	 */
	public abstract void timedOut();

	/**
	 * The connection receives the stream without gaps from now on.
	 */
	public abstract void inSync(fBaseConnection aConnection);
}
