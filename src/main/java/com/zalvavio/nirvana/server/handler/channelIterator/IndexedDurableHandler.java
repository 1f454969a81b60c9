/*
 * Serves iterate requests on an indexed durable and records, per connection id, the iterator
 * session ids opened on it. open registers the request with the durable and adds the session id.
 * close closes the session's context, clears its consumer and drops the id. ack and rollback
 * forward either the listed event ids or the single EID to the durable by session id. getFirst and
 * getNext go through scheduleForLater, which either holds the request and returns null or hands
 * the iterator back, while getLast and getPrevious always answer with an illegal state exception
 * event.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nBaseContext;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * An 'Indexed' durable handler iterates over an indexed durable and keeps track of
 * the iterators opened by each connection.
 *
 */
public abstract class IndexedDurableHandler extends IteratorHandler
{
	private nIndexedDurableImpl indexedDurable;

	/**
	 * Maps a connection id to the session id strings opened on it; open keeps each list free of
	 * duplicates.
	 */
	private final String2ObjectOpenAddressingHashMap<List<String>> connectionToIteratorMap;

	/**
	 * Treated as "consumer not found" when getRemainingWindowSize returns it in scheduleForLater.
	 */
	private static final int CONSUMER_NOT_FOUND = -1;

	/**
	 * Create a new IndexedDurableHandler.
	 * 
	 * @param indexedDurable the durable to iterate over
	 */
	protected IndexedDurableHandler(nIndexedDurableImpl indexedDurable)
	{
		this.indexedDurable = indexedDurable;
		connectionToIteratorMap = new String2ObjectOpenAddressingHashMap<List<String>>();
	}

	@Override
	public nEvent open(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
	{
		synchronized (clist)
		{
			// The durable is given the request handler's connection, while the map is keyed by
			// conn's id.
			indexedDurable.registerConnection(h.getConnection(), iter);
			List<String> itList = connectionToIteratorMap.get(conn.getID());
			if (itList == null)
			{
				itList = new ArrayList<String>();
				connectionToIteratorMap.put(conn.getID(), itList);
			}
			// Reopening the same session id on a connection does not add it twice.
			if (!(itList.contains(iter.getSessionIdAsString())))
			{
				itList.add(iter.getSessionIdAsString());
			}
		}
		return iter;
	}

	
	/**
	 * Returns the connection id followed by all of the consumer ids for that connection
	 */
	public List<String> getConsumerIdsForConnection(final String connectionId) {
		final List<String> consumerIds = new ArrayList<>();
		// The connection id always comes first, so the list is never empty; connection "c1" with
		// sessions "5" and "7" gives [c1, 5, 7].
		consumerIds.add(connectionId);
		List<String> iteratorIds = connectionToIteratorMap.get(connectionId);
		if (iteratorIds != null) {
			consumerIds.addAll(iteratorIds);
		}
		return consumerIds;
	}

	/**
	 * Acknowledges event(s) on this durable.
	 */
	@Override
	public nEvent ack(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler h)
	{
		long[] ackEvents = iter.getAckEvents();

		// A non-empty ackEvents array takes precedence; a null or empty one falls back to the
		// iterator's single EID.
		if (ackEvents != null && ackEvents.length > 0)
		{
			indexedDurable.acknowledgeEvents(iter.getSessionIdAsString(), ackEvents);
		}
		else
		{
			indexedDurable.acknowledgeEvent(iter.getSessionIdAsString(), iter.getEID());
		}
		return iter;
	}

	/**
	 * Rollback event(s) for this durable.
	 */
	@Override
	public nEvent rollback(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler aH)
	{
		long[] ackEvents = iter.getAckEvents();

		// Same choice as in ack: listed event ids if any, else the iterator's EID.
		if (ackEvents != null && ackEvents.length > 0)
		{
			indexedDurable.rollbackEvents(iter.getSessionIdAsString(), ackEvents);
		}
		else
		{
			indexedDurable.rollbackEvent(iter.getSessionIdAsString(), iter.getEID());
		}

		return iter;
	}

	@Override
	public nEvent close(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
	{
		nBaseContext context = indexedDurable.getContext(iter.getSessionIdAsString());
		if (context != null)
		{
			context.close();
		}

		indexedDurable.clearConsumer(iter.getSessionIdAsString());

		synchronized (clist)
		{
			List<String> itList = connectionToIteratorMap.get(conn.getID());
			if (itList != null)
			{
				itList.remove(iter.getSessionIdAsString());
				// Removing the key once the list empties keeps connections with no open iterators
				// out of the map.
				if (itList.size() == 0)
				{
					connectionToIteratorMap.remove(conn.getID());
				}
			}
		}

		return iter;
	}
	
	public void clearIteratorsForConnection(String connectionId)
	{
		// Drops every recorded session id for the connection without closing contexts or clearing
		// consumers on the durable.
		connectionToIteratorMap.remove(connectionId);
	}

	/**
	 * Return first event of channel
	 */
	@Override
	public nEvent getFirst(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler h)
	{
		// The first request is served as a next request, using the subject of the request
		// handler's connection.
		return getNext(clist, conn, iter, h.getConnection().getSubject(), h);
	}

	@Override
	public nEvent getNext(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
	{
		synchronized (clist)
		{
			// A null reply means the request is held or was refused with a security event;
			// otherwise the iterator is returned as is.
			if (scheduleForLater(conn, clist, iter, indexedDurable))
			{
				return null;
			}
		}
		return iter;
	}

	@Override
	public nEvent getLast(cChannelList clist, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler h)
	{
		return new nExceptionEvent(nExceptionFactory.nIllegalState, "getLast() Action not supported on " + getName() + " Durable",
				aOpenedIterator.getRequestId());
	}

	@Override
	public nEvent getPrevious(cChannelList clist, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler h)
	{
		return new nExceptionEvent(nExceptionFactory.nIllegalState, "getPrevious() Action not supported on " + getName()
				+ " Durable", aOpenedIterator.getRequestId());
	}

	/**
	 * Decides whether the iterate request is held back until later; returns false when
	 * the request should be answered straight away.
	 */
	boolean scheduleForLater(fBaseConnection conn, cChannelList clist, nChannelIterate iter, nDurableImpl dn)
	{
		// A cluster-wide durable on a cluster-wide channel, on a started cluster where this node
		// is not master, gets an immediate answer after the state is logged.
		if (dn.isClusterWide() && clist.getAttributes().isClusterWide() && nClusterManager.isStarted()
				&& !nClusterManager.getInstance().isMaster())
		{
			nConstants.logger.info("Channel iterate attempted on node not in the master state. Current state is "
					+ nClusterManager.getInstance().getEngine().getState());
			return false;
		}

		int windowSpace = ((nIndexedDurableImpl) dn).getRemainingWindowSize(iter.getSessionIdAsString());
		// With no window space left the client is told to acknowledge or roll back; if that write
		// fails the connection is closed, and true is returned either way.
		if (windowSpace == 0)
		{
			nConstants.logger.info(getName() + "Durable> Client " + conn.getID() + " attempted channel iterate after exceeding window size");
			try
			{
				conn.write(new nSecurity("Need to acknowledge/rollback outstanding events ID  : " + conn.getID(), iter.getRequestId()));
			}
			catch (Exception e)
			{
				nConstants.logger.info(getName() + "Durable> Error delivering Security Event to " + conn.getID());
				conn.close();
			}
			return true;
		}
		else if (windowSpace == CONSUMER_NOT_FOUND)
		{
			nConstants.logger.info("Channel iterate attempted with iterator ID that could not be found");
			return false;
		}

		// An empty durable answers at once unless shouldSchedule accepts the request's timeout.
		if (dn.getEventDepth() == 0 && !shouldSchedule(iter.getTimeout()))
		{
			return false;
		}

		// Otherwise the connection is stored on the iterator and registered with the durable, so
		// the request waits for later delivery.
		iter.setConnection(conn);
		((nIndexedDurableImpl) dn).registerConnection(conn, iter);
		return true;
	}

}
