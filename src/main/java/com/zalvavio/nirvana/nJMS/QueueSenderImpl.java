package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nQueue;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Queue;
import javax.jms.QueueSender;

/*
 * Represents a queue sender
 */
public class QueueSenderImpl extends MessageProducerImpl implements QueueSender
{
	private nQueue queue = null;

	/**
	 * This sender has no bound queue; a destination has to come with each send.
	 */
	QueueSenderImpl(SessionImpl session)
	{
		super(session);
		if(Constants.trace)
			Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
	}

	QueueSenderImpl(SessionImpl session, QueueImpl q) throws JMSException
	{
		super(session, q);
		if(Constants.trace)
			Constants.logger.info("[TRACE] Constructing " + getClass().getSimpleName());
		// A queue without a channel cannot be bound, so construction fails here and no sender is
		// returned.
		if (q.chan == null)
		{
			throw new InvalidDestinationException("Queue's channel must not be null");
		}
		queue = q.chan;
		// see if this is a nv queue channel
		if (q.toString().equals(queue.getName()))
		{
			boundhelper = new ChannelHelper(queue);
		}
		else
		{
			try
			{
				// look up the queue by its name
				nChannelAttributes attribs = new nChannelAttributes(q.getQueueName(), 0, 0L, nChannelAttributes.MIXED_TYPE);
				boundhelper = new ChannelHelper(mySession.myCon.getNSession().findQueue(attribs));
			}
			catch (JMSException ex)
			{
				throw ex;
			}
			catch (Exception e)
			{
				JMSException ex = new JMSException(e.toString());
				ex.setLinkedException(e);
				e.fillInStackTrace();
				throw ex;
			}
		}
	}

	public Queue getQueue() throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".getQueue()");
		if (myDest == null)
		{
			throw new JMSException("QueueSender: queue not set");
		}
		// The cast assumes the producer's destination is a Queue.
		return (Queue) myDest;
	}

	/**
	 * Publishes the given message to the previous supplied queue
	 */
	@Override
	public void send(Message aMsg) throws JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aMsg);
	}

	/**
	 * Publishes the given message with the specified delivery mode, priority and time to live
	 */
	@Override
	public void send(Message aMsg, int deliveryMode, int priority, long timeToLive) throws JMSException, InvalidDestinationException,
			MessageFormatException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aMsg, deliveryMode, priority, timeToLive);
	}
	
	/**
	 * Publishes the given message to the given queue
	 */
	public void send(Queue aDest, Message aMsg) throws JMSException, InvalidDestinationException, MessageFormatException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aDest, aMsg);
	}

	/**
	 * Publishes the given message to the given queue with the specific delivery mode, priority and time to live
	 */
	public void send(Queue aDest, Message aMsg, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aDest, aMsg, deliveryMode, priority, timeToLive);
	}

	/**
	 * Publishes the given set of messages to the given queue
	 */
	public void send(Queue aDest, Message[] aMsg) throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aDest, aMsg);
	}


	/**
	 * Publishes the given set of messages with the given delivery mode, priority and time to live to the given queue
	 */
	public void send(Queue aDest, Message[] aMsg, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		if(Constants.trace)
			Constants.logger.info("[TRACE] Calling " + getClass().getSimpleName()+".send()");
		super.send(aDest, aMsg, deliveryMode, priority, timeToLive);
	}

	/**
	 * Returns the producer's destination, or one built from the bound queue if none is set
	 */
	@Override
	public Destination getDestination() throws JMSException
	{
		// The producer's own destination takes precedence. The bound queue is only a fallback.
		Destination d = super.getDestination();
		if (d != null)
		{
			return d;
		}
		if (queue != null)
		{
			// A new QueueImpl is built on every call, so repeated calls do not return the same
			// instance.
			return new QueueImpl(queue.getName());
		}
		return null;
	}

	@Override
	synchronized void cleanupTX()
	{
		super.cleanupTX();
		// Clearing the bound queue after the superclass cleanup means getDestination can return
		// null once nothing else is set.
		queue = null;
	}

	@Override
	protected synchronized void cleanup()
	{
		super.cleanup();
		// After cleanup the sender no longer falls back to the bound queue.
		queue = null;

	}
}
