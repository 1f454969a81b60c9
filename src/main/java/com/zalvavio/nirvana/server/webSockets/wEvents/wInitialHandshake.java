/*
 * Turns a client handshake request into a server handshake event and writes the outcome. Client
 * details read from single-letter parameter keys are packed into the server event's fields. On the
 * reply path, the data stream id is stored on the factory when the client asked for a data stream.
 * The reply then carries success, the session id, the stream id, and a cookie if one was set
 * beforehand through setCookie. A security reply marks the handshake as failed, which
 * isFailedHandshake reports.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.javascript.fStreamWrapperInterface;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.server.webSockets.wConstants;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

import java.io.IOException;

public class wInitialHandshake extends wBaseEvent
{
	public static final byte sDataStreamEnabled = 'D';
	public static final byte sApplicationName = 'A';
	public static final byte sSubject = 'S';
	public static final byte sVersion = 'V';
	public static final byte sProtocol = 'P';
	public static final byte sDataStreamId = 'B';
	public static final byte sLogClientOld = 'C';
	public static final byte sLogClient = 'G';
	public static final byte sBuildNumber = 'W';
	public static final byte sBuildDate = 'X';
	public static final byte sOSName = 'Z';
	public static final byte sProtocolVersion = 'Y';

	private byte[] myCookie;
	private boolean failedHandshake;
	private int protocolVersion=-1;

	public wInitialHandshake( wParameters someParameters, wEventFactory someFactory)
	{
		super(someParameters, someFactory);
	}

	public final String getSubject()
	{
		return myParameters.getByteArrayURLDecodedString(sSubject);
	}

	public final nEvent getNirvanaEvent()
	{
		nServerHandshake nsh = new nServerHandshake();
		nsh.setId(66);
		nsh.setOSName(getApplicationName());
		// Fields are joined with an underscore; for example, protocol "ws" and protocol version 9
		// give "ws_9".
		nsh.setJavaVersion(getProtocol() + "_" + getProtocolVersion());
		nsh.setOSVersion(getOSName() + "_" + getVersion());
		nsh.setBuildDate(getBuildDate());
		nsh.setBuildName(getBuildNumber());
		// The request id comes from the factory, not from the request's own 'R' parameter.
		nsh.setRequestId(myFactory.getRequestId());
		nsh.setEnableDataStream(getDataStreamEnabled());
		String id = getStreamId();
		// A data stream id is only set when the client supplied one.
		if ( id != null )
			nsh.setDataStreamId(id);
		return nsh;
	}
	
	public final void sendResponse( fBaseEvent aReplyEvent, fStreamWrapperInterface aBaseEncoder) throws IOException
	{
		aBaseEncoder.writeStartResponse(this.getRequestId(), wConstants.sInit );
		if(aReplyEvent instanceof nServerHandshake)
		{
			nServerHandshake handshake = (nServerHandshake) aReplyEvent;
			if(getDataStreamEnabled())
			{
				// This must happen before getStreamId is written below so the reply carries the id
				// from the handshake. When no data stream was requested, the factory's existing
				// stream id is written instead.
				myFactory.setStreamId(fStringByteConverter.convert(handshake.getDataStreamId()));
			}
			aBaseEncoder.writeBoolean(true);
			aBaseEncoder.writeArraySeparator();
			aBaseEncoder.writeLong(handshake.getSessionId());
			aBaseEncoder.writeArraySeparator();
			aBaseEncoder.writeString(myFactory.getStreamId());
			// The cookie is appended only if setCookie was called with a non-null value before
			// sendResponse.
			if(myCookie != null)
			{
				aBaseEncoder.writeArraySeparator();
				aBaseEncoder.writeString(myCookie);
			}
			
		}else if(aReplyEvent instanceof nSecurity)
		{
			failedHandshake = true;
			aBaseEncoder.writeBoolean(false);
			aBaseEncoder.writeArraySeparator();
			aBaseEncoder.writeString(((nSecurity)aReplyEvent).getMessage());
		}
		// Reply types other than handshake or security leave the response body empty.
		aBaseEncoder.writeEndResponse();
	}
	
	public final boolean logClientRequests()
	{
		// Clients below protocol version 9 send the logging flag under 'C' and newer clients send
		// it under 'G'; for example, version 8 reads 'C'.
		return getProtocolVersion() < 9 ? myParameters.getBoolean(wInitialHandshake.sLogClientOld) : myParameters.getBoolean(wInitialHandshake.sLogClient);
	}

	private String getVersion()
	{
		return myParameters.getString(wInitialHandshake.sVersion);
	}

	private String getApplicationName()
	{
		return myParameters.getByteArrayURLDecodedString(wInitialHandshake.sApplicationName);
	}

	public int getProtocolVersion()
	{
		// The value -1 marks the version as not yet read; it is cached after that, but a parameter
		// value of -1 is read again on every call.
		if(protocolVersion ==-1)
		{
			protocolVersion = myParameters.getInt(wInitialHandshake.sProtocolVersion);
		}
		return protocolVersion;
	}

	private String getProtocol()
	{
		return myParameters.getString(wInitialHandshake.sProtocol);
	}

	private boolean getDataStreamEnabled()
	{
		return myParameters.getBoolean(wInitialHandshake.sDataStreamEnabled);
	}

	private String getStreamId()
	{
		return myParameters.getString(wInitialHandshake.sDataStreamId);
	}

	public final void setCookie(byte[] cookie)
	{
		myCookie = cookie;
	}

	public final String getBuildNumber()
	{
		return myParameters.getString(wInitialHandshake.sBuildNumber);
	}

	public final String getBuildDate()
	{
		return myParameters.getString(wInitialHandshake.sBuildDate);
	}

	public final String getOSName()
	{
		return myParameters.getString(wInitialHandshake.sOSName);
	}

	public final boolean isFailedHandshake()
	{
		return failedHandshake;
	}
}
