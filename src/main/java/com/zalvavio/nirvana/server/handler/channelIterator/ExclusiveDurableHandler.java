package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreIteratorManager;
import com.zalvavio.nirvana.server.store.durable.DurableSubscriberFilterRule;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An 'Exclusive' durable iterator is similar to an 'anonymous' iterator,
 * except the iterator position is kept on the durable. The durable is bound to
 * one iterator session at a time; a new session taking over rebinds it.
 *
 */
public class ExclusiveDurableHandler extends AnonymousHandler
{

	/**
	 * Every call on this handler reads and moves this one durable's position.
	 */
	protected nDurableImpl named;
	private DurableSubscriberFilterRule mySubscriberFilterRule;
	
	/**
	 * Basic constructor
	 * @param named  The durable associated with this iterator type
	 */
	public ExclusiveDurableHandler(nDurableImpl named)
	{
		super();
		this.named = named;
		// The filter rule is keyed by the durable's name and is added to every selector in
		// getNext().
		mySubscriberFilterRule = new DurableSubscriberFilterRule(named.getName());
	}

	/**
	 * Return name of this iterator
	 */
	public String getName()
	{

		return "Exclusive";
	}

	/**
	 * Open a new exclusive durable channel iterator
	 */
	public nEvent open(cChannelList aList,	fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
	{
		boolean isExclusive = true;
		aList.getIteratorManager().add(aConnection,	aOpenedIterator.getSessionId(),	aOpenedIterator.isAutoAck(),aOpenedIterator.getEID(),isExclusive);
		return aOpenedIterator;
	}
	
	/**
	 * Close an opened channel iterator
	 */
	public nEvent close(cChannelList aList,	fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
	{
		aList.getIteratorManager().remove(aConnection, aOpenedIterator.getSessionId());
		return aOpenedIterator;
	}

	/**
	 * Acknowledgement has no further effect here; the durable position is
	 * updated as events are allocated.
	 */
	public nEvent ack(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler aH)
	{

		// There is nothing to record here, because allocateEvent() has already moved the durable
		// as each event was handed out.
		return iter;

	}

	/**
	 * Return first event of channel
	 */
	public nEvent getFirst(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler aH)
	{
		return super.getFirst(clist, conn, iter, aH);
	}
	/**
	 * Looks up the last event of the channel and returns the iterator
	 */
	public nEvent getLast(cChannelList clist, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
	{
		// An exception event from the lookup is returned to the caller; otherwise the caller gets
		// the iterator back.
		nEvent result = super.getLast(clist, aConnection, aOpenedIterator, aSubject, aH);
		if (result instanceof nExceptionEvent)
		{
			return result;
		}

		return aOpenedIterator;
	}

	/**
	 * Return the next event on the channel
	 */
	public nEvent getNext(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
	{
		synchronized (clist)
		{
			try
			{
				fFilter f = createFilter(iter.getSelector());
				// add client id filters - filters events to durable
				f = mySubscriberFilterRule.appendTo(f);
					
				// The combined filter is set before binding, so bind() receives the durable's rule
				// as well as the selector.
				if (f != null)
				{
					iter.setFilter(f);
				}

				// bind the durable to this iterator session, taking it over from any other session
				long cEID;
				// If the durable is already bound to this session, the existing binding is kept.
				// If unbound, it binds here. If bound to another session, it unbinds first and
				// then takes over.
				if (named.getBound() == iter.getSessionId())
				{
					cEID = named.getCurrentEID();
				}
				else if (!named.isBound())
				{
					named.bind(iter.getSessionId(), f, conn);
					cEID = named.getCurrentEID();
				}
				else
				{
					named.unBind();
					named.bind(iter.getSessionId(), f, conn);
					cEID = named.getCurrentEID();
				}
				// Reading resumes after the durable's stored EID, not the EID sent on the
				// iterator.
				cEID++;

				java.util.Vector<nPublished> windowList = new java.util.Vector<nPublished>();
				nPublished p = null;

				while (windowList.size() < cStoreIteratorManager.sIteratorWindowSize)
				{
					// Each allocation moves the durable's position, so the position advances
					// before delivery is attempted.
					p = allocateEvent(clist, cEID, f, named, iter, conn);
					if (p == null)
						break;

					p.setEndOfChannel(p.getEID() == clist.getLastEID());
					windowList.add(p);
					cEID = p.getEID() + 1;
				}
				if (windowList.size() != 0)
				{
					iter.setEvents(windowList);
					p = windowList.get(0);
					cEID = windowList.get(windowList.size() - 1).getEID();
					clist.getIteratorManager().setCurrentEID(conn, iter.getSessionId(), cEID);
				}
				else
				{
					iter.setEvent(p);
				}

				nEvent e = processPublishedEvent(p, iter, clist, conn, this.named);
				// closed the connection whilst server was trying to deliver
				// the event...
				if (!conn.isAlive())
				{
					// A dead connection returns null. The durable has already been advanced by
					// allocateEvent() for every event in the window.
					return null;
				}
				// if events were returned we must have iterated all of
				// them,
				// so set the iterator eid to the last one.
				if (iter.getEvents() != null)
				{
					// cEID holds the last EID in the window, so the durable ends on the newest
					// event handed out.
					named.setCurrentEID(cEID);
				}
				else if (p != null)
				{
					// else there was a single event returned, so set iter
					// to the event.
					named.setCurrentEID(p.getEID());
				}

				return e;

			}
			catch (Exception e)
			{
				nConstants.logger.error(e);
				return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), iter.getRequestId());
			}
		}
	}

	/**
	 * Return the previous event on the channel
	 */
	public nEvent getPrevious(cChannelList aList, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
	{
		// Exclusive durables do not step backwards; the iterator is returned unchanged.
		return aOpenedIterator;
	}

	/**
	 * Attempt to allocate the event for this iterator
	 * 
	 * @param clist
	 *            The channel list to iterate over
	 * @param key
	 *            The EID to attempt to allocate
	 * @param filter
	 *            The filter to use for allocation
	 * @param dn
	 *            The durable whose position is updated
	 * @param iter
	 * @param conn
	 * @return The published event if successful or null otherwise
	 */
	private nPublished allocateEvent(cChannelList clist, long key, fFilter filter, nDurableImpl dn, nChannelIterate iter, fBaseConnection conn)
	{
		nPublished ev = findEvent(clist, key, filter);
		// When no event is found, the key falls back to the channel's last EID. It is recorded as
		// an implicit acknowledgement, so the durable moves to the end of the channel.
		long currentKey = ev == null ? clist.getLastEID() : ev.getEID();

		// The durable manager's lock is held while the durable, the iterator manager and the
		// iterator are set to the same key.
		synchronized (clist.getDurableManager())
		{
			try
			{
				if (ev == null)
					dn.setImplicitAcknowledge(currentKey);
				else
					dn.setCurrentEID(currentKey);
				
				clist.getIteratorManager().setCurrentEID(conn, iter.getSessionId(), currentKey);
				iter.setEID(currentKey);
			}
			catch (IOException e)
			{
				// A persistence failure is only logged; the found event is still returned.
				com.zalvavio.nirvana.server.nConstants.logger.log("Issue raised whilst persisting acknowledgement on durable", e);
			}

		}

		return ev;
	}

}
