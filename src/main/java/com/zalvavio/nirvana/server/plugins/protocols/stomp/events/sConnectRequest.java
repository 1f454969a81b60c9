/*
 * Handles a STOMP CONNECT frame, or the STOMP frame for version 1.2, which must then carry
 * accept-version and host. process takes the user from the login header, defaulting to
 * "anonymous", and checks a passcode when one is sent and authentication is enabled. It then sets
 * the connection's subject on the ProtocolDriver and applies the client heart-beat value to the
 * receive timeout. The result is the nServerHandshake built by getNirvanaEvent, or null after a
 * failed login, with the error message set.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerHandshake;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.sConstants;

import java.io.DataInputStream;
import java.io.IOException;

public class sConnectRequest extends sEventRequest
{
	private static String[] sRequiredHeaders_v12 = new String[]{"accept-version","host"};
	private static String[] sRequiredHeaders = new String[]{};
	private static String[] sOptionalHeaders = new String[]{"login","passcode","heart-beat"};
	/**
	 * Set in the constructor and passed on by createInstance, so each instance it creates
	 * validates and names frames for the same version.
	 */
	private float version;

	public sConnectRequest(float version)
	{
		this.version = version;
	}

	@Override
	public sEventRequest createInstance() 
	{
		return new sConnectRequest(version);
	}

	@Override
	public boolean isValid() 
	{
		if(version == 1.2f)
		{
			return validate(sRequiredHeaders_v12, sOptionalHeaders);
		}
		return validate(sRequiredHeaders, sOptionalHeaders);
	}

	public float getVersion()
	{
		return this.version;
	}

	public String getUser()
	{
		return myHeader.get(sOptionalHeaders[0]);
	}

	public String getHost()
	{
		return myHeader.get(sRequiredHeaders_v12[1]);
	}

	public String getHeartBeat()
	{
		return myHeader.get(sOptionalHeaders[2]);
	}

	@Override
	public int getId() 
	{
		return 0;
	}

	@Override
	public void readRequest(DataInputStream in) throws IOException 
	{
		super.readRequest(in);
	}

	@Override
	public nEvent process(ProtocolDriver pd, ProtocolEventFactory factory)
	{
		String user = getUser();
		if(user == null)
		{
			user = "anonymous";
		}
		// As for MQTT: a passcode is checked when the realm checks passwords, and a refused one
		// gets an ERROR frame and no subject
		String passcode = myHeader.get(sOptionalHeaders[1]);
		boolean authenticated = false;
		// With no passcode, or with authentication disabled, the user is accepted and the subject
		// is marked unauthenticated.
		if(passcode != null && fAuthentication.authenticationEnabled)
		{
			try
			{
				authenticated = fAuthentication.authenticate(user, passcode);
			}
			catch(Exception e)
			{
				// a refused login throws, authenticated stays false
			}
			if(!authenticated)
			{
				setErrorMessage("Authentication failed on STOMP user="+user);
				return null;
			}
		}
		// Only reached when the login passed or was not checked; the subject pairs the user with
		// the host from the connection details.
		pd.setSubject(new fSubject(user, pd.getConnectionDetails().getHost(), authenticated));
		this.version = getVersion();
		String heartBeat = getHeartBeat();
		// The header looks like "5000,10000": the part before the comma is read as the client
		// value, here 5000, and the rest is only printed when debugging.
		if(heartBeat != null && heartBeat.indexOf(",") >= 0)
		{
			int pos = heartBeat.indexOf(",");
			String clientHB = heartBeat.substring(0,pos);
			String serverHB = heartBeat.substring(pos+1);
			if(sConstants.sDebug)
			System.out.println("Received heart beat request Client:"+clientHB+" Server:"+serverHB);
			int timeOut;
			try
			{
				timeOut = Integer.parseInt(clientHB);
			}
			catch(NumberFormatException e)
			{
				// A non-numeric client value counts as 0, which leaves the receive timeout
				// unchanged.
				timeOut = 0;
			}
			if(timeOut != 0)
			{
				// The timeout is the client value plus 10000, e.g. 5000 becomes 15000.
				factory.getUserManager().getHandler().getConnection().
				setRxTimeOut(timeOut+10000);
			}
		}
		return getNirvanaEvent();
	}

	@Override
	public String getRequestName() 
	{
		if(version == 1.2f)
		{
			return "STOMP";
		}
		return "CONNECT";
	}

	@Override
	public nEvent getNirvanaEvent()
	{
		nServerHandshake response = new nServerHandshake();
		response.setId(66);
		response.setOSName("STOMP");
		response.setOSVersion(""+version);
		response.setJavaVersion("STOMP "+version);
		response.setBuildDate("BuildDate");
		response.setClientHostName("ClientHostName");
		response.setClientUser("ClientUser");
		response.setBuildName("");
		return response;
	}
}
