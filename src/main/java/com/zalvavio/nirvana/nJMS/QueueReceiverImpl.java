/*
 * Consumes from a queue through MessageConsumerImpl, adding only a Queue-typed view of its
 * destination.
 */
package com.zalvavio.nirvana.nJMS;

import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * A consumer on a queue.
 */
public class QueueReceiverImpl extends MessageConsumerImpl implements QueueReceiver
{
	public QueueReceiverImpl(SessionImpl aSession)
	{
		super(aSession);
	}

	public Queue getQueue() throws javax.jms.JMSException
	{
		return (Queue) myDest;
	}
}
