package com.zalvavio.nirvana.server.cluster.stateEngine;

/**
 * Called by nEngine.setState before the new state becomes current. from is 0 for the first state.
 */
public interface nClusterStateListener {

	/**
	 * Provides a state transition listener
	 * 
	 * @param from
	 *            original state
	 * @param to
	 *            state transitioning to
	 */
	public void stateChange(int from, int to);

}
