/*
 * Storage that keeps nothing: writes are discarded, getTopicFilters returns a new empty list on
 * each call, removeTopicFilter reports success and hasState is false.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;

/**
 * Do not persist anything, used when a clean session is requested
 *
 */
public class mNoStoreImpl implements mSubscriptionStorage
{
	@Override
	public void close()
	{
	}

	@Override
	public void addTopicFilter(String aTopicRegex, int aQoS) 
	{
	}

	@Override
	public void updateTopicFilter(String aTopicRegex, int aQoS) 
	{
		
	}

	@Override
	public ArrayList<mTopicFilter> getTopicFilters() 
	{
		return new ArrayList<mTopicFilter>();
	}

	@Override
	public boolean removeTopicFilter(String aTopicRegex)
	{
		// Reports true whatever the topic, as there is nothing stored to remove.
		return true;
	}

	@Override
	public nDurableImpl openNamedObject(cChannelList channel, int aQoS, long aPositionEID) 
	{
		// No named object is created for any QoS, so no channel position is tracked for this
		// session.
		return null;
	}

	@Override
	public void deleteNamedObject(cChannelList channel, int aQoS)
	{
	}

	@Override
	public boolean hasState() 
	{
		return false;
	}

	@Override
	public void saveState() 
	{
	}

}
