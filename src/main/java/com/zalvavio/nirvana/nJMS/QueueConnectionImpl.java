package com.zalvavio.nirvana.nJMS;

import javax.jms.QueueConnection;

/**
 * The connection a QueueConnectionFactoryImpl creates. ConnectionImpl already serves both the
 * queue and the topic interfaces.
 */
public class QueueConnectionImpl extends ConnectionImpl implements QueueConnection
{
	protected QueueConnectionImpl(String aUsername, String aPassword, DestinationImpl aDestination)
	{
		super(aUsername, aPassword, aDestination);
	}
}
