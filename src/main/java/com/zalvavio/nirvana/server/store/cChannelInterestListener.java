package com.zalvavio.nirvana.server.store;

/**
 * An interface that is used to notify a listener that a channels
 * interest has changed.
 */
public interface cChannelInterestListener
{
	/**
	 * Used to notify a listener of a change in interest on the
	 * channel.
	 * @param c the channel that generated the event
	 * @param localChange if true a local client interest changed
	 * @param clusterChange if true a cluster wide interest change has occured
	 * on this channel
	 */
	public void interestHasChanged(cChannelList c, boolean localChange, boolean clusterChange);
}
