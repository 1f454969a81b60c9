package com.zalvavio.nirvana.nJMS;

/**
 * The object factory named by the JNDI references of TopicConnectionFactoryImpl. The kind of factory
 * rebuilt is chosen from the reference's class name by ConnectionFactoryFactory.
 */
public class TopicConnectionFactoryFactory extends ConnectionFactoryFactory
{
	public TopicConnectionFactoryFactory()
	{
		super();
	}
}
