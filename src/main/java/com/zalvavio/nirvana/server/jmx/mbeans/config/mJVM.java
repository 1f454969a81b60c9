package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cJVMConfig;

/**
 * MBean exposing the JVM configuration group.
 */
public class mJVM extends mJMXConfig
{	
	public mJVM()
	{		
		// The group key comes from cJVMConfig.sName, so it follows that constant.
		super(cJVMConfig.sName, mJVM.class, "Nirvana Realm JVM configuration parameters.");
	}
}
