/*
 * Holds a channel name, a selector and an event ID describing a subscription, plus a
 * named-subscriber name that stays local. writeExternal and readExternal move the three wire
 * fields in one fixed order, followed by a trailing long that is always -1 on write and is read
 * and dropped on read. An instance filled by readExternal keeps the empty named-subscriber name
 * from its no-argument constructor.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nSubscriptionAttributes implements fExternalable
{
	protected String myChannelName;
	protected String mySelector;
	protected long   myEID;
	
	/** 
	 * The name of a named subscriber - not provided on the wire
	 */
	private final String myNamedSubscriber;
	
	/**
	 * Main constructor
	 */
	public nSubscriptionAttributes()
	{
		// The field is final and cannot be set by readExternal, so it is fixed here.
		this.myNamedSubscriber = "";
	}
	
	public nSubscriptionAttributes(String channelName, String selector, long eid)
	{
		this.myEID = eid;				
		this.mySelector = selector;
		this.myChannelName = channelName;
		this.myNamedSubscriber = "";
	}
	
	public nSubscriptionAttributes(String channelName, String selector, long eid, String namedSubscriberName)
	{
		this.myEID = eid;				
		this.mySelector = selector;
		this.myChannelName = channelName;
		this.myNamedSubscriber = namedSubscriberName;
	}
	
	public String getChannelName() { return myChannelName; }
	public String getSelector() { return mySelector; }
	public long getEID() { return myEID;}
	
	/**
	 * The name of a named subscriber if in use.
	 */
	public String getNamedSubscriberName()
	{
		return this.myNamedSubscriber;
	}
	
	/**
	 * Field order must match readExternal exactly: channel, selector, EID, then the trailing long.
	 */
	public void writeExternal(fEventOutputStream output) throws IOException
	{
		output.writeString(myChannelName);
		output.writeString(mySelector);
		output.writeLong(this.myEID);
		output.writeLong(-1);
	}

	public void readExternal(fEventInputStream input) throws IOException,
			ClassNotFoundException
	{
		try{
			// A validation failure becomes an IOException carrying only its message, and the
			// selector and EID are then left unread.
			myChannelName = nConstants.validate(input.readString());
		}catch(Exception e){
			throw new IOException(e.getMessage());
		}
		mySelector = input.readString();
		myEID = input.readLong();
		// Skip the trailing long written by writeExternal
		input.readLong();		
	}
}
