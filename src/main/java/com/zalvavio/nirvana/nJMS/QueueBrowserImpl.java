package com.zalvavio.nirvana.nJMS;

import java.util.Enumeration;

import javax.jms.IllegalStateException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Browses a queue without consuming. The session sets the receiver that names the queue and the
 * selector; each getEnumeration() starts a new browse from the head of the queue.
 */
public class QueueBrowserImpl implements QueueBrowser
{
	QueueReceiverImpl myQueueRec = null;
	String messageSelector = null;
	private boolean isClosed = false;

	public QueueBrowserImpl()
	{
		if (Constants.trace) Constants.logger.info("[TRACE] Constructing " + this.getClass().getSimpleName());
	}

	public Queue getQueue() throws javax.jms.JMSException
	{
		checkOpen();
		return myQueueRec.getQueue();
	}

	public String getMessageSelector() throws javax.jms.JMSException
	{
		checkOpen();
		return messageSelector;
	}

	public Enumeration getEnumeration() throws javax.jms.JMSException
	{
		checkOpen();
		try
		{
			return myQueueRec.addBrowser();
		}
		catch (javax.jms.JMSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			javax.jms.JMSException jmse = new javax.jms.JMSException("QueueBrowser: can't browse queue " + e);
			jmse.initCause(e);
			throw jmse;
		}
	}

	public void close() throws javax.jms.JMSException
	{
		isClosed = true;
	}

	private void checkOpen() throws IllegalStateException
	{
		if (isClosed)
		{
			throw new IllegalStateException("QueueBrowser closed");
		}
	}
}
