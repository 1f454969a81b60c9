/*
 * Encodes a CONNACK packet, writing a return code from 0 to 5 as its fourth byte.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

public class mInitialHandshakeResponse extends mBaseEvent
{
	public static final short CONNACK_OK = 0;
	public static final short CONNACK_BADPROTO = 1;
	public static final short CONNACK_BADCID = 2;
	public static final short CONNACK_NOSVC = 3;
	public static final short CONNACK_ILLCREDS = 4;
	public static final short CONNACK_REJECT = 5;

	private short returnCode;

	public mInitialHandshakeResponse(mEventFactory aFact)
	{
		super(mBaseEvent.CONNACK, aFact);
	}

	@Override
	public byte[] getResponse()
	{
		// buildResponse with id 0 and no extra length gives 0x20 0x02 0x00 0x00. The last byte is
		// then overwritten, so a reject gives 0x20 0x02 0x00 0x05.
		byte[] response = buildResponse(mBaseEvent.CONNACK, 0, false, false, 0, 0);
		response[3] = (byte) returnCode;
		return response;
	}

	public void setReturnCode(short aReturnCode)
	{
		this.returnCode = aReturnCode;
	}
	
	@Override
	public String getMessageTypeName()
	{
		return "CONNACK";
	}
}
