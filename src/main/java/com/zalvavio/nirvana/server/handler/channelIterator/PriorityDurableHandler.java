/*
 * Exclusive durable handler whose only change is reporting its name as Priority.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class PriorityDurableHandler extends ExclusiveDurableHandler
{
	@Override
	public String getName()
	{
		return "Priority";
	}

	public PriorityDurableHandler(nDurableImpl impl)
	{
		super(impl);				
	}
}
