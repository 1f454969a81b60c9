/*
 * Resolves the channel a websocket request targets. The channel is either passed to the
 * constructor or looked up by the name stored under parameter 'N' through the tlr singleton.
 * getName uses the resolved channel's name when there is one and falls back to the raw parameter,
 * so lookupChannel can call it before myChannel is set.
 */
package com.zalvavio.nirvana.server.webSockets.wEvents;

import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;
import com.zalvavio.nirvana.server.webSockets.wEventFactory;
import com.zalvavio.nirvana.server.webSockets.wParameters;

public abstract class wBaseChannelEvent extends wBaseEvent
{
	protected static final byte sChannelNotFound[] = "Channel not found".getBytes();

	public static final byte sSelector = 'Z';
	public static final byte sTTL = 'L';
	public static final byte sTag = 'T';
	public static final byte sData = 'D';
	public static final byte sDictionary = 'J';
	private cChannelList myChannel;

	public wBaseChannelEvent( wParameters someParameters, wEventFactory theEventFactory)
	{
		this(someParameters, theEventFactory, null);
	}

	public wBaseChannelEvent( wParameters someParameters, wEventFactory theEventFactory, cChannelList aChannel)
	{
		super(someParameters, theEventFactory);
		// A null channel triggers a lookup instead; if the name parameter is also null, myChannel
		// stays null and getChannel returns null.
		if(aChannel!=null)
		{
			myChannel = aChannel;
		}
		else
		{
			lookupChannel();
		}
	}

	public final String getName()
	{
		if(myChannel == null)
		{
			return myParameters.getString(wBaseEvent.sChannelName);
		}
		return myChannel.getName();
	}
	
	public final cChannelList getChannel()
	{
		return myChannel;
	}

	protected final void lookupChannel()
	{
		String aStr = getName();
		if(aStr!=null)
		{
			myChannel = tlr.getInstance().get_nChannel(aStr);
		}
	}
}
