/*
 * Exposes the plugin configuration group as a JMX MBean by passing its group name to the base
 * constructor.
 */
package com.zalvavio.nirvana.server.jmx.mbeans.config;

import com.zalvavio.nirvana.server.config.cPluginConfig;

/**
 * MBean exposing the plugin configuration group.
 */
public class mPlugins extends mJMXConfig
{	
	public mPlugins()
	{		
		super(cPluginConfig.sName, mPlugins.class, "Nirvana plugin Configuration parameters.");
	}
}
