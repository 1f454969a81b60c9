package com.zalvavio.nirvana.server.store;

/**
 * Named Object Listener. Classes that need to know when Named Subscribers are added / removed to a channel
 * implement this interface
 *
 */
public interface cNamedObjectListener
{
	/**
	 * Called when a new durable subscriber is created on a channel
	 * 
	 * @param newObject the new named subscriber record
	 */
	public void added(nNamedSubscriber newObject);
	
	/**
	 * Called when a durable subscriber is removed from the channel
	 * 
	 * @param name the named subscriber that was removed
	 */
	public void deleted(nNamedSubscriber name);

	/**
	 * Called when a durable is created on a channel through its durable manager
	 *
	 * @param newObject the new durable
	 */
	public default void added(com.zalvavio.nirvana.server.store.durable.nDurableImpl newObject)
	{
	}

	/**
	 * Called when a durable is removed from a channel through its durable manager
	 *
	 * @param name the durable that was removed
	 */
	public default void deleted(com.zalvavio.nirvana.server.store.durable.nDurableImpl name)
	{
	}

}
