package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;

/**
 * Interface that defines the storage mechanism for this client. The storage is used
 * to store:
 * 
 * <ul><li><b>State</b> - Subscriptions that are required to be retained over a connection
 * .e.g A durable subscription
 * </li>
 * <li>Position in a Channel. QoS1 & QoS2 are implemented as a Named Object</li>
 * </ul> 
 * The storage is used by the MQTT driver to recover Connection State. Storage can be config
 * for each connection via the clean flag. If clean is set, all storage associated with this session 
 * is removed and a new blank session is used. When clean is not set, storage can be maintained between 
 * connections.
 * 
 */
public interface mSubscriptionStorage
{
	/**
	 * close the storage, save anything that needs to be saved
	 */
	void close();
	
	/**
	 * Add a new Topic filter
	 * @param aTopicRegex
	 * @param aQoS
	 */
	void addTopicFilter(String aTopicRegex, int aQoS);
	
	/**
	 * Updates the specified topic
	 *  
	 * @param aTopicRegex
	 * @param aQoS
	 */
	void updateTopicFilter(String aTopicRegex, int aQoS);
	
	/**
	 * obtain all TopicFilter's
	 */
	ArrayList<mTopicFilter> getTopicFilters();
	
	/**
	 * Remove exiting topic filter from the list of subscriptions 
	 * for this session
	 * @param aTopicRegex
	 */
	boolean removeTopicFilter(String aTopicRegex);
	
	/**
	 * Creates a named object to resume from the specified position
	 * @param channel 
	 * @param aQoS
	 * @param aPositionEID
	 * 
	 * @return the named subscriber used for this channel, or null if none is used
	 */
	nDurableImpl openNamedObject(cChannelList channel, int aQoS, long aPositionEID);
	
	/**
	 * Remove the named object held for the specified channel
	 * @param channel
	 * @param aQoS
	 */
	void deleteNamedObject(cChannelList channel, int aQoS);

	/**
	 * Persist the current state
	 */
	void saveState();
	
	/**
	 * Does this session include recovered state from a previous connection
	 * @return true if it has recoverable state else false
	 */
	boolean hasState();
}
