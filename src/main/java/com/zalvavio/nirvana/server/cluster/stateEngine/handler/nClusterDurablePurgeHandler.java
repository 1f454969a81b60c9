/*
 * On a slave, replays an indexed durable purge event that arrives from the cluster. It looks up
 * the channel by topic id, dispatches the event through the engine with a handler bound to the
 * event's originating realm, and acknowledges the sender only when the purge is synchronous.
 * Events of any other type, or for a channel this node does not hold, are dropped and get no ack.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 * Cluster Durable Purge Handler
 */
public class nClusterDurablePurgeHandler extends nBaseEventHandler
{

   /**
    *{@inheritDoc}
    */
   @Override
   public void handleSlaveClusterRequest(String aSource, nClusterEvent data, nEngine engine)
   {
      nEvent e = data.getEvent();
      // The cluster wrapper's ACL-bypass flag is copied onto the inner event before dispatch so
      // local processing follows it.
      e.setIgnoreACL(data.getIgnoreACL());
      // 79 identifies an indexed durable purge event
      if (e.getId() == nEventFactory.INDEXED_DURABLE_PURGE)
      {
         nIndexedDurablePurgeEvent evt = (nIndexedDurablePurgeEvent) e;
         cChannelList channel = tlr.getInstance().get_nChannel(evt.getTopicId());

         if (channel != null)
         {

            if (nConstants.logger.isDebugEnabled())
            {
               nConstants.logger.debug("Slave purging events on durable" + evt.getCurrentEID() + " to " + evt.getEndEID() + " from " + channel.getName()
                     + " nothing requiring events in store");
            }
            String source = aSource;
            // The source recorded in the cluster event wins over the transport sender; the ack
            // below still goes to aSource, the immediate sender.
            if(data.getSource() != null) source = data.getSource();

            engine.dispatchEvent(new nClusterEventHandler(source, data), data.getEvent(), 0);

            // Asynchronous purges are never acknowledged, so only a synchronous sender waits for
            // an ack.
            if (evt.isSynchronous())
            {
               sendAck(aSource, data, engine);
            }
         }
      }
   }
}
