/*
 * Routes named-object management requests (MGR_NAMEDSUB) on a channel to one of seven command
 * objects, stored in an array indexed by each object's command code. handleEvent checks the event
 * id and resolves the channel. It then requires both subscribe and named rights on the channel,
 * falling back to a check on the local realm node. It calls nChannelQueueTask.checkRestarted under
 * the channel lock, then runs the matching command, notifies any callback and sends the reply. A
 * missing channel or a denied check sends an exception or security reply, while an unknown command
 * is only logged and gets no reply.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.server.handler.sharedNames.AddOrFailShareName;
import com.zalvavio.nirvana.server.handler.sharedNames.AddShareName;
import com.zalvavio.nirvana.server.handler.sharedNames.ClearNamedObject;
import com.zalvavio.nirvana.server.handler.sharedNames.DelShareName;
import com.zalvavio.nirvana.server.handler.sharedNames.DurableRebuildIndex;
import com.zalvavio.nirvana.server.handler.sharedNames.GetShareName;
import com.zalvavio.nirvana.server.handler.sharedNames.IndexedDurableHandlers;
import com.zalvavio.nirvana.server.handler.sharedNames.UnbindShareName;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public class nSharedNameManagerHandler extends nHandler {
   /**
    * Each slot is filled at the index returned by that handler's getCommand(). A code outside 0..6
    * would make the constructor throw ArrayIndexOutOfBoundsException, and two handlers with the
    * same code would leave only the later one in place.
    */
   private IndexedDurableHandlers[] SharedHandlers = new IndexedDurableHandlers[7];

   public nSharedNameManagerHandler() {
      GetShareName getShareName = new GetShareName();
      DelShareName delShareName = new DelShareName();
      AddShareName addShareName = new AddShareName();
      UnbindShareName unbindShareName = new UnbindShareName();
      AddOrFailShareName addOrFailShareName = new AddOrFailShareName();
      DurableRebuildIndex durableRebuildIndex = new DurableRebuildIndex();
      ClearNamedObject clearNamedObject = new ClearNamedObject();
      this.SharedHandlers[getShareName.getCommand()] = getShareName;
      this.SharedHandlers[addShareName.getCommand()] = addShareName;
      this.SharedHandlers[delShareName.getCommand()] = delShareName;
      this.SharedHandlers[unbindShareName.getCommand()] = unbindShareName;
      this.SharedHandlers[addOrFailShareName.getCommand()] = addOrFailShareName;
      this.SharedHandlers[durableRebuildIndex.getCommand()] = durableRebuildIndex;
      this.SharedHandlers[clearNamedObject.getCommand()] = clearNamedObject;
   }

   public void registerForEvents(nEventDispatcher disp) {
      nConstants.logger.debug("Registering Shared Named Management event handler");
      disp.addEventHandler(nEventFactory.MGR_NAMEDSUB, this, "Manage Shared Names");
   }

   public boolean handleEvent(nRequestHandler rh, nEvent pEvent, long timeStamp) {
      fBaseConnection conn = rh.getConnection();
      fSubject subject = conn.getSubject();
      nEvent response = null;
      // Events with another id are rejected without any reply.
      if (pEvent.getId() != nEventFactory.MGR_NAMEDSUB) {
         return false;
      } else {
         boolean adminEvent = false;
         nManageNamedSub event = (nManageNamedSub)pEvent;
         cChannelList chan = aTlr.get_nChannel(event.getChannelAttributesId());
         if (chan == null) {
            nConstants.logger.error("Named Object Handler: Unable to perform operation for " + subject.getName() + ", the associated channel does not exist.");
            response = nChannelNotFoundExceptionEventFactory.getEvent(conn, event.getChannelAttributesId(), "Shared Named Manager", event.getRequestId());

            try {
               // Failures to send this reply are silently ignored, as in every other send below.
               this.sendReply(conn, response);
            } catch (Exception e) {
            }

            return false;
         } else {
            // Channel access needs both the subscribe and the named permission. If either is
            // missing, a realm-level check can still grant it.
            boolean permit = chan.check(subject, nChannelList.CHANNEL_SUB, false) && chan.check(subject, nChannelList.CHANNEL_NAMED, false);
            if (!permit) {
               permit = aTlr.getLocalRealmNode().check(subject, 8L);
            }

            if (!permit) {
               fAudit.log.audit(subject.toString(), chan.getName() + " named object management:" + event.getName(), fAudit.sChannelFailure, fAudit.sAccess, 0L);
               nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : named object management <" + chan.getName() + ">");
               response = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : named object management", event.getRequestId());

               try {
                  this.sendReply(conn, response);
               } catch (Exception e) {
               }

               return false;
            } else {
               synchronized(chan) {
                  // The checkRestarted call runs under the channel's monitor, before any command
                  // handler touches the channel.
                  nChannelQueueTask.checkRestarted(chan);
               }

               int command = event.getCommand();
               IndexedDurableHandlers handler = null;
               // The bounds check sends negative or too-large codes down the unknown-command path
               // instead of throwing.
               if (command >= 0 && command < this.SharedHandlers.length) {
                  handler = this.SharedHandlers[command];
               }

               if (handler == null) {
                  nConstants.logger.error("Named Object Handler: Unable to perform operation for " + subject.getName() + ", unknown command " + command);
                  // No reply is sent here, so the client gets no response for an unrecognised
                  // command.
                  return false;
               }

               response = handler.handleEvent(conn, event, chan);
               adminEvent = handler.isAdmin();

               try {
                  // The callback runs before the reply is sent and shares the same try block, so
                  // an exception from the callback skips sendReply.
                  if (event.getCallback() != null) {
                     event.getCallback().response(event, response);
                  }

                  this.sendReply(conn, response);
               } catch (Exception e) {
               }

               // The result is true only when the command handler returned the original request
               // event as its response and reports itself as an admin command.
               return response == pEvent && adminEvent;
            }
         }
      }
   }
}
