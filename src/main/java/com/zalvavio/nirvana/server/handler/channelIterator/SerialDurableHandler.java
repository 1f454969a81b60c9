/*
 * Indexed durable handler named Serial; the constructor casts the durable to nIndexedDurableImpl,
 * throwing ClassCastException otherwise.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class SerialDurableHandler extends IndexedDurableHandler {

	public SerialDurableHandler(nDurableImpl impl)
	{
		super((nIndexedDurableImpl) impl);
	}

	@Override
	public String getName()
	{
		return "Serial";
	}
}
