package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The exception event the server returns when a request names a channel it does not have. It is
 * an nExceptionEvent with exception id 0 (channel not found), so a client maps it to
 * nChannelNotFoundException like any other exception event.
 * <p>
 * It goes on the wire as an exception event (id 75): request id, exception id, message. The id of
 * the channel asked for is kept on the server side only.
 */
public class nChannelNotFoundExceptionEvent extends nExceptionEvent
{
	protected int myExceptionId = 0;
	protected String myMessage;
	protected long myRequestedChannelAttributesId = -1;

	public nChannelNotFoundExceptionEvent()
	{
		setId(nEventFactory.EXCEPTION);
	}

	public nEvent createInstance()
	{
		return new nChannelNotFoundExceptionEvent();
	}

	public int getId()
	{
		return nEventFactory.EXCEPTION;
	}

	public String getMessage()
	{
		return myMessage;
	}

	public void setMessage(String aMessage)
	{
		myMessage = aMessage;
	}

	public int getExceptionId()
	{
		return myExceptionId;
	}

	public long getRequestedChannelAttributesId()
	{
		return myRequestedChannelAttributesId;
	}

	public void setRequestedChannelAttributesId(long anId)
	{
		myRequestedChannelAttributesId = anId;
	}

	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		myUniqueRequestId = aStream.readInt();
		myExceptionId = aStream.readInt();
		myMessage = aStream.readString();
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		aStream.writeInt(myUniqueRequestId);
		aStream.writeInt(myExceptionId);
		aStream.writeString(myMessage);
	}

	public String toString()
	{
		return myMessage + " : [" + myExceptionId + "] " + getClass().toString() + " RequestID:" + myUniqueRequestId;
	}
}
