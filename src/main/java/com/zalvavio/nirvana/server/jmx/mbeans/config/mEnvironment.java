package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cEnvironmentConfig;

/**
 * MBean exposing the realm environment configuration group.
 */
public class mEnvironment extends mJMXConfig
{	
	public mEnvironment()
	{		
		// The group key comes from cEnvironmentConfig.sName, so it follows that constant.
		super(cEnvironmentConfig.sName, mEnvironment.class, "Nirvana Realm Environment details");
	}
}
