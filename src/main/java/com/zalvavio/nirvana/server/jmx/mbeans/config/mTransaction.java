package com.zalvavio.nirvana.server.jmx.mbeans.config;

/**
 * MBean exposing the transaction manager configuration group.
 */
public class mTransaction extends mJMXConfig
{	
	public mTransaction()
	{		
		// This literal must match the configuration group's key exactly.
		super("TransactionManager", mTransaction.class, "Nirvana Transaction Configuration parameters.");
	}
}
