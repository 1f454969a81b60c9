package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cThreadPoolConfig;

/**
 * MBean exposing the thread pool configuration group.
 */
public class mThreadPool extends mJMXConfig
{	
	public mThreadPool()
	{		
		// The group key comes from cThreadPoolConfig.sName, so it follows that constant.
		super(cThreadPoolConfig.sName, mThreadPool.class, "Nirvana Thread Pool Configuration parameters.");
	}
}
