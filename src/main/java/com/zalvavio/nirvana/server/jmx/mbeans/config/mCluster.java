package com.zalvavio.nirvana.server.jmx.mbeans.config;

/**
 * MBean exposing the cluster configuration group.
 */
public class mCluster extends mJMXConfig
{	
	public mCluster()
	{		
		// This literal must match the configuration group's key exactly.
		super("Cluster Config", mCluster.class, "Nirvana Cluster configuration parameters.");
	}
}
