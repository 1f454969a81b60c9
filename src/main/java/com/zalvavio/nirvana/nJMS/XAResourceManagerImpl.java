/*
 * Two maps keyed by transaction id hold the state: the resources enlisted by start or addEvent,
 * and the messages held back. prepare only checks that the id is known. commit, rollback and
 * forget each remove both entries. commit and rollback take their entries out under the lock and
 * then do the network work outside it.
 */
package com.zalvavio.nirvana.nJMS;

import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * Keeps the work of the XA transactions of one connection: the sessions enlisted in each
 * transaction and the messages they sent. Commit publishes the messages, one client transaction
 * per destination, and acknowledges what the sessions received; rollback drops the messages and
 * makes the sessions receive again.
 */
public class XAResourceManagerImpl
{
	private final ConnectionImpl myConnection;
	/**
	 * HashMap keys compare with equals and hashCode, so start, commit, rollback and forget must
	 * pass the same or an equal Xid.
	 */
	private final Map<Object, List<XAResourceImpl>> myResources = new HashMap<Object, List<XAResourceImpl>>();
	private final Map<Object, List<MessageImpl>> myEvents = new HashMap<Object, List<MessageImpl>>();

	public XAResourceManagerImpl(ConnectionImpl aConnection)
	{
		myConnection = aConnection;
	}

	synchronized void enlist(Object aTxId, XAResourceImpl aResource)
	{
		List<XAResourceImpl> resources = myResources.get(aTxId);
		if (resources == null)
		{
			resources = new ArrayList<XAResourceImpl>();
			myResources.put(aTxId, resources);
		}
		// A resource started twice in one transaction is listed once, so its session is committed
		// or rolled back only once.
		if (!resources.contains(aResource))
		{
			resources.add(aResource);
		}
	}

	/**
	 * Holds a message sent under the transaction until it commits.
	 */
	synchronized void addEvent(Object aTxId, XAResourceImpl aResource, MessageImpl aMessage) throws JMSException
	{
		// HashMap accepts a null key, so without this check messages would be filed under null.
		if (aTxId == null)
		{
			throw new JMSException("xid is null");
		}
		enlist(aTxId, aResource);
		List<MessageImpl> events = myEvents.get(aTxId);
		if (events == null)
		{
			events = new ArrayList<MessageImpl>();
			myEvents.put(aTxId, events);
		}
		events.add(aMessage);
	}

	synchronized int prepare(Object aTxId) throws XAException
	{
		// Nothing is written ahead, so the vote is XA_OK for any id with enlisted resources or
		// held messages; an unknown id gives XAER_NOTA.
		if (!myResources.containsKey(aTxId) && !myEvents.containsKey(aTxId))
		{
			throw new XAException(XAException.XAER_NOTA);
		}
		return XAResource.XA_OK;
	}

	void commit(Object aTxId) throws XAException
	{
		List<XAResourceImpl> resources;
		List<MessageImpl> events;
		synchronized (this)
		{
			// After removal, a second commit of the same id finds nothing and gets XAER_NOTA. Slow
			// publishing also does not block enlist or addEvent for other transactions.
			resources = myResources.remove(aTxId);
			events = myEvents.remove(aTxId);
		}
		if (resources == null && events == null)
		{
			throw new XAException(XAException.XAER_NOTA);
		}
		try
		{
			if (events != null)
			{
				// Messages are published before any session acknowledges, so a publish failure
				// leaves every session's received messages unacknowledged.
				publish(events);
			}
			if (resources != null)
			{
				for (XAResourceImpl resource : resources)
				{
					resource.getSession().xaCommit();
				}
			}
		}
		catch (Exception ex)
		{
			Constants.logger.error("XA commit failed: " + ex);
			XAException xae = new XAException(XAException.XAER_RMERR);
			xae.initCause(ex);
			throw xae;
		}
	}

	void rollback(Object aTxId) throws XAException
	{
		List<XAResourceImpl> resources;
		synchronized (this)
		{
			resources = myResources.remove(aTxId);
			myEvents.remove(aTxId);
		}
		// Unlike commit, an unknown id is not an error here; the call just returns.
		if (resources == null)
		{
			return;
		}
		try
		{
			for (XAResourceImpl resource : resources)
			{
				resource.getSession().xaRollback();
			}
		}
		catch (Exception ex)
		{
			XAException xae = new XAException(XAException.XAER_RMERR);
			xae.initCause(ex);
			throw xae;
		}
	}

	/**
	 * Drops the entries without publishing or acknowledging anything.
	 */
	synchronized void forget(Object aTxId)
	{
		myResources.remove(aTxId);
		myEvents.remove(aTxId);
	}

	/**
	 * Publishes the messages, grouped by destination in the order they were sent.
	 */
	private void publish(List<MessageImpl> aMessages) throws Exception
	{
		// Destinations keep the order of their first message. For example, messages to queue a,
		// topic b and queue a are sent as a with the first and third, then b with the second.
		Map<String, List<MessageImpl>> byDestination = new LinkedHashMap<String, List<MessageImpl>>();
		Map<String, nAbstractChannel> stores = new HashMap<String, nAbstractChannel>();
		for (MessageImpl m : aMessages)
		{
			Destination dest = m.getJMSDestination();
			// The prefix keeps a queue and a topic apart even when their toString values match.
			String key = ((dest instanceof QueueImpl) ? "Q:" : "T:") + dest;
			List<MessageImpl> list = byDestination.get(key);
			if (list == null)
			{
				list = new ArrayList<MessageImpl>();
				byDestination.put(key, list);
				// The store is looked up once per destination, at its first message.
				stores.put(key, findStore(dest));
			}
			list.add(m);
		}
		for (Map.Entry<String, List<MessageImpl>> entry : byDestination.entrySet())
		{
			// Each destination's batch goes in one synchronous send. A failure ends the loop, so
			// earlier destinations are published and later ones are not.
			ChannelHelper helper = new ChannelHelper(stores.get(entry.getKey()));
			helper.sendSynchronous(entry.getValue().toArray(new MessageImpl[0]));
		}
	}

	private nAbstractChannel findStore(Destination aDestination) throws Exception
	{
		nSession session = myConnection.getNSession();
		if (aDestination instanceof QueueImpl)
		{
			QueueImpl q = (QueueImpl) aDestination;
			// The found channel is cached on the destination object, so later commits skip the
			// lookup.
			if (q.chan == null)
			{
				// Dots become slashes for the lookup; for example, "orders.eu" is looked up as
				// "orders/eu".
				q.chan = session.findQueue(new nChannelAttributes(q.getQueueName().replace('.', '/'), 0, 0, nChannelAttributes.MIXED_TYPE));
			}
			return q.chan;
		}
		// Any destination that is not a QueueImpl is cast to TopicImpl; another type throws a
		// ClassCastException, which commit reports as XAER_RMERR.
		TopicImpl t = (TopicImpl) aDestination;
		if (t.chan == null)
		{
			t.chan = session.findChannel(new nChannelAttributes(t.getTopicName().replace('.', '/'), 0, 0, nChannelAttributes.MIXED_TYPE));
		}
		return t.chan;
	}
}
