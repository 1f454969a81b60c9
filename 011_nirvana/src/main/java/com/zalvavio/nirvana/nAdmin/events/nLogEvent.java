/*
 * Carries either a log message or a request flag read through addListener. Each constructor fills
 * at most one of the two: the boolean form leaves the message null and the string form leaves the
 * flag false. performRead and performWrite select a serializer by the ordinal of the stream
 * factory's release identifier. Version20Protocol sends the message and then the flag.
 */
package com.zalvavio.nirvana.nAdmin.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.EventShim;
import com.zalvavio.nirvana.base.events.nEventSerialization;

import java.io.IOException;
import java.util.Collections;

public class nLogEvent extends nEventAdmin
{
	
	@SuppressWarnings("unchecked")
    private static final nEventSerialization<nLogEvent>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version20Protocol()));
    
	private static class Version20Protocol implements nLogEventSerialization
	{
		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream out, nLogEvent client) throws IOException {
			// Message first, then the boolean; performRead reads them in the same order.
			out.writeString(client.myMessage);
			out.writeBoolean(client.request);
			
		}

		@Override
		public void performRead(fEventInputStream in, nLogEvent client) throws IOException {
			client.myMessage = in.readString();
			client.request = in.readBoolean();
			
		}    	
	}
	
	private interface nLogEventSerialization extends nEventSerialization<nLogEvent>
	{
		
	}
	
	private String myMessage;
	private boolean request;

	public nLogEvent()
	{
		super(77);
	}

	public nLogEvent(boolean wantMsgs)
	{
		super(77);
		request = wantMsgs;
	}

	public nLogEvent(String aMessage)
	{
		super(77);
		myMessage = aMessage;
	}

	public String getMessage()
	{
		return myMessage;
	}

	/**
	 * Returns the request flag, set either by the boolean constructor or by reading the stream.
	 */
	public boolean addListener()
	{
		return request;
	}

    @Override
    public String getEventName()
    {
        return "Log Message";
    }

	public void performRead(fEventInputStream in) throws IOException {
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}
	
	public void performWrite(fEventOutputStream out) throws IOException {
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}
}
