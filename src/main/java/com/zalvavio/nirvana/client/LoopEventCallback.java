/*
 * Lets a loop connection deliver events straight to the session's processEvent, and ties closing
 * the connection to closing the session.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fConnectionHandler;
import com.zalvavio.nirvana.base.events.nEvent;

public class LoopEventCallback implements fConnectionHandler
{
	private nSession nSession;
	boolean isClosed = false;
	public LoopEventCallback(nSession aSession)
	{
		nSession = aSession;
	}
	
	
	
	public void closeHandler()
	{
		// A repeat call returns at once, so this handler calls close() on the session at most
		// once.
		if ( isClosed ) return;
		isClosed = true;
		nSession.close();
	}
	
	public void readEventHandler(fBaseEvent event)
	{

		nSession.processEvent((nEvent) event);
	}

	public String getName()
	{
		return "nSession:Loop:";
	}

	public boolean requestPriorityRead() {
		return false;
	}
}
