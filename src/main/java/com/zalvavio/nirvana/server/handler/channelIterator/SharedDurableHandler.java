/*
 * Indexed durable handler named Shared; the constructor casts the durable to nIndexedDurableImpl,
 * throwing ClassCastException otherwise.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class SharedDurableHandler extends IndexedDurableHandler {

	public SharedDurableHandler(nDurableImpl impl)
	{
		super((nIndexedDurableImpl) impl);
	}

	@Override
	public String getName()
	{
		return "Shared";
	}
}
