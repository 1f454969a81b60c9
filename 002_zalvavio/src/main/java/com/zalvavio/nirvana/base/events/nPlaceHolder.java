package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This represents any event that is no longer available for delivery.
 */
public class nPlaceHolder extends nEvent
{
	/**
	 * Always reports deleted. Read and write carry no payload, so only the type survives the wire.
	 */
	public boolean isDeleted()
	{
		return true;
	}

	protected void performWrite(fEventOutputStream dos) throws IOException
	{
	}

	protected void performRead(fEventInputStream dis) throws IOException
	{
	}

	public nEvent createInstance()
	{
		return new nPlaceHolder();
	}
}
