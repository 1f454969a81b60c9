/*
 * Writes the STOMP CONNECTED frame that answers a CONNECT. The session ID comes from the
 * handshake, and version and heart-beat headers are added only for newer protocol versions.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import com.zalvavio.nirvana.base.events.nServerHandshake;

import java.io.IOException;
import java.io.OutputStream;

public class sConnectResponse implements sEventResponse
{
	private nServerHandshake response;
	private float version;
	private int clientHeartBeat;
	private int serverHeartBeat;

	public sConnectResponse(nServerHandshake response, float version, int clientHeartBeat,
			int serverHeartBeat)
	{
		this.response = response;
		this.version = version;
		this.clientHeartBeat = clientHeartBeat;
		this.serverHeartBeat = serverHeartBeat;
	}

	@Override
	public void write(OutputStream out) throws IOException 
	{
		StringBuilder b = new StringBuilder("CONNECTED\n");
		b.append("session:").append(response.getSessionId()).append(EOLs);
		// For 1.2 the frame gains version:1.2, plus heart-beat:0,5000 if either value is positive,
		// as with 0 and 5000. For 1.0 only the session header follows the command line.
		if(version > 1.1)
		{
			b.append("version:").append(version).append(EOLs);
			if(clientHeartBeat > 0 || serverHeartBeat > 0)
			{
				b.append("heart-beat:").append(clientHeartBeat).append(",");
				b.append(serverHeartBeat).append(EOLs);
			}
		}
		b.append(EOLs);
		out.write(b.toString().getBytes("UTF8"));
	}
}
