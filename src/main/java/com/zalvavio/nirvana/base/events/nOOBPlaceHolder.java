/*
 * Defines an event of type OOB_PLACEHOLDER with an empty body. createInstance returns a new
 * instance, and performWrite and performRead move no bytes, so the event type alone is all it
 * conveys.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nOOBPlaceHolder extends nEvent
{
	/**
	 * Creates an instance of nOOBPlaceHolder
	 */
	public nOOBPlaceHolder()
	{
		// The event type is the only state the placeholder holds.
		super(nEventFactory.OOB_PLACEHOLDER);
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#createInstance()
	 */
	public nEvent createInstance()
	{
		return new nOOBPlaceHolder();
	}

	/**
	 * The placeholder carries no data.
	 */
	@Override
	protected void performWrite(fEventOutputStream theStream)
			throws IOException
	{
	}

	/**
	 * @see com.zalvavio.nirvana.base.events.nEvent#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	@Override
	protected void performRead(fEventInputStream theStream) throws IOException,
			ClassNotFoundException
	{
	}

}
