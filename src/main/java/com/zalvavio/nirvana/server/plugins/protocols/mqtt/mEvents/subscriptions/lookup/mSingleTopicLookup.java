/*
 * Resolves a filter without wildcards to one channel, found or created, unless the topic falls
 * under an excluded prefix or the channel is not usable, in which case the result is empty.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

public class mSingleTopicLookup extends mTopicLookup
{

	public mSingleTopicLookup(String aTopicRegex,mEventFactory aFactory)
	{
		super(aTopicRegex,aFactory);
	}

	@Override
	public boolean hasInterest(cChannelList channel)
	{	
		// Returns false for any channel, so this lookup gains channels only through findStores.
		return false;
	}

	@Override
	public cChannelList[] findStores() throws Exception 
	{
		// The factory stripped the leading '/', so it is restored before the exclusion prefix
		// check.
		if (!mLookupHelper.isExcluded("/" + myTopic))
		{
			String validTopic = nConstants.validate(myTopic);
			cChannelList channel = mConstants.findOrCreate(validTopic, myFactory.getSessionId(), myFactory.getDriver().getSubject());
			if (isUsable(channel)){
				return new cChannelList[]{channel};
			}
		}
		return new cChannelList[]{};
	}

}
