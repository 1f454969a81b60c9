package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cClientTimeouts;

/**
 * MBean exposing the client timeouts configuration group.
 */
public class mClient extends mJMXConfig
{	
	public mClient()
	{		
		// The group key comes from cClientTimeouts.sName, so it follows that constant.
		super(cClientTimeouts.sName, mClient.class, "Nirvana Client Configuration parameters.");
	}
}
