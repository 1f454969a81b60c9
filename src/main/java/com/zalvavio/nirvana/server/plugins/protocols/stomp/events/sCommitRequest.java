/*
 * Commits a STOMP transaction by replaying the events held for its ID in the StompEventFactory's
 * transaction holder. Each event goes through the user manager's handler in list order, and the
 * list is then dropped. An unknown ID instead yields an nPing carrying an error message and a
 * started request ID.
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

public class sCommitRequest  extends sEventRequest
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
		return new sCommitRequest();
	}

	@Override
	public boolean isValid() 
	{
		return validate(sRequiredHeaders, sOptionalHeaders);
	}
	
	@Override
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		nPing ping = new nPing();
		String transactionID = getTransaction();
		ArrayList transaction = ((StompEventFactory)
				factory).getTransactionHolder().get(transactionID);
		if(transaction != null)
		{
			// Each entry is cast to nEvent, so a non-event entry throws ClassCastException
			// mid-replay. Removal comes after the loop, so if readEventHandler throws, the
			// transaction stays held under its ID.
			for (Object aTransaction : transaction) {
				nEvent event = (nEvent) aTransaction;
				factory.getUserManager().getHandler().readEventHandler(event);
			}
			((StompEventFactory)factory).getTransactionHolder().remove(transactionID);
		}
		else
		{
			// Reached when no BEGIN stored this ID or an ABORT already removed it; the text is
			// recorded through setErrorMessage.
			setErrorMessage("Transaction exceeded size limit "+transactionID+" unable to add "
					+ "message to it");
			ping.setRequestId(factory.startRequest(this));
		}
		return ping;
	}

	@Override
	public String getRequestName() 
	{
		return "COMMIT";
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
}
