/*
 * Marks a channel as deleted in the local channel list as soon as a delete arrives on any of the
 * four master or slave, user or cluster paths, then passes the request on to the base handler
 * unchanged. Because the flag is set first, the base handler's processing always runs with the
 * channel already flagged.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nDeleteChannel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 * Flags the channel as deleted on every path before the base handler processes the delete.
 */
public class nClusterDeleteChannelHandler extends nBaseEventHandler
{


  @Override
  public void handleMasterClusterRequest(String sourceId, nClusterEvent clusterEvent, nEngine engine)
  {
    // The flag is set even if the base handler later fails or rejects the delete, and nothing in
    // this class clears it again.
    markChannelAsDeleted(clusterEvent.getEvent());
    super.handleMasterClusterRequest(sourceId, clusterEvent, engine);
  }


  @Override
  public void handleMasterUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    markChannelAsDeleted(evt);
    super.handleMasterUserRequest(requestHandler, evt, requestId, nextHandler, engine);
  }


  @Override
  public boolean handleSlaveUserRequest(nRequestHandler requestHandler, nEvent evt, long requestId, nHandler nextHandler,
      nEngine engine)
  {
    markChannelAsDeleted(evt);
    // The base handler's result is returned as it stands, so marking never changes whether the
    // request counts as handled.
    return super.handleSlaveUserRequest(requestHandler, evt, requestId, nextHandler, engine);
  }


  @Override
  public void handleSlaveClusterRequest(String sourceId, nClusterEvent clusterEvent, nEngine engine)
  {
    markChannelAsDeleted(clusterEvent.getEvent());
    super.handleSlaveClusterRequest(sourceId, clusterEvent, engine);
  }
  /**
   * The channel is looked up by name first, then by unique id; if neither matches, nothing is
   * flagged. A cast or lookup failure is only logged.
   */
  public static void markChannelAsDeleted(nEvent e)
  {
    try
    {
      // An event of any other type throws here and is caught below, so the caller still goes on to
      // the base handler.
      nDeleteChannel deleteChannel = (nDeleteChannel) e;
      cChannelList fromChannelManager = tlr.getInstance().get_nChannel(deleteChannel.getChannelAttributes().getName());
      if (fromChannelManager == null)
      {
        fromChannelManager = tlr.getInstance().get_nChannel(deleteChannel.getChannelAttributes().getUniqueId());
      }
      if (fromChannelManager != null)
      {
        fromChannelManager.setDeleted(true);
      }
    }
    catch (Exception ex)
    {
      // The exception is swallowed and logged only at log level, so a failed lookup never stops
      // the delete from reaching the base handler.
      fLogger.println(fLogger.sLog, ex);
    }
  }
}
