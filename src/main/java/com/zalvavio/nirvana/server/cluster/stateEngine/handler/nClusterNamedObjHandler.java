/*
 * Replicates named-subscription management events. On the master, the event is handled locally and
 * then a copy is broadcast to the cluster. On a slave, the event is first sent to the master; the
 * name id in the master's returned event is copied into the local event before the local handler
 * chain runs. The return value tells whether the master forwarding produced a cluster event.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;

public class nClusterNamedObjHandler extends nBaseEventHandler
{


  @Override
  public void handleMasterUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    nextHandler.handleEvent(requestHandler, evt, requestId);
    // The name id is set explicitly on the copy, so the broadcast carries the same id as the
    // locally handled event.
    nManageNamedSub mn = new nManageNamedSub((nManageNamedSub) evt);
    mn.setNameId(((nManageNamedSub) evt).getNameId());
    nClusterEvent clusterEvent = new nClusterEvent(nClusterEvent.sData, mn);

    clusterEvent.setSubject(requestHandler.getConnection().getSubject());
    engine.broadcast(clusterEvent);
  }


  @Override
  public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    nClusterEvent clusterEvent = handleNormalRequests(requestHandler, evt, false, null, engine);
    boolean retVal = (clusterEvent != null);
    // The name id is copied only when a cluster event came back carrying an nManageNamedSub;
    // otherwise the local event keeps its own id.
    if (clusterEvent != null && clusterEvent.getEvent() != null && clusterEvent.getEvent() instanceof nManageNamedSub)
    {
      nManageNamedSub evnt = (nManageNamedSub) clusterEvent.getEvent();
      ((nManageNamedSub) evt).setNameId(evnt.getNameId());
    }
    // Local handling runs even when forwarding to the master failed.
    nextHandler.handleEvent(requestHandler, evt, requestId);
    return retVal;
  }
}
