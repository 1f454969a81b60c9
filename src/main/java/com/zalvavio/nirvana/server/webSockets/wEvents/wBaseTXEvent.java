/*
 * A channel event that also carries a transaction id, which getTXID reads from parameter 'X' on
 * every call without caching.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

public abstract class wBaseTXEvent extends wBaseChannelEvent
{
	protected static final byte sFailure[] = "No Such channel / TXID".getBytes();
	public static final byte sTXID = 'X';
	public wBaseTXEvent( wParameters someParameters, wEventFactory theEventFactory)
	{
		super(someParameters, theEventFactory);
	}
	
	public final long getTXID()
	{
		return myParameters.getLong(sTXID);
	}
}
