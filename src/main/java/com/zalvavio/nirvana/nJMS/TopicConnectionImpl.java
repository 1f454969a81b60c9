package com.zalvavio.nirvana.nJMS;

import javax.jms.TopicConnection;

/**
 * The connection a TopicConnectionFactoryImpl creates. ConnectionImpl already serves both the
 * queue and the topic interfaces.
 */
public class TopicConnectionImpl extends ConnectionImpl implements TopicConnection
{
	protected TopicConnectionImpl(String aUsername, String aPassword, DestinationImpl aDestination)
	{
		super(aUsername, aPassword, aDestination);
	}
}
