/*
 * Handles indexed durable purge requests from a client connection. registerForEvents binds the
 * purge event type to this handler. handleEvent finds the channel by topic id and then the durable
 * by id, requires that durable to be indexed and the caller to hold the channel purge right, and
 * then applies the requested purge command. Single-event and remove-all purges call the durable
 * directly, while range and selector purges go through removeRange, which steps through the
 * durable's event ids. After the checks and any purge, a reply goes back on the same connection:
 * the request itself on success, or an exception or security event.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

public class nIndexedDurablePurgeHandler extends nHandler
{
    /**
     * Subscribes this handler with the dispatcher so that events of the indexed durable purge type
     * reach handleEvent.
     */
    @Override
    public void registerForEvents(nEventDispatcher mgr)
    {
        nConstants.logger.debug("Registering Indexed Durable Purge Handler");
        mgr.addEventHandler(nEventFactory.INDEXED_DURABLE_PURGE, this, "Indexed Durable Purge");
    }

    @Override
    public boolean handleEvent(nRequestHandler rh, nEvent e, long requestID)
    {
        // Each branch below sets this reply, and it is sent once after all the checks.
        nEvent event = null;
        nIndexedDurablePurgeEvent req = (nIndexedDurablePurgeEvent) e;
        long cid = req.getTopicId();
        long listener = req.getDurableId();
        byte command = req.getCommand();
        cChannelList ch = tlr.getInstance().get_nChannel(cid);
        if(ch == null)
        {
            if(com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled())
            {
                com.zalvavio.nirvana.server.nConstants.logger.error("PURGE FAILED: Channel was not found for durable with id: "+listener+" and channel id: "+cid);
            }
            event = new nChannelNotFoundExceptionEvent();
        }
        else
        {
            // A durable id with no match on the channel gets an illegal-state reply, not a
            // channel-not-found reply.
            nDurableImpl durable = ch.getDurableManager().find(listener);
            if(durable != null)
            {
                // Only indexed durables support purging by event id; any other durable type gets
                // an illegal-state reply.
                if(durable instanceof nIndexedDurableImpl)
                {
                    fSubject subject = rh.getConnection().getSubject();
                    nIndexedDurableImpl indexedDurable = (nIndexedDurableImpl)durable;
                    // Permission is checked for the subject of the requesting connection against
                    // the channel's purge right.
                    if (ch.check(subject, nChannelList.CHANNEL_PURGE, false)) {
                        switch (command) {
                            case nIndexedDurablePurgeEvent.sRemoveEID:
                                indexedDurable.removeEvent(req.getCurrentEID());
                                event = req;
                                break;
                            case nIndexedDurablePurgeEvent.sRemoveRange:
                                // Passing a null filter makes removeRange drop every event in the
                                // range.
                                event = removeRange(req, ch, indexedDurable, null);
                                break;
                            case nIndexedDurablePurgeEvent.sRemoveAll:
                                indexedDurable.removeAllEvents();
                                event = req;
                                break;
                            case nIndexedDurablePurgeEvent.sRemoveFilter:
                                try {
                                    // The selector string is parsed into a filter. A parse failure
                                    // is caught and returned as a selector-parser exception that
                                    // carries the request id.
                                    MessageFilter filterAdapter = new MessageFilter(req.getSelector());
                                    event = removeRange(req, ch, indexedDurable, filterAdapter.createFilter());
                                } catch (Exception e1) {
                                    event = new nExceptionEvent(nExceptionFactory.nSelectorParser, e1.getMessage(), req.getRequestId());
                                }

                                break;
                        }
                    } else {
                        fAudit.log.audit(subject.toString(), ch.getName() + " " + "read", fAudit.sChannelFailure, fAudit.sAccess, 0L);

                        com.zalvavio.nirvana.server.nConstants.logger.log("SECURITY: No privilege for attempted operation:"
                                + subject.getName() + " Operation : Read <" + ch.getName() + ":" + indexedDurable.getName() + ">");
                        event = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString()
                                + " Operation : Read <" + ch.getName() + ">", req.getRequestId());
                    }
                }
                else
                {
                    if(com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled())
                    {
                        com.zalvavio.nirvana.server.nConstants.logger.error("NOT SUPPORTED: Purge is not available for this durable type.");
                    }
                    event = new nExceptionEvent(nExceptionFactory.nIllegalState,
                            "NOT SUPPORTED: Purge is not available for this durable type.", req.getRequestId());
                }
            }
            else
            {
                if(com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled())
                {
                    com.zalvavio.nirvana.server.nConstants.logger.error("DURABLE DOES NOT EXIST: Topic:"+ch.getName()+" Durable ID:"+listener);
                }
                event = new nExceptionEvent(nExceptionFactory.nIllegalState,
                        "DURABLE DOES NOT EXIST: Topic:"+ch.getName()+" Durable ID:"+listener, req.getRequestId());
            }
        }
        // A failure while sending the reply is logged at debug level only and is not rethrown.
        try {
            sendReply(rh.getConnection(), event);
        } catch (Exception err) {
            com.zalvavio.nirvana.server.nConstants.logger.debug(err);
        }
        return false;
    }

    /**
     * Removes the durable's events whose keys lie from currentEID to endEID inclusive, only those
     * the filter matches when one is given, and returns the request as the reply. It steps through
     * ids with getNextAfter and looks each one up on the channel, skipping ids whose channel event
     * is null. For example, with range 10 to 12 and durable events keyed 9, 10, 12 and 15, index
     * starts at 9, the events keyed 10 and 12 are removed, and 15 exceeds 12, so the loop stops.
     */
    private nEvent removeRange(nIndexedDurablePurgeEvent req, cChannelList ch, nIndexedDurableImpl durable, fFilter filterAdapter)
    {
        long fromEID = req.getCurrentEID();
        long toEID = req.getEndEID();

        // start just before the first requested event so that it is included
        long index = fromEID;
        // A fromEID of -1 is kept as the starting point, and the lower-bound check below then
        // passes for any key of at least -1.
        if(fromEID != -1) {
            index = fromEID-1;
        }

        do
        {
            index = durable.getNextAfter(index);
            // When the durable has no further id, the purge is finished.
            if(index == -1)
            {
                return req;
            }

            nPublished ev = (nPublished) ch.getEvent(index);
            if(ev != null)
            {
                // A key past the end of the range stops the walk without visiting any later ids.
                if(ev.getKey() > toEID)
                {
                    break;
                }
                else if (ev.getKey() >= fromEID)
                {
                    if (filterAdapter == null || filterAdapter.isMatch(ev)) {
                        durable.removeEvent(ev.getKey());
                    }
                }
            }
        } while(index != -1 && index <= toEID);
        return req;
    }
}
