package com.zalvavio.nirvana.nJMS;

/**
 * The object factory named by the JNDI references of QueueConnectionFactoryImpl. The kind of factory
 * rebuilt is chosen from the reference's class name by ConnectionFactoryFactory.
 */
public class QueueConnectionFactoryFactory extends ConnectionFactoryFactory
{
	public QueueConnectionFactoryFactory()
	{
		super();
	}
}
