/*
 * Writes a STOMP RECEIPT frame, with a receipt-id header when an ID was given, followed by the
 * blank line that ends the headers. The text uses the platform default charset.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import java.io.IOException;
import java.io.OutputStream;

public class sReceiptResponse implements sEventResponse 
{
	private String receiptId;

	public sReceiptResponse(String receiptId)
	{
		this.receiptId = receiptId;
	}

	@Override
	public void write(OutputStream out) throws IOException 
	{
		StringBuilder b = new StringBuilder("RECEIPT\n");
		if (receiptId != null)
		{
			b.append("receipt-id:").append(receiptId).append(EOLs);
		}
		b.append(EOLs);
		out.write(b.toString().getBytes());
	}
}
