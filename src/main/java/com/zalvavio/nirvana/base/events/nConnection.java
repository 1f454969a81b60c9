package com.zalvavio.nirvana.base.events;

/**
 * An event telling the listeners of a channel about a connection to it (nConnectionUpdate):
 * a subscriber joining or leaving, or a realm connection's state.
 */
public abstract class nConnection extends nCachedChannelAttributes
{
	protected nConnection()
	{
	}

	protected nConnection(int anId, long aChannelAttributesId)
	{
		super(anId, aChannelAttributesId);
	}
}
