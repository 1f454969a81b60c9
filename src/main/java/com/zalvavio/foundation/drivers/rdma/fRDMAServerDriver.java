package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerSocketDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for an RDMA device driver: server end of an "rdma"
 * interface, accepting fRDMADriver connections. Like the client end it
 * works over a plain TCP socket bound to the configured adapter and port.
 */
public class fRDMAServerDriver extends fServerSocketDriver
{
	public fRDMAServerDriver(fRDMAConfig aConfig, fAcceptHandler aHandler) throws IOException
	{
		super(aConfig, aHandler, aConfig.getProtocol());
	}

	@Override
	protected fDriver createDriver(Socket aSocket) throws Exception
	{
		fDriver d = new fRDMADriver(aSocket, myContext);
		d.setProtocolId(myProtocolId);
		return d;
	}
}
