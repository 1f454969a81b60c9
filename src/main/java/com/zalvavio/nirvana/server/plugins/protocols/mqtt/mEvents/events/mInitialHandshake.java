/*
 * Parses an MQTT CONNECT packet, turns it into an nServerHandshake for the server, and converts
 * the server's reply into a CONNACK. readExternal fills the fields from the stream, and
 * getNirvanaEvent packs the client ID, version, clean-session and will settings into handshake
 * fields. handleNirvanaResponse then builds the mInitialHandshakeResponse and, on success, passes
 * the session ID to the factory.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nRemoteClientStateEvent;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mRequestReply;

import java.io.IOException;
import java.io.InputStream;

public class mInitialHandshake extends mBaseRequestEvent
{

	protected String myProtocolName;
	protected int myVersion;
	protected boolean myUsernameFlag;
	protected boolean myPasswordFlag;
	protected boolean myWillRetain;
	protected int myWillQOS;
	protected boolean myWill;
	protected boolean allowTimeout;
	protected boolean myCleanSession;
	protected int myKeepAlive;
	protected byte[] myPassword;
	protected byte[] myWillMessage;
	protected String myWillTopic;
	protected String myClientID;
	protected String myUsername;
	/**
	 * Set when connect-flag bit 0, the reserved bit, is 1; mInitialHandshake311.isValid rejects
	 * that case.
	 */
	protected boolean zeroBitPos;


	public mInitialHandshake(mEventFactory factory)
	{
		super(CONNECT, factory);
	}

	public String getWillTopic()
	{
		return myWillTopic;
	}

	public byte[] getWillMessage()
	{
		return myWillMessage;
	}

	public String getUsername()
	{
		return myUsername;
	}

	public String getPassword()
	{
		String pw = null;
		if (myPassword != null)
		{
			// Decoded with the platform default charset. The result stays null when no password
			// was read or when a zero-length one was sent.
			pw = new String(myPassword);
		}
		return pw;
	}

	public boolean isAllowTimeout()
	{
		return allowTimeout;
	}

	public int getKeepAlive()
	{
		return myKeepAlive;
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		nServerHandshake req = new nServerHandshake();
		req.setId(66);
		// Handshake fields are reused to carry MQTT data: the OS name holds the client ID, and the
		// build name records the clean-session and will settings.
		req.setOSName(myClientID);
		req.setOSVersion(""+myVersion);
		req.setJavaVersion("MQTT " + myVersion + " ClientID:" + myClientID);
		req.setBuildDate("");
		req.setClientHostName("ClientHostName");
		req.setClientUser("ClientUser");
		req.setBuildName("Clean:" + myCleanSession + " Will:" + myWill);
		req.setDisconnectIfClusterFails(true);
		req.setEnableDataStream(false);

		// Cluster Info
		if (ProtocolHelper.isClustered())
		{
			nRemoteClientStateEvent cse = new nRemoteClientStateEvent();
			cse.setState(1L);
			fEventDictionary dict = cse.getDictionary();
			dict.put("ClientID", myClientID);
			dict.put("Realm", ProtocolHelper.getRealmName());

			if (myWill)
			{
				dict.put("WillTopic", myWillTopic);
				dict.put("WillMessage", myWillMessage);
				dict.put("WillRetain", myWillRetain);
				dict.put("WillQoS", myWillQOS);
			}
			req.setOptionalData(cse);
		}
        	return req;
	}

	@Override
	public mBaseEvent handleNirvanaResponse(mRequestReply aResponse) throws IOException
	{
		mInitialHandshakeResponse ihr = new mInitialHandshakeResponse(myFactory);

		ihr.setReturnCode(mInitialHandshakeResponse.CONNACK_OK);
		// Any response other than an nServerHandshake, including null, yields return code
		// CONNACK_REJECT (5).
		if (aResponse.getResponse() instanceof nServerHandshake)
		{
			ihr.setReturnCode(mInitialHandshakeResponse.CONNACK_OK);
			myFactory.sessionAccepted(((nServerHandshake) aResponse.getResponse()).getSessionId());
		}
		else
		{
			ihr.setReturnCode(mInitialHandshakeResponse.CONNACK_REJECT);
		}
		return ihr;
	}

	public int getVersion()
	{
		return myVersion;
	}

	public boolean isCleanSession()
	{
		return myCleanSession;
	}

	public boolean isWill()
	{
		return myWill;
	}

	public boolean isWillRetain()
	{
		return myWillRetain;
	}

	public int getWilQOS()
	{
		return myWillQOS;
	}

	@Override
	public void readExternal(byte readByte, InputStream in) throws IOException
	{
		super.readExternal(readByte, in);
		// Fields are read in CONNECT order: protocol name, version byte, flags byte, keep-alive,
		// client ID, then the optional will topic and message, username and password, each present
		// only if its flag bit is set.
		myProtocolName = convertToString(readString(in));
		myVersion = in.read();

		int connectFlags = in.read();
		myKeepAlive = readShort(in);

		myClientID = convertToString(readString(in));

		// A keep-alive of 0 is replaced by fConnection.getKeepAlive() divided by 1000 (60000 gives
		// 60), and allowTimeout is cleared.
		if(myKeepAlive == 0)
		{
			myKeepAlive = (int) (fConnection.getKeepAlive() / 1000L);
			allowTimeout = false;
		}
		else
			allowTimeout = true;

		if(mConstants.sDebug)myFactory.DebugLog("Keep alive: " + myKeepAlive);
		// Example: flags 0xC6 give clean session and will set, will QoS 0, will retain off, and
		// both the password and username flags set.
		zeroBitPos = (connectFlags & 0x01) != 0;
		myCleanSession = (connectFlags & 0x02) != 0;
		myWill = (connectFlags & 0x04) != 0;
		myWillQOS = (connectFlags >> 3) & 0x03;
		myWillRetain = (connectFlags & 0x20) != 0;
		myPasswordFlag = (connectFlags & 0x40) != 0;
		myUsernameFlag = (connectFlags & 0x80) != 0;

		if(mConstants.sDebug)myFactory.DebugLog("Client ID: " + myClientID);
		if (myWill)
		{
			myWillTopic = convertToString(readString(in));
			if(mConstants.sDebug)myFactory.DebugLog("Will Topic : " + myWillTopic);
			// The will message is kept as a raw length-prefixed byte array, not converted to a
			// string.
			int len = readShort(in);
			myWillMessage = new byte[len];
			readBytes(myWillMessage, in);
			if(mConstants.sDebug)myFactory.DebugLog("Will Message : " + new String(myWillMessage));
		}

		if (myUsernameFlag)
		{
			myUsername = convertToString(readString(in));
			if(mConstants.sDebug)myFactory.DebugLog("Username : " + myUsername);
			// An empty username becomes null, so later checks treat it as absent.
			if (myUsername.length() == 0)
				myUsername = null;
		}
		if (myPasswordFlag)
		{
			int len = readShort(in);
			// A zero-length password leaves myPassword null.
			if (len > 0)
			{
				myPassword = new byte[len];
				readBytes(myPassword, in);
			}
		}
	}

	/**
	 * @return the myClientID
	 */
	public String getClientID()
	{
		return myClientID;
	}
}
