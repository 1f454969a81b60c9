/*
 * Handles purge requests for events on a durable, choosing between local handling and cluster
 * replication after a permission check on the caller's subject. The channel's cluster-wide flag
 * sets the default route, but when the durable is found it decides alone: only an index-based,
 * cluster-wide durable goes to the cluster. Purges bound for the cluster first run checkRestarted
 * on the channel through checkClusterStoreState. A denied caller is audited, logged and sent an
 * nSecurity reply that carries the request id.
 */
package com.zalvavio.nirvana.server.cluster.handler;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.durable.nDurableImpl;

public class nIndexedPurgedEventHandler extends nBaseClusterHandler
{

  public void registerForEvents(nEventDispatcher d)
  {
    nClusterLogger.println(fLogLevel.DEBUG,"Registering User event nIndexedPurgedEventHandler");
 }

  nIndexedPurgedEventHandler(nHandler myHandler)
  {
    this.myHandler = myHandler;
  }

  public boolean handleEvent(nRequestHandler handler,nEvent event, long timestamp)
  {
    nIndexedDurablePurgeEvent rre = (nIndexedDurablePurgeEvent)event;
    cChannelList list = aTlr.get_nChannel(rre.getTopicId());
    if (list != null)
    {
        boolean routeToCluster = false;
        
        // A failed check skips all routing and takes the security branch below.
        if (list.check(handler.getConnection().getSubject(),128L,false))
        {
          if (list.getAttributes().isClusterWide())
          {
            routeToCluster = true;
          }
          nDurableImpl dimpl = list.getDurableManager().find(rre.getDurableId());
          if (dimpl!=null)
          {
            // For example, on a cluster-wide channel, a durable that is cluster-wide but not
            // index-based sets routeToCluster back to false, so the purge is handled locally.
            routeToCluster = dimpl.isIndexBased() && dimpl.isClusterWide();
          }

          if (!routeToCluster)
          {
            // Only the local path returns the handler's own result; every other path returns
            // false.
            return myHandler.handleEvent(handler, event, timestamp);
          }
          else
          {
            checkClusterStoreState(list);
            
            nClusterManager.getInstance().userRequest(handler, event, timestamp, myHandler);
          }
        }
        else
        {
          fAudit.log.audit(handler.getConnection().getSubject().toString(), list.getName() + " durable event purge", 12, 3, 0L);
          nConstants.logger.log("SECURITY:" + handler.getConnection().getSubject().toString() + " Operation : Durable Event Purge on channel <" + list.getName() + "> not permitted.");

          nSecurity nse = new nSecurity("SECURITY: No privilege for attempted operation:" + handler.getConnection().getSubject().toString() + " Operation : Durable Purge on channel : <" + list.getName() + ">", rre.getRequestId());
          try
          {
            sendReply(handler.getConnection(), nse);
          }
          catch (Exception ex)
          {
            // A failed security reply is logged, and the method still returns false.
            nConstants.logger.error("Exception while sending security event.", ex);
          }
        }
    }
    else
    {
      // When the channel is missing, nothing is replied or forwarded.
      nClusterLogger.println(fLogLevel.DEBUG,"Can't purge events on durable, because channel does not exist.");
    }
    return false;
  }

  /**
   * Makes sure the store's events are loaded before the purge goes to the cluster.
   */
  private static void checkClusterStoreState(cChannelList aList)
  {
    checkRestarted(aList);
  }
}
