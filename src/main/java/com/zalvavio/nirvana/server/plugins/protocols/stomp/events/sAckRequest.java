/*
 * Parses a STOMP ACK frame, which must carry an id header, and answers only when a receipt was
 * asked for: process returns an nPing if the receipt header is present and null otherwise.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;

import java.io.DataInputStream;
import java.io.IOException;

public class sAckRequest extends sEventRequest
{
	private static String[] sRequiredHeaders = new String[]{"id"};
	private static String[] sOptionalHeaders = new String[]{"receipt","transaction"};

	@Override
	public sEventRequest createInstance() 
	{
		return new sAckRequest();
	}

	@Override
	public boolean isValid() 
	{
		return validate(sRequiredHeaders, sOptionalHeaders);
	}

	@Override
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		// Without a receipt header null is returned; the id and transaction headers are not used
		// here.
		if(getReceipt() != null)
		{
			return new nPing();
		}
		return null;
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
	public String getReceipt() 
	{
		// Index 0 of the optional list is "receipt", the same key the base class reads.
		return myHeader.get(sOptionalHeaders[0]);
	}

	@Override
	public String getRequestName() 
	{
		return "ACK";
	}
}
