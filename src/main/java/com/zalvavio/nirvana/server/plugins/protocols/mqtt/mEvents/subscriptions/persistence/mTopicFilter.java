package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.persistence;

/**
 * Represents a MQTT Topic Filter and its QoS; the topic can 
 * contain MQTT wildcards
 */
public class mTopicFilter 
{
	private final String myTopic;
	private final int myQoS;
	
	public mTopicFilter(String aTopic, int aQoS)
	{
		myTopic = aTopic;
		myQoS = aQoS;
	}
	
	public mTopicFilter(String aTopicWithQoS)
	{
		// unpack the combined string
		int pos = aTopicWithQoS.lastIndexOf(":");
		if (pos != -1)
		{
			myTopic	= aTopicWithQoS.substring(0,pos);
			
			String qosPart = aTopicWithQoS.substring(pos+1);
			myQoS = Integer.parseInt(qosPart);
		}
		else
		{
			// With no ":" the whole string is the topic and QoS defaults to 0.
			myTopic = aTopicWithQoS;
			myQoS = 0;
		}
	}

	public String getTopic()
	{
		return myTopic;
	}
	
	public int getQoS()
	{
		return myQoS;
	}
}
