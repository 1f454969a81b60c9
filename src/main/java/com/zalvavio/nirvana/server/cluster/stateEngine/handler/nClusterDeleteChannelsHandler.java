/*
 * On the master, dispatches a cluster request locally through an nClusterEventHandler and, only
 * when the dispatch succeeds, rebroadcasts it with an acknowledgement for the source. When the
 * dispatch reports failure, nothing is broadcast or acknowledged here.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;

public class nClusterDeleteChannelsHandler extends nBaseEventHandler
{


  @Override
  public void handleMasterClusterRequest(String source, nClusterEvent clusterEvent, nEngine engine)
  {
    nEvent innerEvt = clusterEvent.getEvent();
    // For a named-subscription management event, the ack wraps only the inner event instead of the
    // whole cluster event.
    boolean plainReply = innerEvt.getId() == nEventFactory.MGR_NAMEDSUB;
    nClusterEventHandler clusterEventHandler = new nClusterEventHandler(source, clusterEvent);
    nEvent origEvent = null;
    if (clusterEvent.getEvent() != null)
    {
      origEvent = clusterEvent.getEvent();
    }
    // Clone before dispatching so the broadcast carries the original event state
    nEvent clone = (nEvent) origEvent.getClone();
    nClusterEvent rpl = null;
    if (engine.dispatchEvent(clusterEventHandler, innerEvt, 0L))
    {
      // If the dispatch replaced the event on the cluster event, a new cluster event built from it
      // is given the original event back.
      if (clusterEvent.getEvent() != origEvent)
      {
        clusterEvent = new nClusterEvent(clusterEvent);
        clusterEvent.setEvent(origEvent);
      }
      clusterEvent.setBcast(true);
      // Every broadcast is marked as a state event except unsubscribes.
      clusterEvent.setStateEvent(origEvent.getId() != nEventFactory.USER_UNSUBSCRIBE);
      if (!plainReply)
      {
        rpl = new nClusterEvent(nClusterEvent.sAck, clusterEvent);
      }
      else
      {
        rpl = new nClusterEvent(nClusterEvent.sAck, innerEvt);
      }
      rpl.setRequestId(clusterEvent.getRequestId());
      if (clusterEvent.getEvent() != null && clusterEvent.getEvent() instanceof nSynchronous)
      {
        // A synchronous inner event's own request id replaces the one on the cluster event.
        rpl.setRequestId(((nSynchronous) clusterEvent.getEvent()).getRequestId());
      }
      // The clone is put in only after the ack has been built, just before the broadcast.
      clusterEvent.setEvent(clone);
      engine.broadcast(clusterEvent, source, rpl);
    }
  }
}
