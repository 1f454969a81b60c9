/*
 * Replicates acknowledgement events between master and slaves. On the master, a user ack is
 * handled locally and then broadcast, flagged as a state event when the ack is synchronous. A
 * slave's cluster request is dispatched locally, then acknowledged and rebroadcast. On a slave, a
 * user ack is forwarded to the master through handleNormalRequests before local handling. The
 * return value reports whether forwarding produced a cluster event.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.foundation.logger.fLogger;

public class nClusterNamedAckEventHandler extends nBaseEventHandler
{


  @Override
  public void handleMasterUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    nextHandler.handleEvent(requestHandler, evt, requestId);
    // The cast assumes every event reaching this handler is an nAckEvent.
    nAckEvent ackEvent = (nAckEvent) evt;
    nClusterEvent rpl = new nClusterEvent(nClusterEvent.sData, ackEvent);
    rpl.setSubject(requestHandler.getConnection().getSubject());
    rpl.setStateEvent(ackEvent.isSynchronous());
    engine.broadcast(rpl);
  }


  @Override
  public void handleMasterClusterRequest(String sourceId, nClusterEvent clusterEvent, nEngine engine)
  {
    nEvent innerEvt = clusterEvent.getEvent();
    nClusterEventHandler clusterEventHandler = new nClusterEventHandler(sourceId, clusterEvent);
    nEvent origEvent = null;
    if (clusterEvent.getEvent() != null)
    {
      origEvent = clusterEvent.getEvent();
    }
    nClusterEvent rpl = null;
    // Unlike the delete-channels handler, the ack and broadcast below happen whatever the dispatch
    // returns; only the broadcast and state flags depend on success.
    if (engine.dispatchEvent(clusterEventHandler, innerEvt, 0L))
    {
      if (clusterEvent.getEvent() != origEvent)
      {
        clusterEvent = new nClusterEvent(clusterEvent);
        clusterEvent.setEvent(origEvent);
      }
      clusterEvent.setBcast(true);
      clusterEvent.setStateEvent(((nAckEvent) innerEvt).isSynchronous());
    }
    rpl = new nClusterEvent(nClusterEvent.sAck, clusterEvent);
    rpl.setRequestId(clusterEvent.getRequestId());
    // A synchronous event's own request id replaces the cluster event's request id on the ack.
    if (clusterEvent.getEvent() instanceof nSynchronous)
    {
      rpl.setRequestId(((nSynchronous) clusterEvent.getEvent()).getRequestId());
    }
    engine.broadcast(clusterEvent, sourceId, rpl);
  }


  @Override
  public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    // The event is forwarded to the master before local handling, with postOp false, so no remote
    // connection id is attached.
    boolean retVal = (handleNormalRequests(requestHandler, evt, false, null, engine) != null);
    nextHandler.handleEvent(requestHandler, evt, requestId);
    return retVal;
  }


  @Override
  public nClusterEvent handleNormalRequests(nRequestHandler requestHandler, nEvent evt, boolean postOp,
      nRequestCompletionTask requestCompletionTask, nEngine engine)
  {
    try
    {
      nClusterEvent clusterEvent = new nClusterEvent(nClusterEvent.sData, evt);
      clusterEvent.setSubject(requestHandler.getConnection().getSubject());
      // Only ack events get the state flag, taken from whether they are synchronous.
      if (evt instanceof nAckEvent)
      {
        clusterEvent.setStateEvent(evt.isSynchronous());
      }
      if (postOp)
      {
        // Post-operation forwarding tags the event with the local connection id.
        clusterEvent.setRemoteId(requestHandler.getConnection().getID());
      }
      return engine.sendToMaster(clusterEvent, requestCompletionTask);
    }
    catch (Exception ex)
    {
      // Any failure is logged as fatal, and null is returned, which callers read as not forwarded.
      nClusterLogger.println(fLogger.sFatal, ex);
    }
    return null;
  }
}
