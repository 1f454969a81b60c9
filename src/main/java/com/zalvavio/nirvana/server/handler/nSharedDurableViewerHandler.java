/*
 * Serves paging requests for indexed shared durables that arrive as SHARED_DURABLE_ITERATE events.
 * handleEvent looks up the channel by topic id, then the durable by id, and requires the durable
 * to be an nIndexedDurableImpl. For the next command it passes the work to getNext, which checks
 * subscribe rights and fills the request event with a batch of published events read through the
 * durable's index. A missing channel or durable, or a durable of the wrong type, becomes an
 * exception event instead, and the result is sent back on the requesting connection.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurableViewerEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.indexed.nIndexedDurableImpl;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;

public class nSharedDurableViewerHandler extends nHandler {
   /**
    * Page limits for getNext: at most 100 events and 1048576 bytes (1 MiB) in one reply.
    */
   private static final int MAX_EVENTS_NUMBER = 100;
   private static final long MAX_EVENT_SIZE = 1048576L;

   public void registerForEvents(nEventDispatcher disp) {
      nConstants.logger.debug("Registering Shared Durable Iterator handler");
      disp.addEventHandler(nEventFactory.SHARED_DURABLE_ITERATE, this, "Shared Durable Iterator");
   }

   /**
    * Every path returns false, after the reply has been attempted.
    */
   public boolean handleEvent(nRequestHandler rh, nEvent pEvent, long timeStamp) {
      nIndexedDurableViewerEvent event = (nIndexedDurableViewerEvent)pEvent;
      long channelId = event.getTopicId();
      long durableId = event.getDurableId();
      byte command = event.getCommand();
      nEvent returnEvent = null;
      cChannelList chan = tlr.getInstance().get_nChannel(channelId);
      if (chan != null) {
         nDurableImpl durName = chan.getDurableManager().find(durableId);
         if (durName != null) {
            if (durName instanceof nIndexedDurableImpl) {
               fSubject subject = rh.getConnection().getSubject();
               nIndexedDurableImpl durable = (nIndexedDurableImpl)durName;
               if (command == nIndexedDurableViewerEvent.sNext) {
                  returnEvent = this.getNext(subject, event, chan, durable);
               }
            } else {
               if (com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled()) {
                  com.zalvavio.nirvana.server.nConstants.logger.error("EVENT VIEWING FAILED: Durable is not of type nSharedDurable , with id: " + durableId + " and channel id: " + channelId);
               }

               returnEvent = new nExceptionEvent(nExceptionFactory.nIllegalState, "EVENT VIEWING FAILED: Durable is not of type nSharedDurable , with id: " + durableId + " and channel id: " + channelId, event.getRequestId());
            }
         } else {
            if (com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled()) {
               com.zalvavio.nirvana.server.nConstants.logger.error("EVENT VIEWING FAILED: nSharedDurable impl is null with id: " + durableId + " and channel id: " + channelId);
            }

            returnEvent = new nExceptionEvent(nExceptionFactory.nIllegalState, "EVENT VIEWING FAILED: nSharedDurable impl is null with id: " + durableId + " and channel id: " + channelId, event.getRequestId());
         }
      } else {
         if (com.zalvavio.nirvana.server.nConstants.logger.isErrorEnabled()) {
            com.zalvavio.nirvana.server.nConstants.logger.error("EVENT VIEWING FAILED: Channel was not found for durable with id: " + durableId + " and channel id: " + channelId);
         }

         returnEvent = new nChannelNotFoundExceptionEvent();
      }

      try {
         // A failed send is logged only at debug level and does not change the return value.
         this.sendReply(rh.getConnection(), returnEvent);
      } catch (Exception e) {
         com.zalvavio.nirvana.server.nConstants.logger.debug(e);
      }

      return false;
   }

   private nEvent getNext(fSubject subject, nIndexedDurableViewerEvent event, cChannelList chan, nIndexedDurableImpl durable) {
      // The request event doubles as the reply: on success its event list is filled and it is
      // returned, and only a denied permission check replaces it with a new nSecurity event.
      nSynchronous returnEvent = event;
      if (chan.check(subject, nChannelList.CHANNEL_SUB, false)) {
         long startId = event.getCurrentEID();
         ArrayList evs = new ArrayList();
         // The index's last id is read once, before the lock; a collected event whose key equals
         // it is flagged as end of channel.
         long indexLastEid = durable.getLast();
         long size = 0L;
         // Walking the index and reading events happen under the channel's monitor, so other code
         // that synchronizes on the same channel cannot change it mid-batch.
         synchronized(chan) {
            long pos;
            // collect events until the index is exhausted or the batch count/size limit is reached
            do {
               // The index yields the next position after the cursor, or -1 when no later entry
               // exists, which ends the loop.
               pos = durable.getNextAfter(startId);
               if (pos != -1L) {
                  nPublished pub = (nPublished)chan.getEvent(pos);
                  if (pub != null) {
                     // The cursor moves to the event's key, so the next getNextAfter call
                     // continues past this event.
                     startId = pub.getKey();
                     if (startId == indexLastEid) {
                        pub.setEndOfChannel(true);
                     }

                     evs.add(pub);
                     size += (long)pub.getSize();
                  } else {
                     // When the store has no event at this position, the cursor still moves to the
                     // position so the walk skips it. The empty slot counts toward neither the
                     // count limit nor the size limit.
                     startId = pos;
                  }
               }
            } while(pos != -1L && evs.size() < MAX_EVENTS_NUMBER && size < MAX_EVENT_SIZE);
         }

         // If nothing follows the start id, the list is empty and the reply carries no events.
         event.setEvents(evs);
      } else {
         // The denial is written to the audit log and the general log before the security reply is
         // built.
         fAudit.log.audit(subject.toString(), chan.getName() + " read", fAudit.sChannelFailure, fAudit.sAccess, 0L);
         com.zalvavio.nirvana.server.nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Read <" + chan.getName() + ":" + durable.getName() + ">");
         returnEvent = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Read <" + chan.getName() + ">", event.getRequestId());
      }

      return returnEvent;
   }
}
