/*
 * Handles a STOMP ABORT frame whose transaction header names a pending transaction. The inherited
 * readRequest fills the header map and isValid checks it; process then drops the events held for
 * that ID in the StompEventFactory's transaction holder and answers with an nPing.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class sAbortRequest extends sEventRequest
{
	private static String[] sRequiredHeaders = new String[]{"transaction"};
	private static String[] sOptionalHeaders = new String[]{};

	public String getTransaction()
	{
		return myHeader.get(sRequiredHeaders[0]);
	}

	@Override
	public sEventRequest createInstance() 
	{
		return new sAbortRequest();
	}

	@Override
	public boolean isValid() 
	{
		return validate(sRequiredHeaders, sOptionalHeaders);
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
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		String transactionID = getTransaction();
		// Removing first takes the ID out of the holder, so a later COMMIT for it finds nothing.
		// The factory must be a StompEventFactory or the cast throws.
		ArrayList transaction = ((StompEventFactory)factory).getTransactionHolder().remove(transactionID);
		nPing ping = new nPing();
		if(transaction != null)
		{
			transaction.clear();
		}
		else
		{
			// No list is held under this ID, e.g. it was never begun or was already committed. The
			// text is recorded, and the ping gets a request ID from factory.startRequest.
			setErrorMessage("Transaction exceeded size limit "+transactionID+" unable to add message to it");
			ping.setRequestId(factory.startRequest(this));
		}
		return ping;
	}

	@Override
	public String getRequestName() 
	{
		return "ABORT";
	}
}
