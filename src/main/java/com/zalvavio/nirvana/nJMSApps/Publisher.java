package com.zalvavio.nirvana.nJMSApps;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Base of the JMS publishing samples: the sample sets the session s and producer p, and
 * publishes through doPublish or doTXPublish, which count the messages and pause 10 ms after
 * each one, so a sample publishes about 100 messages a second.
 */
public abstract class Publisher extends JMSClient
{
	private static final long sPause = 10;

	protected Session s = null;
	protected MessageProducer p = null;
	protected int publishCount = 0;

	protected Publisher(String factory, String destName)
	{
		super(factory, destName);
	}

	/**
	 * Sends the message.
	 */
	protected void doPublish(Message msg) throws JMSException, InterruptedException
	{
		p.send(msg);
		publishCount++;
		Thread.sleep(sPause);
	}

	/**
	 * Sends the message and commits the transacted session.
	 */
	protected void doTXPublish(Message msg) throws JMSException, InterruptedException
	{
		p.send(msg);
		s.commit();
		publishCount++;
		Thread.sleep(sPause);
	}
}
