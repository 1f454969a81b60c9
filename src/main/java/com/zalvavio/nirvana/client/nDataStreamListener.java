package com.zalvavio.nirvana.client;

/**
 * Receives the events published to the data groups that the session's data stream is in.
 */
public interface nDataStreamListener
{
	public void onMessage(nConsumeEvent evt);
}
