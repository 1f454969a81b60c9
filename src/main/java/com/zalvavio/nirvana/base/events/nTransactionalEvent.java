package com.zalvavio.nirvana.base.events;

/**
 * An event that belongs to a transaction on one channel (publish request, commit ...).
 */
public interface nTransactionalEvent
{
	/**
	 * @return the unique id of the channel the transaction is on
	 */
	public long getChannelAttributesId();
}
