package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Lookup for filters containing "+". The regex is built once, so hasInterest and findStores match
 * the same way.
 */
public class mPlusTopicLookup extends mTopicLookup
{
	private final String myRegex;
	
	public mPlusTopicLookup(String aTopicRegex,mEventFactory aFactory)
	{
		super(aTopicRegex,aFactory);
		myRegex = regexBuilder(myTopic);
	}

	@Override
	public boolean hasInterest(cChannelList channel)
	{	
		// The factory strips the filter's leading "/", so channel names must drop theirs before
		// matching.
		String myBaseTopic = channel.getName();
		if (myBaseTopic.startsWith("/"))
			myBaseTopic = myBaseTopic.substring(1);
		
		return myBaseTopic.matches(myRegex);
	}

	@Override
	public cChannelList[] findStores() 
	{
		ArrayList<cChannelList> setToBeReturned = new ArrayList<cChannelList>();
		Iterator<nChannelList> channels = ProtocolHelper.getChannelIterator();
		while(channels.hasNext())
		{
			nChannelList potentialChannel = channels.next();
			String checkMe = potentialChannel.getName();
			if (checkMe.startsWith("/"))
				checkMe = checkMe.substring(1);
			
			if (isUsable((cChannelList) potentialChannel) && checkMe.matches(myRegex))
				setToBeReturned.add((cChannelList) potentialChannel);
		}
		return setToBeReturned.toArray(new cChannelList[setToBeReturned.size()]);
	}
	
	
	/**
	 * Examples: "+" splits into zero parts; "a/+" gives ["a/"]; "a/+/b" gives ["a/", "/b"].
	 * Filters that split into more than two parts return the empty starting regex.
	 */
	protected String regexBuilder(String aFilter)
	{
		String regex = "";
		if (aFilter.equals("+/+"))
			return "^[^/]*\\/[^/]*";
		else
		{
			String[] parts = aFilter.split("[+]");
			if (parts.length == 0)
				return "^[^/]*"; // Only a "+"
			else if (parts.length == 1)
				regex = "^("+Pattern.quote(parts[0])+")+[^/]*$";
			else if (parts.length == 2)
			{
				// A trailing "#" after the "+" lets the tail match any depth, using ".*" instead
				// of "[^/]*".
				if (parts[1].endsWith("#"))
				{
					
					parts[1] = parts[1].substring(0, parts[1].length()-1); // strip off the "#"
					regex = "^("+Pattern.quote(parts[0])+")+.*("+Pattern.quote(parts[1])+")+.*$";
				}
				else
					regex = "^("+Pattern.quote(parts[0])+")+.*("+Pattern.quote(parts[1])+")+[^/]*$";
			}
		}
				
		return regex;
	}
}
