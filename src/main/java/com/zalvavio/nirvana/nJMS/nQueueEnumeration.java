package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nQueuePeekContext;
import com.zalvavio.nirvana.client.nQueueReader;
import com.zalvavio.nirvana.client.nQueueReaderContext;
import com.zalvavio.nirvana.client.nQueueSyncTransactionReader;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The enumeration of a queue browser: it peeks at the queue window by window and hands the events
 * out as JMS messages, without consuming them. A reader of its own is made when the consumer has
 * none and destroyed once the browse reaches the end.
 */
class nQueueEnumeration implements Enumeration
{
	private static final int sWindowSize = 100;

	private final MessageConsumerImpl myConsumer;
	private final nQueuePeekContext myContext;
	private final LinkedList<nConsumeEvent> myEvents = new LinkedList<nConsumeEvent>();
	private nQueueReader myReader;
	private boolean ownReader = false;

	nQueueEnumeration(nQueue aQueue, String aSelector, nQueueSyncTransactionReader aReader, MessageConsumerImpl aConsumer) throws Exception
	{
		myConsumer = aConsumer;
		myContext = nQueueReader.createContext(sWindowSize, aSelector);
		if (aReader != null)
		{
			myReader = aReader;
		}
		else
		{
			myReader = aQueue.createReader(new nQueueReaderContext());
			ownReader = true;
		}
	}

	/**
	 * Peeks at the next window when the events at hand are used up.
	 */
	public synchronized boolean hasMoreElements()
	{
		while (myEvents.isEmpty() && (myReader != null))
		{
			try
			{
				if (!myContext.hasMore())
				{
					close();
					break;
				}
				nConsumeEvent[] events = myReader.peek(myContext);
				if ((events == null) || (events.length == 0))
				{
					close();
					break;
				}
				for (nConsumeEvent event : events)
				{
					if ((event != null) && (event.getEventID() >= 0))
					{
						myEvents.add(event);
					}
				}
			}
			catch (Exception ex)
			{
				Constants.logger.warn("Queue browse failed: " + ex.getMessage());
				close();
			}
		}
		return !myEvents.isEmpty();
	}

	public synchronized Object nextElement()
	{
		if (!hasMoreElements())
		{
			throw new NoSuchElementException("No more messages in the queue");
		}
		nConsumeEvent event = myEvents.removeFirst();
		try
		{
			return myConsumer.convertEvent(event);
		}
		catch (javax.jms.JMSException ex)
		{
			NoSuchElementException nse = new NoSuchElementException("Queue browse failed: " + ex.getMessage());
			nse.initCause(ex);
			throw nse;
		}
	}

	private void close()
	{
		if (ownReader && (myReader != null))
		{
			try
			{
				nQueue.destroyReader(myReader);
			}
			catch (Exception ex)
			{
			}
		}
		myReader = null;
	}
}
