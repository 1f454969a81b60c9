package com.zalvavio.nirvana.base.events;

/**
 * Shares the strings of join details (realm, channel, path) read from events, so that the many
 * events of one join do not each hold their own copy.
 */
public interface nJoinInfoCache
{
	/**
	 * @param aBytes the string as read from the event
	 * @return the shared string with that content
	 */
	public String lookup(byte[] aBytes);
}
