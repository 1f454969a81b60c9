package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Empty event implementation that reads and writes no content
 */
public class nEmptyEvent extends nEvent
{
	/**
	 * Performs the actual write within the event
	 * 
	 * @param aEventStream
	 *            the stream to write to
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 */
	protected void performWrite(fEventOutputStream aEventStream) throws IOException
	{
	}

	/**
	 * Performs the actual read within the event
	 * 
	 * @param aEventStream
	 *            the stream to read from
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 * @exception ClassNotFoundException
	 *                Thrown if a class resolution problem occurs.
	 */
	protected void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
	}

	/**
	 * Returns a fresh instance. Since nothing is read or written, its whole serialised form is the
	 * zero frame int that nEvent.writeExternal appends.
	 */
	public nEvent createInstance()
	{
		return new nEmptyEvent();
	}
}
