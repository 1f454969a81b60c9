/*
 * Parses a STOMP DISCONNECT frame, which needs no headers and may carry a receipt, and turns it
 * into an nServerDisconnect event each time process is called.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerDisconnect;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;

import java.io.DataInputStream;
import java.io.IOException;

public class sDisconnectRequest extends sEventRequest
{
	private static String[] sRequiredHeaders = new String[]{};
	private static String[] sOptionalHeaders = new String[]{"receipt"};

	@Override
	public sEventRequest createInstance() 
	{
		return new sDisconnectRequest();
	}

	@Override
	public boolean isValid() 
	{
		return validate(sRequiredHeaders, sOptionalHeaders);
	}

	@Override
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		// The receipt header does not change the result here; it is only exposed through
		// getReceipt.
		return getNirvanaEvent();
	}

	@Override
	public int getId()
	{
		return 0;
	}

	@Override
	public void readRequest(DataInputStream in) throws IOException 
	{
		super.readRequest(in);
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		return new nServerDisconnect();
	}

	@Override
	public String getRequestName() 
	{
		return "DISCONNECT";
	}

	@Override
	public String getReceipt()
	{
		// Reads the same receipt key as the inherited getReceipt.
		return myHeader.get(sOptionalHeaders[0]);
	}
}
