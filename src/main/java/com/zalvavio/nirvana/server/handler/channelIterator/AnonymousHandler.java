/*
 * Serves channel iterate requests for one connection session, reading events from the channel list
 * and keeping the session's position in the list's iterator manager. open registers the session as
 * non-exclusive with its auto-ack flag and starting EID, and close removes it. getFirst, getNext,
 * getLast and getPrevious build a filter from the iterator's selector, look up events, attach them
 * to the iterator and pass them to processPublishedEvent. ack stores the iterator's EID as the
 * session's last acknowledged one, and rollback changes nothing. Failures come back as a selector
 * parser exception event carrying the request id, though getPrevious catches them only while
 * building the filter.
 */
package com.zalvavio.nirvana.server.handler.channelIterator;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cStoreIteratorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An 'Anonymous' Iterator keeps its position per connection session in the channel's iterator manager.
 * Acknowledgements record the last acknowledged EID; rollback has no effect.
 */
public class AnonymousHandler extends IteratorHandler
{
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.nirvana.server.handler.channelIterator.IteratorHandler#ack(
     * com.zalvavio.nirvana.server.store.cChannelList,
     * com.zalvavio.foundation.io.fBaseConnection,
     * com.zalvavio.nirvana.base.events.nChannelIterate,
     * com.zalvavio.nirvana.server.nRequestHandler)
     */
    public nEvent ack(cChannelList list, fBaseConnection connection, nChannelIterate aOpenedIterator, nRequestHandler h)
    {
        long eid = aOpenedIterator.getEID();
        if (nConstants.logger.isDebugEnabled())
        {
            nConstants.logger.debug("nChannelIteratorHandler sAck for " + list.getName() + " eid " + eid);
        }
        // The acknowledged EID is taken as sent in the request and stored against this connection
        // and session id in the channel's iterator manager.
        list.getIteratorManager().setLastAck(connection, aOpenedIterator.getSessionId(), eid);

        return aOpenedIterator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalvavio.nirvana.server.handler.channelIterator.IteratorHandler#rollback
     * (com.zalvavio.nirvana.server.store.cChannelList,
     * com.zalvavio.foundation.io.fBaseConnection,
     * com.zalvavio.nirvana.base.events.nChannelIterate,
     * com.zalvavio.nirvana.server.nRequestHandler)
     */
    public nEvent rollback(cChannelList aList, fBaseConnection aConnection, nChannelIterate aOpenedIterator, nRequestHandler aH)
    {
        // There is no rollback for anonymous subscribers
        return aOpenedIterator;
    }

    /**
     * Return name of this iterator
     */
    public String getName()
    {
        return "Anonymous";
    }

    /**
     * Returns the first event of the channel for this iterator
     */
    public nEvent getFirst(cChannelList clist, fBaseConnection conn, nChannelIterate iter, nRequestHandler h)
    {
        try
        {
            // if EID is specified, work from specified EID.
            long eid = iter.getEID();
            // When createFilter returns null the iterator keeps whatever filter it had, and
            // findEvent is given the null filter.
            fFilter f = createFilter(iter.getSelector());
            if (f != null)
            {
                iter.setFilter(f);
            }
            // The session position moves only when an event is found; on null the manager's
            // current EID is left as it was and processPublishedEvent receives null.
            nPublished p = findEvent(clist, eid, f);
            if (p != null)
            {
                clist.getIteratorManager().setCurrentEID(conn, iter.getSessionId(), p.getEID());
                iter.setEvent(p);
            }
            // The last argument is null because no durable is tied to this iterator; the exclusive
            // durable handler passes its durable here.
            return processPublishedEvent(p, iter, clist, conn, null);
        }
        catch (Exception e)
        {
            nConstants.logger.error(e);
            return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), iter.getRequestId());
        }
    }

    /**
     * Returns the last event of the channel for this iterator
     */
    public nEvent getLast(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
    {
        // A requested EID past the last available key returns the iterator untouched, with no
        // filter built and no event attached; for example a last key of 100 and an iterator EID of
        // 105 ends here.
        if (clist.getLastAvailableEventKey() < iter.getEID())
        {
            return iter;
        }
        try
        {
            fFilter f = createFilter(iter.getSelector());
            if (f != null)
            {
                iter.setFilter(f);
            }
            // The search starts from the last available key; unlike getFirst, the event is
            // attached even when null and the session position is not updated.
            nPublished p = findLastEvent(clist, clist.getLastAvailableEventKey(), f);
            iter.setEvent(p);
            return processPublishedEvent(p, iter, clist, conn, null);
        }
        catch (Exception e)
        {
            nConstants.logger.error(e);
            return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), iter.getRequestId());

        }
    }

    /**
     * Returns the next event of the channel for this iterator
     */
    public nEvent getNext(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
    {
        // Holding the channel list's lock keeps the window scan and the position update together
        // against other calls that lock the same list.
        synchronized (clist)
        {
            try
            {
                long eid = iter.getEID();
                // Starting one past the iterator's EID keeps the last delivered event from being
                // sent again.
                eid++;

                java.util.Vector<nPublished> windowList = new java.util.Vector<nPublished>();

                long cEID = eid;

                fFilter f = createFilter(iter.getSelector());
                if (f != null)
                {
                    iter.setFilter(f);
                }
                nPublished p = findEvent(clist, cEID, f);

                // Fill the window with the following events the connection may receive
                while (windowList.size() < cStoreIteratorManager.sIteratorWindowSize && p != null)
                {
                    long lEID = clist.getLastEID();
                    // The found event may lie beyond cEID, so cEID jumps to its EID; with the
                    // iterator at 10, a search from 11 that finds 14 moves on to search from 15.
                    cEID = p.getEID();
                    p.setEndOfChannel(cEID == lEID);

                    if (nConstants.logger.canLog(fLogLevel.DEBUG)) nConstants.logger.debug("Getting publish event with EID " + cEID + ". Channel last EID is " + lEID);

                    nSubjectFiltering sf = new nSubjectFiltering(p);
                    // Events that subject filtering withholds from this connection are skipped but
                    // still advance cEID and do not fill the window, so the scan can pass more
                    // events than the window size.
                    if (sf.canSend(conn))
                    {
                        windowList.add(p);
                    }
                    cEID++;
                    p = findEvent(clist, cEID, f);
                }

                // Return event
                if (windowList.size() != 0)
                {
                    // The whole window is attached, its first event becomes the one processed, and
                    // the session position moves to the window's last EID; a window of 12, 14 and
                    // 17 leaves the position at 17.
                    iter.setEvents(windowList);
                    p = windowList.get(0);
                    cEID = windowList.get(windowList.size() - 1).getEID();
                    clist.getIteratorManager().setCurrentEID(conn, iter.getSessionId(), cEID);
                }
                else
                {
                    // With a positive window size the window is empty only when the scan found
                    // nothing, so p is null here and the session position stays put.
                    iter.setEvent(p);
                }

                return processPublishedEvent(p, iter, clist, conn, null);

            }
            catch (Exception e)
            {
                nConstants.logger.error(e);
                return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), iter.getRequestId());
            }
        }
    }

    /**
     * Returns the previous event of the channel for this iterator
     */
    public nEvent getPrevious(cChannelList clist, fBaseConnection conn, nChannelIterate iter, fSubject subject, nRequestHandler h)
    {
        nChannelIterate ci = iter;
        long eid = iter.getEID();

        // The check below treats a key of -1 as no earlier event.
        long key = clist.getEventManager().getPreviousKey(eid);
        nPublished p = null;
        fFilter f = null;
        try
        {
            f = createFilter(iter.getSelector());
            if (f != null)
            {
                iter.setFilter(f);
            }
        }
        catch (Exception e)
        {
            nConstants.logger.error(e);
            return new nExceptionEvent(nExceptionFactory.nSelectorParser, e.getMessage(), iter.getRequestId());
        }

        // With no earlier key the iterator is returned carrying a null event, without calling
        // processPublishedEvent.
        if (key == -1)
        {
            p = null;
            iter.setEvent(p);
            return ci;
        }
        // Stepping back does not update the session position in the iterator manager.
        p = findEvent(clist, key, f);

        iter.setEvent(p);
        return processPublishedEvent(p, iter, clist, conn, null);
    }

    /**
     * Open a new anonymous channel iterator
     */
    public nEvent open(cChannelList aList, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
    {
        // The false flag marks the session as non-exclusive; the exclusive durable handler passes
        // true.
        aList.getIteratorManager().add(aConnection, aOpenedIterator.getSessionId(), aOpenedIterator.isAutoAck(), aOpenedIterator.getEID(), false);
        return aOpenedIterator;
    }

    /**
     * Close an opened channel iterator
     */
    public nEvent close(cChannelList aList, fBaseConnection aConnection, nChannelIterate aOpenedIterator, fSubject aSubject, nRequestHandler aH)
    {
        aList.getIteratorManager().remove(aConnection, aOpenedIterator.getSessionId());
        return aOpenedIterator;
    }
}
