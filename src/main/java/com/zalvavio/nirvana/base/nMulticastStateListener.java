package com.zalvavio.nirvana.base;

/**
 * Told by a channel or data group when connections that may take its events over multicast join
 * or leave it, and when it is deleted.
 */
public interface nMulticastStateListener
{
	/**
	 * @param aStore the channel or stream the connection joined
	 * @param aConnection the connection, or the object that handles it
	 */
	public void addClient(Object aStore, Object aConnection);

	public void delClient(Object aConnection);

	public void resourceDeleted();
}
