package com.zalvavio.nirvana.server.store;

/**
 * Implemented by classes that must hear when a channel store is added or deleted.
 */
public interface cDeleteListener
{
	/**
	 * storeDeleted is used to notify any store listeners that the store is deleted  
	 */
	public void storeDeleted(cChannelList chan);

	/**
	 * storeAdded is used to notify any store listeners that the store was added
	 * @param chan the cChannelList instance that has just been added
	 */
	public void storeAdded(cChannelList chan);
}
