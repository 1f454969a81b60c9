/*
 * Adds MQTT 3.1.1 rules to CONNECT handling. readExternal may generate a client ID, and isValid
 * checks protocol version 4 and that the connect flags agree with the payload.
 * handleNirvanaResponse answers with an mInitialHandshakeResponse311 that carries the
 * session-present flag reported by the factory. isValid throws IOException on the first rule
 * broken.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mRequestReply;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class mInitialHandshake311 extends mInitialHandshake implements mBaseEvent311
{

	/**
	 * The protocol level byte for MQTT 3.1.1; isValid rejects any other CONNECT version.
	 */
	private static final int sProtocolVersion = 4;

	public mInitialHandshake311(mEventFactory factory)
	{
		super(factory);
	}

	@Override
	public mBaseEvent handleNirvanaResponse(mRequestReply aResponse) throws IOException
	{
		mInitialHandshakeResponse311 ihr = new mInitialHandshakeResponse311(myFactory);

		if (aResponse.getResponse() instanceof nServerHandshake)
		{
			ihr.setReturnCode(mInitialHandshakeResponse311.CONNACK_OK);
			// The boolean returned by sessionAccepted becomes the session-present flag of the
			// CONNACK.
			boolean sessPres = myFactory.sessionAccepted(((nServerHandshake) aResponse.getResponse()).getSessionId());
			ihr.setSessionPresent(sessPres);
		}
		else
		{
			ihr.setReturnCode(mInitialHandshakeResponse311.CONNACK_REJECT);
			// A null response is logged as a server timeout; any other non-handshake type is
			// logged by its class name.
			if(aResponse.getResponse() != null)
			{
				myFactory.DebugLog("Server rejected connection with a response event:" + aResponse.getResponse().getClass().toString());
			}
			else
			{
				myFactory.DebugLog("Server timed out the connection request, unable to accept the connection");
			}
		}
		return ihr;
	}

	@Override
	public void readExternal(byte readByte, InputStream in) throws IOException
	{
		super.readExternal(readByte, in);
		// A UUID is generated only when the client ID is null or empty, clean session is set and
		// zero-length IDs are enabled; otherwise the empty ID is kept as read.
		if ((myClientID == null || myClientID.length() == 0) && myCleanSession && mConstants.sEnableZeroLengthClient)
		{
			//the client provided a Zero length clientID so generate something
			//unique and based on a UUID
			myClientID = generateUniqueClientID();
			myFactory.DebugLog("MQTT Auto generated ClientID " + myClientID + " [MQTT-3.1.3-6]");
		}
	}

	/**
	 * @return the myClientID
	 */
	@Override
	public String getClientID()
	{
		return myClientID;
	}

	@Override
	public boolean isValid() throws IOException
	{
		// Checks run in a fixed order, and the first failing one logs and throws, so a packet with
		// several errors reports only the first.
		if (myVersion != sProtocolVersion)
		{
			myFactory.DebugLog("MQTT Protocol Version must be 4 [MQTT-3.1.2-2]");
			throw new IOException("MQTT Protocol Version must be 4 [MQTT-3.1.2-2]");
		}
		if (zeroBitPos)
		{
			myFactory.DebugLog("Reserved bit 0 in Connect flag must be 0, [MQTT-3.1.2-3]");
			throw new IOException("Reserved bit 0 in Connect flag must be 0, [MQTT-3.1.2-3]");
		}

		if (myWill)
		{
			// Will QoS comes from two bits, so it ranges from 0 to 3 and only 3 fails here, for
			// example with flags 0x1C.
			if (myWillQOS < 0 || myWillQOS > 2)
			{
				myFactory.DebugLog("Will flag is set but Will QoS must be either 0x0, 0x1 or 0x2, [MQTT-3.1.2-14]");
				throw new IOException("Will flag is set but Will QoS must be either 0x0, 0x1 or 0x2, [MQTT-3.1.2-14]");
			}
			if (myWillTopic == null || myWillTopic.trim().length() == 0)
			{
				myFactory.DebugLog("Will flag set but will topic not present [MQTT-3.1.2-9]");
				throw new IOException("Will flag set but will topic not present [MQTT-3.1.2-9]");
			}
			if (myWillMessage == null || myWillMessage.length == 0)
			{
				myFactory.DebugLog("Will flag set but will message not present [MQTT-3.1.2-9]");
				throw new IOException("Will flag set but will message not present [MQTT-3.1.2-9]");
			}
		}
		else
		{
			// Without the will flag, a nonzero will QoS or a set retain bit is rejected; flags
			// 0x20 alone fail on retain.
			if (myWillQOS != 0)
			{
				myFactory.DebugLog("Will flag not set but Will QoS not equal to 0 [MQTT-3.1.2-13]");
				throw new IOException("Will flag not set but Will QoS not equal to 0 [MQTT-3.1.2-13]");
			}
			if (myWillTopic != null && myWillTopic.trim().length() > 0)
			{
				myFactory.DebugLog("Will flag is not set but will topic is present  [MQTT-3.1.2-11]");
				throw new IOException("Will flag is not set but will topic is present  [MQTT-3.1.2-11]");
			}
			if (myWillMessage != null && myWillMessage.length > 0)
			{
				myFactory.DebugLog("Will flag is set but will message is present  [MQTT-3.1.2-11]");
				throw new IOException("Will flag is set but will message is present  [MQTT-3.1.2-11]");
			}
			if (myWillRetain)
			{
				myFactory.DebugLog("Will flag is not set but will Retain flag is set [MQTT-3.1.2-15]");
				throw new IOException("Will flag is not set but will Retain flag is set [MQTT-3.1.2-15]");
			}
		}
		if (myUsernameFlag)
		{
			// Because readExternal turns an empty username into null, an empty username with the
			// flag set fails here.
			if (myUsername == null || myUsername.length() == 0)
			{
				myFactory.DebugLog("Username flag set, but no username supplied [MQTT-3.1.2-19]");
				throw new IOException("Username flag set, but no username supplied [MQTT-3.1.2-19]");
			}
		}
		else
		{
			if (myUsername != null && myUsername.length() > 0)
			{
				myFactory.DebugLog("Username flag is not set, Username supplied [MQTT-3.1.2-18]");
				throw new IOException("Username flag is not set, Username supplied [MQTT-3.1.2-18]");
			}
			else
			{
				// With no username flag and no username, the field is set to anonymous, so
				// getUsername returns anonymous only after isValid has run.
				myUsername = "anonymous";
			}
		}
		// Password presence is checked independently of the username flag.
		if (myPasswordFlag)
		{
			if (myPassword == null || myPassword.length == 0)
			{
				myFactory.DebugLog("Password flag set, but no password supplied [MQTT-3.1.2-21]");
				throw new IOException("Password flag set, but no password supplied [MQTT-3.1.2-21]");
			}
		}
		else
		{
			if (myPassword != null && myPassword.length > 0)
			{
				myFactory.DebugLog("Password flag is not set, Password supplied [MQTT-3.1.2-20]");
				throw new IOException("Password flag is not set, Password supplied [MQTT-3.1.2-20]");
			}
		}
		return true;
	}

	private String generateUniqueClientID()
	{
		// A random UUID string is 36 characters with four hyphens; when alphanumeric IDs are
		// enforced the hyphens are removed, leaving 32 hex digits.
		String cID = UUID.randomUUID().toString();
		if(mConstants.sEnforceAlphaNumericClientID)
		{
			cID = cID.replace("-", "");
		}
		
		mConstants.DebugLog("Generated new Client ID:" + cID + " for zero length client id [MQTT-3.1.3-6]", -1L);
		fLogger.println("Generated new Client ID :" + cID + " for zero length client ID: [MQTT-3.1.3-6]");

		return cID;
	}

}
