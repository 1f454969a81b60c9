package com.zalvavio.nirvana.server.io;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/**
 * Which link a remote cluster group hands out.
 */
public class nRemoteClusterConnectionTest
{
	@Test
	public void noLinkYetGivesNull()
	{
		nRemoteClusterConnection group = new nRemoteClusterConnection("cluster");
		assertNull(group.getConnection());
		assertNull(group.getConnection());
	}
}
