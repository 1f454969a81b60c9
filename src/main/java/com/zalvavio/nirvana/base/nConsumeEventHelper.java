package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelImpl;

/**
 * Reads, for the connection manager, which channel and which durable a received event belongs
 * to; nConsumeEvent keeps both out of its public API.
 */
public final class nConsumeEventHelper
{
	private nConsumeEventHelper()
	{
	}

	/**
	 * @return the channel the event was received on, or null
	 */
	public static nChannelImpl getEventChannel(nConsumeEvent anEvent)
	{
		return (nChannelImpl) anEvent.getChannel();
	}

	/**
	 * @return the id of the durable the event was delivered for, or -1 if none
	 */
	public static long getDurableIdentifier(nConsumeEvent anEvent)
	{
		return anEvent.getNameId();
	}
}
