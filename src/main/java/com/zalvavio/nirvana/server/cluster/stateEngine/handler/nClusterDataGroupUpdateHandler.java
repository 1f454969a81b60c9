/*
 * Spreads data-group stream connect and disconnect status updates across the cluster. On the
 * master, a user request is broadcast to slaves and then passed to the next handler. A slave's
 * cluster request is applied locally, rebroadcast with the stream id tagged with its source, and
 * acknowledged to the sender. On a slave, the update is applied and an acknowledgement is
 * returned. handleDataGroupUpdate applies the update: action 1 registers a cluster client, and
 * action 2 removes a stream from a non-global group or unregisters the client.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.foundation.logger.fLogger;

public class nClusterDataGroupUpdateHandler extends nBaseEventHandler
{


  @Override
  public void handleMasterUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    // Slaves get the broadcast before the local handler chain processes the event.
    broadcastToSlaves(engine, (nEvent) evt.getClone(), requestHandler, false);
    nextHandler.handleEvent(requestHandler, evt, requestId);
  }


  @Override
  public void handleMasterClusterRequest(String sourceId, nClusterEvent clusterEvent, nEngine engine)
  {
    nStreamStatusUpdate update = (nStreamStatusUpdate) clusterEvent.getEvent().getClone();
    boolean admin = update.isAdmin();
    update.setAdmin(admin);
    handleDataGroupUpdate(sourceId, update);
    // For example, stream s1 from source realmA becomes s1@realmA. Receivers split the id back, so
    // the realm recorded is realmA rather than the master that rebroadcast it.
    String id = update.getStreamId() + "@" + sourceId;
    nStreamStatusUpdate nEvt = new nStreamStatusUpdate(update.getAction(), update.getGroupID(), id, update.getSubject());
    nEvt.setAdmin(admin);
    nClusterEvent rpl = new nClusterEvent(nClusterEvent.sData, nEvt);
    // The rebroadcast data event is sent asynchronously.
    rpl.setSynchronous(false);
    nClusterEvent clev = new nClusterEvent(nClusterEvent.sAck, clusterEvent);
    // The ack carries the incoming request id and is passed to broadcast together with the source
    // id.
    clev.setRequestId(clusterEvent.getRequestId());
    engine.broadcast(rpl, sourceId, clev);
  }


  @Override
  public void handleSlaveClusterRequest(String sourceId, nClusterEvent clusterEvent, nEngine engine)
  {
    nStreamStatusUpdate update = (nStreamStatusUpdate) clusterEvent.getEvent();
    handleDataGroupUpdate(sourceId, update);
    try
    {
      nClusterEvent clev = new nClusterEvent(nClusterEvent.sAck, clusterEvent);
      clev.setRequestId(clusterEvent.getRequestId());
      engine.reply(sourceId, clev);
    }
    catch (Exception ex)
    {
      // A failed reply is logged as fatal and not rethrown; the update has already been applied.
      nClusterLogger.println(fLogger.sFatal, ex);
    }
  }
  private void handleDataGroupUpdate(String source, nStreamStatusUpdate update)
  {
    String name = update.getStreamId();
    String realmName = source;
    // For example, s1@realmA splits into the name s1 and the realm realmA. Without an @, the realm
    // is the id of the node that sent the update.
    int index = name.indexOf("@");
    if (index != -1)
    {
      realmName = name.substring(index + 1);
      name = name.substring(0, index);
    }
    // Only actions 1 and 2 are acted on; any other action is ignored.
    if (update.getAction() == 1)
    {
      try
      {
        cDataGroupManager.getInstance().clusterClientConnected(realmName, update.getSubject(), name,
            update.isAdmin());
      }
      catch (Exception ex)
      {
        nClusterLogger.println(fLogger.sFatal, ex);
      }
    }
    else if (update.getAction() == 2)
    {
      try
      {
        nDataGroup ds = cDataGroupManager.getInstance().getGroup(update.getGroupID());
        // A missing group or a global group falls through to unregistering the cluster client
        // instead of removing a stream.
        if (ds != null && !ds.isGlobal())
        {
          cDataGroupManager.getInstance().removeStreamFromGroup(name, ds, update);
        }
        else
        {
          cDataGroupManager.getInstance().clusterClientDisconnected(realmName, update.getSubject(), name);
        }
      }
      catch (Exception ex)
      {
        nClusterLogger.println(fLogger.sFatal, ex);
    
      }
    }
  }

}
