/*
 * Server state used while this node catches up with the cluster master. Entering it disables
 * automatic store maintenance, rolls back uncommitted queue work, resets the shared
 * nRecoveryContext and sends an asynchronous recovery request to the master. reset turns
 * maintenance back on. While the state is active, cluster publishes and transaction commits are
 * applied only to channels already recovered, and subscribe and unsubscribe requests are queued.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManagementThread;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTransactionalEvent;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.nClusterLogger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.tlr;

public final class nRecoveryState
  extends nState
{
  nRecoveryState(nEngine myEngine)
  {
    super(myEngine, "nRecoveryState", 5);
  }
  
  /**
   * The only move out of this state that it accepts is to the offline state.
   */
  public boolean validateStateChange(nState newState)
  {
    return newState.getState() == sOffLineState;
  }
  
  public void initialiseState()
  {
    fEventManagementThread.setEnableAutoMaintenance(false);
    if (cConstants.clusterDebug) {
      nClusterLogger.println("Changing state to offline so we are rolling back any uncommitted queue events");
    }
    cUnCommittedEventManager.getInstance(true).clearTasks();
    if (cConstants.clusterDebug) {
      nClusterLogger.println("Completed rolling back any uncommitted queue events");
    }
    // The context is reset before the request goes out, so the master's replies are checked
    // against a fresh locally-known list.
    nRecoveryContext.getInstance().init();
    try
    {
      nClusterLogger.println(fLogger.sAudit, "Sending recovery start request");
      nClusterEvent ev = new nClusterEvent(nClusterEvent.sRecovery, myEngine.getLocalMember().getName());
      ev.setSynchronous(false);
      
      clearQueuedEvents();
      
      myEngine.request(myEngine.getMaster(), ev);
      nClusterLogger.println(fLogger.sAudit, "Sent recovery start request, awaiting master");
    }
    catch (Throwable t)
    {
      fLogger.println(fLogger.sFailure, t);
    }
  }
  
  public void reset()
  {
    fEventManagementThread.setEnableAutoMaintenance(true);
  }
  
  /**
   * Returns false for every client request while this state is active.
   */
  public boolean userRequest(nRequestHandler parent, nEvent ev, long key, nHandler next)
  {
    return false;
  }
  
  public void clusterRequest(String sender, nClusterEvent event)
  {
    // The realm id is taken from a cluster event that carries a nonzero one, but only while the
    // local id is still 0.
    if ((nClusterManager.getInstance().getConnectionManager().getUniqueRealmId() == 0L) && (event.getUniqueRealmId() != 0L)) {
      nClusterManager.getInstance().getConnectionManager().setUniqueRealmId(event.getUniqueRealmId());
    }
    nEvent ev = event.getEvent();
    if (ev != null) {
      switch (ev.getId())
      {
      case nEventFactory.PUBLISH_REQUEST: 
        {
          boolean process = false;
          nPublished pubEv = (nPublished)ev;
          cChannelList ch = tlr.getInstance().get_nChannel(pubEv.getChannelAttributesId());
          // Publishes are applied only to channels that exist locally, are cluster-wide and are
          // recovered; any other publish is dropped.
          if ((ch != null) && (ch.getAttributes().isClusterWide()) && (ch.isRecovered())) {
            process = true;
          }
          if (!process)
          {
            if (cConstants.debug) {
              fLogger.println(fLogger.sLog, "Dropping event " + pubEv.getDictionary() + " for store:" + 
                (ch != null ? ch.getName() : pubEv.getChannelAttributesId()));
            }
            return;
          }
          break;
        }
      
      case nEventFactory.USER_UNSUBSCRIBE: 
      case nEventFactory.USER_SUBSCRIBE: 
        // Subscription changes are queued instead of applied.
        super.queueClusterRequest(sender, event);
        return;
      case nEventFactory.USER_TX_PUBLISH_COMMIT: 
      case nEventFactory.USER_TX_COMMIT: 
        {
          boolean process = false;
          cChannelList ch = null;
          try
          {
            nTransactionalEvent tranCommit = (nTransactionalEvent)ev;
            ch = tlr.getInstance().get_nChannel(tranCommit.getChannelAttributesId());
            if (ch != null)
            {
              // The write lock is held across the recovered check and the commit handling, and is
              // released in finally on every path.
              ch.requestWriteLock();
              if (ch.isRecovered()) {
                process = true;
              }
            }
            if (!process)
            {
              if (cConstants.clusterDebug)
              {
                fLogger.println(fLogger.sLog, "DEBUG nRecoveryState NOT PROCESSING TX_PUB_COMM");
                if ((ev instanceof nTXPublishCommit))
                {
                  nTXPublishCommit nTXEvt = (nTXPublishCommit)ev;
                  Vector nTXEvts = nTXEvt.getEvents();
                  for (int i = 0; i < nTXEvts.size(); i++)
                  {
                    nEvent ev1 = (nEvent)nTXEvts.elementAt(i);
                    if (ev1.getDictionary() != null) {
                      fLogger.println("DEBUG nRecoveryState NOT PROCESSING TX_PUB_COMM>>>> " + 
                        ev1.getDictionary().toString());
                    }
                  }
                }
              }
              // A missing or unrecovered channel still gets an acknowledgement, but the commit is
              // not applied.
              sendAck(sender, event, myEngine);
            }
            else {
              super.clusterRequest(sender, event);
            }
            return;
          }
          finally
          {
            if (ch != null) {
              ch.releaseWriteLock();
            }
          }
        }
      case nEventFactory.USER_TX_ISCOMMITTED: 
        if (cConstants.clusterDebug) {
          fLogger.println(fLogger.sLog, "DEBUG nRecoveryState TX_ISCommitted>>>> " + 
            ((nTXIsCommitted)ev).getTXId() + " state " + ((nTXIsCommitted)ev).getState());
        }
        // Only logged; it is then handled like any other event below.
        break;
      }
    }
    // Events not dropped, queued or returned from above, including cluster events with no inner
    // event, go to the base handling.
    super.clusterRequest(sender, event);
  }
}
