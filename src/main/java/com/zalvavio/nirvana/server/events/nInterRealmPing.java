/*
 * Event with id 96 and no body: both stream methods are empty, so only the base event framing is
 * sent.
 */
package com.zalvavio.nirvana.server.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEvent;

import java.io.IOException;

public class nInterRealmPing extends nEvent
{
	public nInterRealmPing() 
	{
		myId = 96;
	}
	@Override
	protected void performWrite(fEventOutputStream theStream)
			throws IOException 
	{		
	}

	@Override
	protected void performRead(fEventInputStream theStream)
			throws IOException, ClassNotFoundException 
	{			
	}

	@Override
	public nEvent createInstance() 
	{
		return new nInterRealmPing();
	}

}
