/*
 * Hands out one shared factory that picks storage per connection: mNoStoreImpl for a clean
 * session, mStoreImpl otherwise.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 *  Produces subscription storage implementations
 */
public class mSubscriptionStorageFactory 
{
	public static mSubscriptionStorageFactory getInstance()
	{
		return InstanceManager.myInstance;
	}
	
	private mSubscriptionStorageFactory()
	{
		super();
	}
	public mSubscriptionStorage create(mEventFactory aFactory)
	{
		if (aFactory.isCleanSession())
		{
			return new mNoStoreImpl();
		}
		else
			return new mStoreImpl(aFactory);
	}
	
	
	/**
	 * The JVM initialises this holder class on the first getInstance call, which creates the
	 * instance lazily and exactly once.
	 */
	private static class InstanceManager
	{
		private static final mSubscriptionStorageFactory myInstance = new mSubscriptionStorageFactory();
	}
}
