/*
 * Exposes the general configuration group, named by cConstantConfig, as a JMX MBean via the base
 * constructor.
 */
package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cConstantConfig;

/**
 * MBean exposing the general configuration group.
 */
public class mGlobal extends mJMXConfig
{	
	public mGlobal()
	{		
		super(cConstantConfig.sName, mGlobal.class, "Nirvana Realm General configuration parameters");
	}
}
