package com.zalvavio.nirvana.client;

/**
 * Receives the events of a channel, queue or data group subscription.
 */
public interface nEventListener
{
	/**
	 * Called with each event delivered to the subscription.
	 * @param evt the event
	 */
	public void go(nConsumeEvent evt);
}
