package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.drivers.fConnectionDetails;

import org.junit.Test;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class fNetworkIPResolveTest
{
	@Test
	public void anyAddressResolvesToEachAddressOfThisHost() throws Exception
	{
		fConnectionDetails any = new fConnectionDetails(fConnectionDetails.s_nsp, "0.0.0.0", 9000, "");
		fConnectionDetails[] resolved = fNetworkIPResolve.translateURL(any);
		String[] local = fNetworkIPResolve.getLocalHostAddresses();
		assertEquals(local.length, resolved.length);
		for (int i = 0; i < resolved.length; i++)
		{
			assertEquals(local[i], resolved[i].getHost());
			assertEquals(9000, resolved[i].getPort());
			assertEquals(0, resolved[i].getType());
			// every name given is one of this host's own addresses
			InetAddress addr = InetAddress.getByName(resolved[i].getHost());
			// An address counts as this host's own when it is loopback, the wildcard, or bound to
			// one of the host's network interfaces.
			boolean own = addr.isLoopbackAddress() || addr.isAnyLocalAddress() || java.net.NetworkInterface.getByInetAddress(addr) != null;
			assertTrue(resolved[i].getHost(), own);
		}
	}

	@Test
	public void otherAddressesPassUnchanged()
	{
		fConnectionDetails one = new fConnectionDetails(fConnectionDetails.s_nsp, "127.0.0.1", 9000, "");
		fConnectionDetails[] resolved = fNetworkIPResolve.translateURL(one);
		assertEquals(1, resolved.length);
		// assertSame shows that no copy is made for an address that needs no expansion.
		assertSame(one, resolved[0]);
	}
}
