/*
 * Plugs STOMP into the protocol manager. For each accepted connection it builds a StompDriver and
 * a StompEventFactory, and its connection start and completion hooks do nothing. A connection is
 * matched when it opens with one of four byte patterns, all encoded as US-ASCII.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.api.protocol.ProtocolEventFactory;
import com.zalvavio.nirvana.server.api.protocol.ProtocolManager;
import com.zalvavio.nirvana.server.cUserRequestManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The STOMP protocol plug-in. A connection is recognised by its first frame, CONNECT or STOMP,
 * whose command line ends with LF or CR LF.
 */
public class StompProtocol extends ProtocolManager
{
	public StompProtocol()
	{
		// The primary pattern is CONNECT followed by LF. The aliases add CONNECT with CR LF and
		// STOMP with either ending, so a client may open with either command and either line
		// ending.
		super(sConstants.sProtocolName, sConstants.sProtocolVersion, "CONNECT\n".getBytes(StandardCharsets.US_ASCII), 0);
		registerAlias("CONNECT\r\n".getBytes(StandardCharsets.US_ASCII), 0);
		registerAlias("STOMP\n".getBytes(StandardCharsets.US_ASCII), 0);
		registerAlias("STOMP\r\n".getBytes(StandardCharsets.US_ASCII), 0);
		fLogger.println(fLogger.sAudit, "Startup> Completing " + sConstants.sProtocolName + " Protocol Interception");
	}

	@Override
	public ProtocolDriver createDriver(fDriver aDriver, fEventInputStream anEIS, fEventOutputStream anEOS, byte[] anInitialBytes) throws IOException
	{
		// anInitialBytes is not used; the driver is built only from the transport driver and its
		// two streams.
		return new StompDriver(aDriver, anEIS, anEOS);
	}

	@Override
	public ProtocolEventFactory createEventFactory(ProtocolDriver aDriver)
	{
		return new StompEventFactory(aDriver);
	}

	@Override
	public void startConnection(ProtocolEventFactory aFactory, ProtocolDriver aDriver)
	{
	}

	@Override
	public void completeConnection(ProtocolEventFactory aFactory, ProtocolDriver aDriver, cUserRequestManager aManager)
	{
	}
}
