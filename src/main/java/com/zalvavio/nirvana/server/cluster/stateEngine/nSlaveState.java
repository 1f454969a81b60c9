/*
 * Runs a cluster realm in the slave role: it accepts a move only to the recovery state and
 * forwards locally published data to the master. On entry, initialiseState walks every channel.
 * For cluster-wide queues it closes the connections of pending pop requests on pool threads. For
 * other channels with a JMS fanout engine it reports interest to the cluster manager. It then
 * drains queued events before reopening user requests. Each local publish is sent to the master as
 * a data cluster event and also written locally under the channel lock.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nJMSChannelEngine;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.Iterator;

public final class nSlaveState extends nState
{
  nSlaveState(nEngine engine)
  {
    super(engine, "nSlaveState", 2);
  }

  /**
   * @inheritDoc
   */
  public boolean validateStateChange(nState nextState)
  {
    // Only a move to the recovery state is accepted; every other target returns false.
    if (nextState.getState() == sRecoveryState)
      return true;

    return false;
  }

  /**
   * @inheritDoc
   */
  public void initialiseState()
  {
    // Any running scan is cancelled before the channels are walked.
    cancelScan();    
    
    nClusterManager.getInstance().getStateManager().updateUIDs();
    
    Iterator channels = tlr.getInstance().getChannelsIterator();
    while(channels.hasNext())
    {
      cChannelList chnl = (cChannelList) channels.next();
      // On a cluster-wide queue, each pending pop request's connection is closed; entries with no
      // request or no connection are skipped.
      if (chnl.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE && chnl.getAttributes().isClusterWide())
      {
        for(int i=0;i<chnl.getQueueRequestsSize();i++)
        {
          nPopQueue req = (nPopQueue) chnl.getQueueDelivery(i).getRequest();
          if (req == null)
          {
            continue;
          }
          fBaseConnection con = req.getConnection();
          if (con == null)
          {
            continue;
          }
          // The constructor queues the close itself, so no reference needs to be kept here.
          new ConnectionCloser(con);
        }
      }
      else
      {
        if (chnl.getFanoutEngine() instanceof nJMSChannelEngine)
        {
          // Only JMS-fanout channels with interest or a need to store are reported, passing both
          // flags as they stand now.
          if (chnl.hasInterest() || chnl.needToStore())
          {
            nClusterManager.getInstance().interestHasChanged(chnl, chnl.hasInterest(), chnl.needToStore());
          }
        }        
      }      
    }
    if (cConstants.sNamedPriorityDebug)
    {
      fLogger.println(fLogger.sLog,  "NMDSUB> About to process queued events");
    }
    // Events buffered before this point are processed before allowUserRequests, so new user
    // requests come after them.
    super.processQueuedEvents();
    if (cConstants.sNamedPriorityDebug)
    {
      fLogger.println(fLogger.sLog,  "NMDSUB> finished processing queued events");
    }    
    myEngine.allowUserRequests();
  }

  
  /**
   * @inheritDoc
   */
  public void connected(String realmName)
  {
    try
    {
      nClusterLogger.println("Sending master event to new realm");
      // Tells the newly connected realm who the master is; the send is asynchronous and any
      // failure is only logged.
      nClusterEvent event = new nClusterEvent(nClusterEvent.sMaster,myEngine.getMaster());
      event.setSynchronous(false);
      myEngine.request(realmName, event);
    }
    catch (Exception e)
    {
      nClusterLogger.println(e);
    }
  }
  
  /**
   * @inheritDoc
   */
  public void reset()
  {
    scanStoresForUsage();
  }
  
  /**
   * @inheritDoc
   */
  public void clusterRequest(String realmName, nClusterEvent event)
  {
    // Queued events are drained first so the incoming cluster request is applied after them.
    super.processQueuedEvents();
    super.doClusterRequest(realmName, event);
    return;
  }  
  
  /**
   * @inheritDoc
   */
  public boolean userRequest(nRequestHandler controlThread, nEvent event, long refId,  nHandler handler)
  {
    // The event id indexes the handler table directly, so it must lie within the table's bounds.
    return myEventStateHandlers[event.getId()].handleSlaveUserRequest(controlThread, event, refId, handler,myEngine);
  }
  
  /**
   * Handle an event received locall on the cluster slave. These events are sent 
   * to the cluster master for distribution to the rest of the cluster while at
   * the same time being published locally
   * @param chnl channel to pubish event into
   * @param evt the event to publish
   * @param realmName realm name incase handler is a foriegn handler
   */
  public void handleLocalEvent(cChannelList chnl, nPublished evt, String realmName)
  {
    // Holding the channel lock keeps the send to the master and the local write together against
    // other code locking the same channel.
    synchronized(chnl)
    {
      try
      {
        nClusterEvent clstrEvnt = new nClusterEvent(nClusterEvent.sData,evt);
        // The master is sent the event first; if that throws, the local write is skipped and the
        // error is reported as fatal.
        myEngine.sendToMaster(clstrEvnt);
        chnl.getFanoutEngine().write(evt);
      }
      catch (Exception fe)
      {
        fLogger.log.report(fLogger.sFatal, fe);
      }
    } 
  }
  
  /**
   * Handle an event received locall on the cluster slave. These events are sent 
   * to the cluster master for distribution to the rest of the cluster
   * @param update the event to publish
   */
  public void handleLocalEvent(nStreamStatusUpdate update)
  {
    try
    {
      nClusterEvent clstrEvnt = new nClusterEvent(nClusterEvent.sData,update);
      // Stream status updates only go to the master; nothing is written locally here.
      myEngine.sendToMaster(clstrEvnt);
    }
    catch (Exception fe)
    {
      fLogger.log.report(fLogger.sFatal, fe);
    }
  }
  
  /**
   * A one-shot pool task that closes a single connection off the calling thread; reQueue returns
   * false, so it runs once, and any exception from close is discarded.
   */
  public static class ConnectionCloser implements fTask
  {
    private fBaseConnection myConnection;
    
    public ConnectionCloser(fBaseConnection con)
    {
      this.myConnection = con;
      fThreadPool.getCommonThreadPool().addTask(this);
    }
    
    public void execute()
    {
      try
      {
        myConnection.close();
      }
      catch (Exception e)
      {  
      }
    }
    
    public boolean reQueue()
    {
      return false;
    }
  }

}
