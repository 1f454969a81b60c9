package com.zalvavio.nirvana.server.interest;

import java.util.Collection;

/**
 * Holds this server's local interest entries and one interest collection per remote realm.
 * nLocalInterestDelegate locks on the object getLocalEntries returns, so that locking only holds
 * if the same instance is returned on every call.
 */
public interface nInterestStore
{

	/**
	 * Has changed flag implies the stored data has changed and needs to be updated with the information store handler
	 * @param flag has changed
	 */
	void setHasChanged(boolean flag);

	/**
	 * Store a remote interest map against a  name
	 * @param name the name of this
	 * @param map the map
	 */
	void putRemoteEntry(String name, nRemoteInterestCollection map);

	/**
	 * Get a remote interest map against a name
	 * @param string the name
	 * @return the map
	 */
	nRemoteInterestCollection getRemoteEntry(String string);

	/**
	 * Get the local entries
	 * @return the local entries
	 */
	nRemoteInterestCollection getLocalEntries();

	/**
	 * Check if the local entries contain a particular entry
	 * @param channelName the channel name
	 * @return true if the local interest entries contain an entry
	 */
	boolean containsLocalEntry(String channelName);

	/**
	 * Get a local entry
	 * @param channelName the channel name
	 * @return the interest entry
	 */
	nServerRemoteInterestEntry getLocalEntry(String channelName);

	/**
	 * Remove a local entry
	 * @param channelName the channel name
	 * @return the removed entry
	 */
	nServerRemoteInterestEntry removeLocalEntry(String channelName);

	/**
	 * Add a local entry
	 * @param entry the entry to add
	 * @return the old entry
	 */
	nServerRemoteInterestEntry addLocalEntry(nServerRemoteInterestEntry entry);

	/**
	 * Get the remote entries
	 * @return the remote entries
	 */
	Collection<nRemoteInterestCollection> getRemoteEntries();

	/**
	 * Remove the remote entry
	 * @param realmName the realm name
	 * @return the removed entries
	 */
	nRemoteInterestCollection clearRemoteEntry(String realmName);

}
