package com.zalvavio.nirvana.nJMSApps;

import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Base of the JMS consuming samples: the sample sets the session s, receives as the message
 * listener and counts what it receives in count.
 */
public abstract class Subscriber extends JMSClient implements MessageListener
{
	protected Session s = null;
	protected boolean transacted = false;
	protected int count = 0;

	protected Subscriber(String factory, String destName)
	{
		super(factory, destName);
	}
}
