package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cConnectionConfig;

/**
 * MBean exposing the realm connection configuration group.
 */
public class mConnectionConfig extends mJMXConfig
{	
	public mConnectionConfig()
	{		
		// The group key comes from cConnectionConfig.sName, so it follows that constant.
		super(cConnectionConfig.sName, mConnectionConfig.class, "Nirvana Realm Connection parameters");
	}
}
