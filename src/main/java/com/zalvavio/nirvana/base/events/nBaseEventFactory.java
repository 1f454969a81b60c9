package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;

import java.io.IOException;

/**
 * An event factory that reads and writes nEvents, for factories that wrap another one (for
 * example to control the flow of a connection).
 */
public abstract class nBaseEventFactory extends com.zalvavio.foundation.io.fBaseEventFactory
{
	public abstract nEvent read(fConnection aConnection, fOutOfBandEventHandler[] theHandlers) throws IOException;

	public abstract void write(nEvent anEvent, fEventOutputStream aStream) throws IOException;

	public void write(fBaseEvent anEvent, fEventOutputStream aStream) throws IOException
	{
		write((nEvent) anEvent, aStream);
	}

	public int getVersion()
	{
		return nEventFactory.MainVersion;
	}

	public void close()
	{
	}

	public boolean isMulticastEnabled()
	{
		return false;
	}
}
