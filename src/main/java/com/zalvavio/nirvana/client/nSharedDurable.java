package com.zalvavio.nirvana.client;

/**
 * A shared durable: several subscribers take its events, each event going to one of them, and
 * each event is acknowledged by itself.
 */
public class nSharedDurable extends nIndexedDurable
{
	nSharedDurable(nChannel aChannel, String aName, long aUniqueId, long anInterval, boolean anActive, boolean aShared,
			long anAckSize, String aSelector)
	{
		super(aChannel, aName, aUniqueId, anInterval, anActive, aShared, anAckSize, aSelector);
	}
}
