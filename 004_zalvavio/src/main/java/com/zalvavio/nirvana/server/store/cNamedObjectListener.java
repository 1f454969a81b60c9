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

}
