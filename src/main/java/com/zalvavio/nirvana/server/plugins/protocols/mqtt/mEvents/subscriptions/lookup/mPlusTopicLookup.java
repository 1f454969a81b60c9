/*
 * Resolves an MQTT filter containing '+', and possibly a trailing '#', by turning it once into a
 * regular expression. Both hasInterest and findStores drop one leading '/' from a channel name and
 * then match the whole name, because mTopicLookupFactory strips that '/' from the filter.
 * findStores scans every channel and keeps the usable matches.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup;

import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class mPlusTopicLookup extends mTopicLookup
{
	private final String myRegex;
	
	public mPlusTopicLookup(String aTopicRegex,mEventFactory aFactory)
	{
		super(aTopicRegex,aFactory);
		// Built here because super() has already set myTopic; both match methods reuse this one
		// string.
		myRegex = regexBuilder(myTopic);
	}

	@Override
	public boolean hasInterest(cChannelList channel)
	{	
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
	 * Builds the regex level by level: "+" matches exactly one level, a trailing "#" any number of
	 * levels including none (so "a/#" matches "a"), and other levels match literally. For example
	 * "a/+/c" matches "a/b/c" but neither "a/b/x/c" nor "a/b/cd".
	 */
	protected String regexBuilder(String aFilter)
	{
		StringBuilder regex = new StringBuilder("^");
		// Limit -1 keeps trailing empty levels, so "a/" yields ["a", ""] and the match needs the
		// trailing slash.
		String[] levels = aFilter.split("/", -1);
		for (int i = 0; i < levels.length; i++)
		{
			String level = levels[i];
			// '#' is a wildcard only as the last level and is quoted literally elsewhere; at index
			// 0 it matches anything, later it makes the rest optional without its own separator,
			// e.g. "a/+/#" becomes ^\Qa\E/[^/]*(/.*)?$, matching "a/b" and "a/b/c/d".
			if (level.equals("#") && i == levels.length - 1)
			{
				regex.append(i == 0 ? ".*" : "(/.*)?");
				break;
			}
			if (i > 0)
				regex.append("/");
			// [^/]* also accepts an empty level, so "a/+" matches "a/".
			if (level.equals("+"))
				regex.append("[^/]*");
			else
				regex.append(Pattern.quote(level));
		}
		return regex.append("$").toString();
	}
}
