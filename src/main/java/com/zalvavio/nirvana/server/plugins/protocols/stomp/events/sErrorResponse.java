/*
 * Writes a STOMP ERROR frame as UTF-8. It holds a message header, a receipt-id header when a
 * receipt was given, and the blank line that ends the headers.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import java.io.IOException;
import java.io.OutputStream;

public class sErrorResponse implements sEventResponse 
{
	private final String errorMessage;
	private final String receipt;

	public sErrorResponse(String errorMessage, String receipt)
	{
		this.errorMessage = errorMessage;
		this.receipt = receipt;
	}

	@Override
	public void write(OutputStream out) throws IOException 
	{
		String text = "ERROR\n";
		text += "message:"+errorMessage+"\n";
		if (receipt != null)
		{
			text += "receipt-id:"+receipt+"\n";
		}
		text += "\n";
		out.write(text.getBytes("UTF8"));
	}
}
