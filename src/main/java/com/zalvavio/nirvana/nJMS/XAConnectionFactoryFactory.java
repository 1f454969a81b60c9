package com.zalvavio.nirvana.nJMS;

/**
 * The object factory named by the JNDI references of XAConnectionFactoryImpl. The kind of factory
 * rebuilt is chosen from the reference's class name by ConnectionFactoryFactory.
 */
public class XAConnectionFactoryFactory extends ConnectionFactoryFactory
{
	public XAConnectionFactoryFactory()
	{
		super();
	}
}
