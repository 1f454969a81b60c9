package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cDataStreamConfig;

/**
 * MBean exposing the realm data stream configuration group.
 */
public class mDataStream extends mJMXConfig
{	
	public mDataStream()
	{		
		// The group key comes from cDataStreamConfig.sName, so it follows that constant.
		super(cDataStreamConfig.sName, mDataStream.class, "Nirvana Realm Data Stream configuration");
	}
}
