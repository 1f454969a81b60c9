/*
 * Base for client-to-server MQTT requests. It adds handleNirvanaResponse, which turns the server's
 * reply into an MQTT event to send back (null by default), and readBytes for payload fields of
 * known size.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mRequestReply;

import java.io.IOException;
import java.io.InputStream;

public abstract class mBaseRequestEvent extends mBaseEvent
{

	public mBaseRequestEvent(short aType, mEventFactory aFact)
	{
		super(aType, aFact);
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		return null;
	}

	@Override
	public byte[] getResponse()
	{
		return null;
	}

	public mBaseEvent handleNirvanaResponse(mRequestReply aResponse) throws IOException
	{
		return null;
	}

	public void readBytes(byte[] b, InputStream aInputStream) throws IOException
	{
		// Fills all of b or throws. A first read of -1 is clamped to 0, so the next read inside
		// the loop reports the end of stream; an empty array skips the loop.
		int count = Math.max(aInputStream.read(b), 0);
		int len = b.length;
		while (count < len)
		{
			int read = aInputStream.read(b, count, len - count);
			if (read > 0)
			{
				count += read;
			}
			else
			{
				throw new IOException("End of stream reached during reading of Will Message");
			}
		}
	}
}
