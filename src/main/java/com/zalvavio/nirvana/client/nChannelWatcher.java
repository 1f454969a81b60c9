package com.zalvavio.nirvana.client;

/**
 * An nEventListener that is also told when events are purged from the channel it watches.
 */
public interface nChannelWatcher extends nEventListener
{
	/**
	 * Called when the events from startEID to endEID (matching the selector, if any) were purged.
	 * @param startEID first event id purged
	 * @param endEID last event id purged
	 * @param selector the selector of the purge, or null
	 */
	public void purge(long startEID, long endEID, String selector);
}
