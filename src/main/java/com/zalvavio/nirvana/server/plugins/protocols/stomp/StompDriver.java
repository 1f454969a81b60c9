/*
 * Wraps the transport driver of an accepted connection as a STOMP protocol driver. It registers
 * the driver under the STOMP scheme id and the name "stomp", and caps the input stream's buffer at
 * the server-wide maximum buffer size.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.config.cConstants;

/**
 * Driver of a STOMP connection, layered over the transport driver that accepted it.
 */
public class StompDriver extends ProtocolDriver
{
	private static final String sProtocol = "stomp";

	public StompDriver(fDriver aDriver, fEventInputStream anEIS, fEventOutputStream anEOS)
	{
		super(sConstants.sProtocolId, sProtocol, aDriver, anEIS, anEOS);
		anEIS.setMaxBufferSize(cConstants.getMaxBufferSize());
	}
}
