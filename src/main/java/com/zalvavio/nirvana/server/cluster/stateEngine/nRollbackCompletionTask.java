/*
 * Completion task for a queue rollback sent across the cluster. When run, it detaches the given
 * commit manager from the channel, closes the queue delivery and removes the subscriber, all while
 * holding the channel's monitor. It then marks itself complete and notifies a waiting thread;
 * waitForResponse and notifyInSync both report true.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nRemoveSub;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.cluster.io.nRequestCompletionTask;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.handler.utilities.nQueueSubscriber;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

public class nRollbackCompletionTask
  implements nRequestCompletionTask
{
  private cChannelList myChannel;
  private nQueueCommitManager myManager;
  private nQueueDelivery myDelivery;
  private nRequestHandler myReq;
  private nRemoveSub myEvent;
  private boolean isComplete;
  
  /**
   * Any of manager, delivery or req may be null, and its teardown step is then skipped.
   */
  public nRollbackCompletionTask(cChannelList ch, nQueueCommitManager manager, nQueueDelivery delivery, nRequestHandler req, nRemoveSub ev)
  {
    myChannel = ch;
    myManager = manager;
    myDelivery = delivery;
    myReq = req;
    myEvent = ev;
    isComplete = false;
  }
  
  public boolean waitForResponse()
  {
    return true;
  }
  
  public boolean notifyInSync()
  {
    return true;
  }
  
  public boolean isComplete()
  {
    return isComplete;
  }
  
  public void execute(nClusterEvent event, nClusterEvent realEvent)
  {
    try
    {
      // Holding the channel's monitor keeps the three teardown steps together with respect to
      // other code synchronized on the same channel.
      synchronized (myChannel)
      {
        if (cConstants.clusterDebug) {
          fLogger.println(fLogger.sFatal, "Executing rollback completion task");
        }
        if (myManager != null) {
          myChannel.delCommitManager(myManager);
        }
        if (myDelivery != null) {
          myDelivery.close();
        }
        if (myReq != null) {
          nQueueSubscriber.delUser(myReq.getConnection(), myEvent, myReq);
        }
        if (cConstants.clusterDebug) {
          fLogger.println(fLogger.sFatal, "Executed rollback completion task");
        }
        // If any step throws, the error is logged and the task still completes.
        complete();
      }
    }
    catch (Throwable t) {
      fLogger.println(fLogger.sFatal, t);
      // A null channel throws on entering the synchronized block and lands here too, so the task
      // still completes, with no teardown done.
      complete();
    }
  }

  /**
   * Completion is flagged and signalled on this task's own monitor so a thread waiting on it wakes.
   */
  private void complete()
  {
    synchronized (this)
    {
      isComplete = true;
      notify();
    }
  }
}
