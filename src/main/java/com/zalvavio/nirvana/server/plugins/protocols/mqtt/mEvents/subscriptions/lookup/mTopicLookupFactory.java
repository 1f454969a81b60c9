/*
 * Chooses a lookup strategy for a subscription filter after dropping one leading '/'. '+' is
 * tested first, so "a/+/#" goes to mPlusTopicLookup, whose regex also handles a trailing '#';
 * filters with neither wildcard get mSingleTopicLookup.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

public class mTopicLookupFactory 
{
	private final mEventFactory myFactory;
	public mTopicLookupFactory(mEventFactory aFactory)
	{
		myFactory = aFactory;
	}
	
	public mTopicLookup getLookup(String aTopicRegex)
	{
		if (aTopicRegex.startsWith("/"))
			aTopicRegex = aTopicRegex.substring(1);
		
		if (aTopicRegex.contains("+")) 
		{	
			return new mPlusTopicLookup(aTopicRegex,myFactory);
		}
		else if (aTopicRegex.contains("#"))
		{
			return new mHashTopicLookup(aTopicRegex,myFactory);
		}
		else
		{
			return new mSingleTopicLookup(aTopicRegex,myFactory);
		}
	}
}
