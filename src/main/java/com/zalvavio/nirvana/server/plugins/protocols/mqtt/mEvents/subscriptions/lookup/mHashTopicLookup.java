/*
 * Resolves an MQTT filter that holds a '#' wildcard to channels by name prefix: the text before
 * the first '#', given a leading '/', is the prefix. findStores collects the existing usable
 * channels under it, and hasInterest tests a single channel against the same prefix.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class mHashTopicLookup extends mTopicLookup
{

	public mHashTopicLookup(String aTopicRegex,mEventFactory aFactory)
	{
		super(aTopicRegex,aFactory);
	}

	@Override
	public boolean hasInterest(cChannelList channel)
	{	
		// Example: topic "a/b/#" gives prefix "/a/b/", so "/a/b/c" matches but "/a/b" does not;
		// topic "#" gives "/".
		String myBaseTopic = myTopic.substring(0,myTopic.indexOf("#"));
		if (!myBaseTopic.startsWith("/"))
			myBaseTopic = "/"+myBaseTopic;
		
		return channel.getName().startsWith(myBaseTopic);
	}

	@Override
	public cChannelList[] findStores()
	{
		ArrayList<cChannelList> setToBeReturned = new ArrayList<cChannelList>();
		// Through mTopicLookupFactory a one-character topic here is just "#", so every channel is
		// scanned instead of searched by prefix.
		if (myTopic.length() > 1)
		{
			String myBaseTopic = myTopic.substring(0,myTopic.indexOf("#"));
			if (!myBaseTopic.startsWith("/"))
				myBaseTopic = "/"+myBaseTopic;
			List<nChannelList> channels = (ArrayList<nChannelList>) (ArrayList) ProtocolHelper.findFrom(myBaseTopic);
			
			for(nChannelList channel : channels)
			{
				if (isUsable((cChannelList) channel)){
					setToBeReturned.add((cChannelList)channel);
				}
			}
		}
		else 
		{
			Iterator<nChannelList> channelIter = ProtocolHelper.getChannelIterator();
			while(channelIter.hasNext())
			{
				nChannelList channel = channelIter.next();
				if (isUsable((cChannelList) channel)){
					setToBeReturned.add((cChannelList)channel);
				}
					
			}
		}
		return setToBeReturned.toArray(new cChannelList[setToBeReturned.size()]);
	}
}
