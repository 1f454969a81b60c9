/*
 * Writes a STOMP MESSAGE frame for a published event. Its headers give the destination, the
 * subscription, each dictionary entry, the message ID and the content length. The payload follows,
 * Base64-encoded when it holds any byte outside 32 to 127.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class sMessageResponse implements sEventResponse 
{
	private String msgId;
	private nPublished published;

	public sMessageResponse(String msgId, nPublished published)
	{
		this.msgId = msgId;
		this.published = published;
	}

	@Override
	public void write(OutputStream out) throws IOException 
	{
		boolean bBase64 = false;
		byte[] ret = published.getData();
		for(int i = 0; i < ret.length;i++)
		{
			// Java bytes are signed, so values 128 to 255 are negative and caught by the first
			// test. A payload with a newline (10) or a tab is encoded as well.
			if(ret[i] < 32 || ret[i] > 127)
			{
				bBase64 = true;
				break;
			}
		}
		if(bBase64)
		{
			ret = Base64.encodeBytes(ret);
		}
		StringBuilder b = new StringBuilder("MESSAGE\n");
		b.append("destination:").append(ProtocolHelper.getStoreName(published.getChannelAttributesId())).append(EOLs);
		b.append("content-type:text/html\n");
		if (msgId != null)
		{
			b.append("subscription:" + msgId+EOLs);
		}
		fEventDictionary dictionary = published.getDictionary();
		if(dictionary != null)
		{
			Enumeration names = dictionary.getKeys();
			while (names.hasMoreElements())
			{
				fStringEntry name = (fStringEntry) names.nextElement();
				String val = dictionary.get(name.getBytes()).toString();
				b.append(name.getString()).append(":").append(val).append(EOLs);
			}
		}
		b.append("message-id:").append(published.getEID()).append(EOLs);
		// The length is taken after encoding, so it counts the bytes actually written; an empty
		// payload gives content-length:0.
		b.append("content-length:").append(ret.length).append(EOLs).append(EOLs);
		// The header text uses the platform default charset, while the payload bytes go out
		// unchanged.
		out.write(b.toString().getBytes());
		out.write(ret);
	}
}
