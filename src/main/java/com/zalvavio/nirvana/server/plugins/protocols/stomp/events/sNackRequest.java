/*
 * Parses a STOMP NACK frame. Like ACK, process returns an nPing only when the frame carries a
 * receipt header, and null otherwise.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;

import java.io.DataInputStream;
import java.io.IOException;

public class sNackRequest  extends sEventRequest
{
	private static String[] sRequiredHeaders = new String[]{};
	private static String[] sOptionalHeaders = new String[]{"login","passcode","heart-beat"};

	@Override
	public sEventRequest createInstance() 
	{
		return new sNackRequest();
	}

	@Override
	public boolean isValid() 
	{
		// The required list is empty, so isValid returns true for any header set.
		return validate(sRequiredHeaders, sOptionalHeaders);
	}

	@Override
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		// getReceipt comes from the base class and reads the receipt header.
		return getReceipt() != null ? new nPing() : null;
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
		return null;
	}

	@Override
	public String getRequestName() 
	{
		return "NACK";
	}
}
