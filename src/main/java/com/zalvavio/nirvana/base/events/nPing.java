/*
 * A synchronous ping event that uses the nEventFactory PING id, optionally with a timeout.
 */
package com.zalvavio.nirvana.base.events;

public class nPing extends nSynchronous
{
	public nEvent createInstance()
	{
		return new nPing();
	}

	public nPing()
	{
		super(nEventFactory.PING);
	}

	public nPing(int timeout)
	{
		super(nEventFactory.PING, timeout);
	}
}
