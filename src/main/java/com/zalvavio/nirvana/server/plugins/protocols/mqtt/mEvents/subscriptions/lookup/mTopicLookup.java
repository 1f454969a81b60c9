package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

/**
 * Base class for MQTT Topic Lookup's
 *
 */
public abstract class mTopicLookup 
{
	/**
	 * Held without its leading "/", because the factory strips it.
	 */
	protected final String myTopic;
	protected final mEventFactory myFactory;
	
	
	public mTopicLookup(String aTopicRegex, mEventFactory aFactory)
	{
		myTopic = aTopicRegex;
		myFactory = aFactory;
	}
	
	/**
	 * Whether a channel matches this filter after the initial lookup.
	 */
	public abstract boolean hasInterest(cChannelList channel);
	
	
	/**
	 * 
	 * @return Array of all cChannelList's that the caller should listen to 
	 * for this MQTT topic. If no channels exist nothing will be returned
	 * @throws Exception 
	 */
	public abstract cChannelList[] findStores() throws Exception;

	/**
	 * Every subclass filters its candidates through this check. Unusable channels are never
	 * returned.
	 */
	public boolean isUsable(cChannelList aList)
	{
		return mConstants.isUsable(aList);
	}
	

	public String getTopic()
	{
		return myTopic;
	}
	
	public mEventFactory getFactory()
	{
		return myFactory;
	}
}
