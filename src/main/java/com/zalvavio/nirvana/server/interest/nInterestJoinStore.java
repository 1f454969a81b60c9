package com.zalvavio.nirvana.server.interest;

import com.zalvavio.nirvana.server.join.nJoinHandler;

import java.util.Collection;

/**
 * Keyed store of joins. Keys come from getJoinKey, so put, get and remove must use keys built by
 * the same implementation.
 */
public interface nInterestJoinStore
{

	/**
	 * Add a join
	 * 
	 * @param key
	 *            the join key
	 * @param join
	 *            the join
	 * @return the old join
	 */
	public nJoinHandler put(String key, nJoinHandler join);

	/**
	 * Get a join
	 * 
	 * @param key
	 *            the join key
	 * @return the join
	 */
	public nJoinHandler get(String key);

	/**
	 * Remove a join
	 * 
	 * @param key
	 *            the join key
	 * @return the removed join
	 */
	public nJoinHandler remove(String key);

	/**
	 * Get the join size
	 * 
	 * @return the join size
	 */
	public int size();

	/**
	 * Get the join keys
	 * 
	 * @return the join keys
	 */
	public Collection<String> keys();

	/**
	 * Method to obtain the join key from a join.
	 * 
	 * @param aJoin
	 *            the join
	 * @return a String unique to this join
	 */
	public String getJoinKey(nJoinHandler aJoin);

	/**
	 * Generate a key for this join
	 * 
	 * @param aSource
	 *            the join source
	 * @param aDestination
	 *            the join destination
	 * @return a String unique to this join
	 */
	public String getJoinKey(String aSource, String aDestination);
	
	/**
	 * Set the has changed flag on the interest store
	 * @param flag has changed
	 */
	public void setHasChanged(boolean flag);

	
}
