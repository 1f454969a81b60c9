package com.zalvavio.nirvana.server.jmx.mbeans.config;

/**
 * MBean exposing the recovery daemon configuration group.
 */
public class mRecovery extends mJMXConfig
{	
	public mRecovery()
	{		
		// This literal must match the configuration group's key exactly.
		super("RecoveryDaemon", mRecovery.class, "Nirvana Recovery Configuration parameters.");
	}
}
