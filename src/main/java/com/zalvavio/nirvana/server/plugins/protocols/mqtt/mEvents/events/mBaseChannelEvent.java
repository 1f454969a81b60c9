/*
 * Base for MQTT request events that target a topic. A subclass stores the topic name in
 * myTopicName, and getChannel resolves it lazily to a cChannelList through lookupChannel.
 * lookupChannel validates the name, finds or creates the channel for the factory's session and
 * subject, and restarts the channel if it is not already restarted.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

public abstract class mBaseChannelEvent extends mBaseRequestEvent
{
	static final byte[] myTag = "MQTT".getBytes();
											
	protected String myTopicName;
	protected cChannelList myChannel;

	public mBaseChannelEvent(short aType, mEventFactory aFact)
	{
		super(aType, aFact);
	}

	public cChannelList getChannel()
	{
		// While lookup keeps failing and a topic name is set, each call retries lookupChannel,
		// because a failure leaves myChannel null.
		if (myChannel == null && myTopicName != null)
		{
			lookupChannel();
		}

		return myChannel;
	}

	public String getTopicName()
	{
		return myTopicName;
	}
	
	protected void lookupChannel()
	{
		if (myChannel == null)
		{
			try
			{
				// The validated name replaces the stored one before lookup. If validation throws,
				// no lookup happens and the exception is logged only in debug mode.
				myTopicName = nConstants.validate(myTopicName);
				myChannel = mConstants.findOrCreate(myTopicName, myFactory.getSessionId(), myFactory.getDriver().getSubject());

				if (myChannel != null)
				{
					if (!myChannel.isRestarted())
					{
						if (mConstants.sDebug)
							myFactory.DebugLog("Channel is being started");
						myChannel.restart();
					}
				}
				else
				{
					if (mConstants.sDebug)
						myFactory.DebugLog("Channel " + myTopicName + " could not be found");
				}
			}
			catch (Exception ex)
			{
				if (mConstants.sDebug)
				{
					myFactory.DebugLog("Error validating channel name " + myTopicName);
					myFactory.DebugLog(ex.getClass().getName() + " : " + ((ex.getMessage() != null) ? ex.getMessage() : ""));
				}
			}
		}
	}
}
