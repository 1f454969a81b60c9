package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for an RDMA device driver: client end of an "rdma"
 * interface. Remote direct memory access needs an RDMA device and its
 * native library; this driver carries the same stream over a plain TCP socket to the interface's
 * host and port, so RDMA interfaces work (without the device's speed) on any machine.
 */
public class fRDMADriver extends fSocketDriver
{
	public fRDMADriver(String aHost, int aPort, fLoginContext aContext) throws Exception
	{
		super(aHost, aPort, aContext);
		myType = "rdma";
	}

	/**
	 * Server side end of an accepted connection.
	 */
	public fRDMADriver(Socket aSocket, fLoginContext aContext) throws Exception
	{
		super(aSocket, aContext);
		myType = "rdma";
	}

	@Override
	public void open() throws IOException, fException
	{
		super.open();
		if (fLogger.getLogLevel() <= fLogger.sSuccess)
		{
			fLogger.log.report(fLogger.sSuccess, "Protocol: RDMA (socket transport): " + getId() + " connected.");
		}
	}
}
