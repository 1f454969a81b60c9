package com.zalvavio.nirvana.server.jmx.mbeans.config;

/**
 * MBean exposing the fanout configuration group.
 */
public class mFanout extends mJMXConfig
{	
	public mFanout()
	{		
		// This literal must match the configuration group's key exactly.
		super("Fanout Values", mFanout.class, "Nirvana Realm Event fanout parameters");
	}
}
