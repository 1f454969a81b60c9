/*
 * Exposes the event management configuration group as a JMX MBean through the shared base
 * constructor, with a fixed description.
 */
package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cEventManagementConfig;

/**
 * MBean exposing the event management configuration group.
 */
public class mEventManagement extends mJMXConfig
{	
	public mEventManagement()
	{		
		super(cEventManagementConfig.sName, mEventManagement.class, "Nirvana Realm Event management configuration parameters");
	}
}
