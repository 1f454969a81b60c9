package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;

/**
 * MBean exposing the join recovery configuration group.
 */
public class mJoinRecovery extends mJMXConfig
{	
	public mJoinRecovery()
	{		
		// The group key comes from cJoinRecoveryConfig.sName, so it follows that constant.
		super(cJoinRecoveryConfig.sName, mJoinRecovery.class, "Nirvana Realm join recovery parameters.");
	}
}
