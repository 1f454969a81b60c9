/*
 * Exposes the inter-realm communication configuration group as a JMX MBean, passing its group name
 * and description to the base constructor.
 */
package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cInterRealmCommsConfig;

/**
 * MBean exposing the inter-realm communication configuration group.
 */
public class mInterRealm extends mJMXConfig
{	
	public mInterRealm()
	{		
		super(cInterRealmCommsConfig.sName, mInterRealm.class, "Nirvana InterRealm communication Configuration parameters.");
	}
}
