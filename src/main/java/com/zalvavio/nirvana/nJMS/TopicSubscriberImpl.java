package com.zalvavio.nirvana.nJMS;

import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A consumer on a topic, durable or not.
 */
public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber
{
	public TopicSubscriberImpl(SessionImpl aSession)
	{
		super(aSession);
	}

	public Topic getTopic() throws javax.jms.JMSException
	{
		return (Topic) myDest;
	}

	/**
	 * The no-local flag is kept on the session, as the latest consumer creation set it.
	 */
	public boolean getNoLocal() throws javax.jms.JMSException
	{
		return mySession.noLocal;
	}
}
