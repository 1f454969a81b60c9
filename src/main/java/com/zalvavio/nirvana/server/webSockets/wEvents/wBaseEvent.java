/*
 * Base for websocket request events. It holds the decoded request parameters and the event
 * factory, records a deadline when constructed, and reads the request id and channel name bytes
 * lazily. Subclasses turn the request into a server event through getNirvanaEvent and write the
 * reply through sendResponse.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public abstract class wBaseEvent
{
	private static final byte sRequestID = 'R';
	public static final byte sChannelName = 'N';

	public static final byte sEID = 'E';
	
	protected final wParameters myParameters;
	protected final wEventFactory myFactory;

	private final long myRequestTime;
	private byte[] myRequestNameBytes = null;
	/**
	 * The value -2 marks the id as not yet read, so a parameter value of -2 is read again on every
	 * call.
	 */
	private long requestID = -2;

	public wBaseEvent(wParameters someParameters,
			wEventFactory someEventFactory)
	{
		// This is a deadline rather than an arrival time: the current time plus the configured
		// timeout.
		myRequestTime = fTimer.currentTimeMillis() + wConstants.getTimeout();
		myParameters = someParameters;
		myFactory = someEventFactory;
	}

	public final wParameters getParameters()
	{
		return myParameters;
	}

	public final byte[] getRequestNameBytes()
	{
		if(myRequestNameBytes ==null)
		{
			// The bytes are cached after the first non-null read; a null result is fetched again
			// on the next call.
			myRequestNameBytes = myParameters.getByteArray(sChannelName);
		}
		return myRequestNameBytes;
	}

	public final long getRequestTime()
	{
		return myRequestTime;
	}

	public abstract fBaseEvent getNirvanaEvent();

	public abstract void sendResponse( fBaseEvent aReplyEvent, fStreamWrapperInterface aBaseEncoder) throws IOException;

	public final long getRequestId()
	{
		if(requestID ==-2)
		{
			requestID = myParameters.getLong(sRequestID);
		}
		return requestID;
	}

	public final String toString()
	{
		return myParameters.toString();
	}
}
