package com.zalvavio.nirvana.server.cluster.stateEngine;

/**
 * Queue feeding cluster engine requests to a processing thread.
 */
public interface cPipelineProcessor {

	/**
	 * @return the number of pending requests
	 */
	public int size();

	/**
	 * @param object the request to queue
	 */
	public void put(cRequestObject object);

	/**
	 * @param thread
	 * @return true if the thread belongs to this processor
	 */
	public boolean isThread(Thread thread);
	
}
