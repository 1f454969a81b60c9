package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Writes an event to a stream through its factory. A connection holds one, so a faster writer
 * can be put in its place (fConnection.setWriter).
 */
public class fBaseEventFactoryWriter
{
	public fBaseEventFactoryWriter()
	{
	}

	/**
	 * @param aFactory the factory that knows how to write the event
	 * @param aEvent the event to write
	 * @param aStream where to write it
	 * @throws IOException if the write fails
	 */
	public void write(fBaseEventFactory aFactory, fBaseEvent aEvent, fEventOutputStream aStream) throws IOException
	{
		aFactory.write(aEvent, aStream);
	}
}
