/*
 * Base for the transaction handlers, holding their shared steps: scheduling a delayed batch as a
 * PublishTask, replying to a request after notifying its callback, and publishing a committed
 * batch into a channel. sendCommittedVector stamps each event's header as the channel's settings
 * require, copies the event, stores the copy when the channel mode is 101 and the channel is
 * cluster-wide, writes it to the fanout engine, and reports whether any event in the batch was
 * persistent.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public abstract class nTransactionHandler extends nHandler
{
  /**
   * Read once when the class loads; it turns on the extra transaction logging and timing in the
   * subclasses.
   */
  protected static final boolean sDebug = fEnvironment.isDebugEnabled("TransactionManager");

  public static void scheduleDelayedPublishing( nChannelList aDelayChannel, String aChannelName, long aStartEID, int aNoEvents, long aTrigger )
  {
    // aTrigger is passed to the scheduler as the delay; doTXcmt gives the milliseconds until the
    // publish time, never less than 1.
    fThreadScheduler.getInstance().addTask(new nDelayedTriggerHandler.PublishTask(aDelayChannel, aChannelName, aStartEID, aNoEvents), aTrigger);
  }
 
  /**
   * Notify the event's callback, if any, and send the result as the reply
   *
   */
  protected void sendReply(fBaseConnection connection, final nEvent event, final nEvent result)
  {
    try
    {
      // The callback sees the result before the reply is sent; if either one throws, the
      // connection is closed and the exception does not propagate.
      if (event.getCallback() != null)
        event.getCallback().response(event,result);
      sendReply( connection, result);
    }
    catch (Exception ex)
    {
      connection.close();
    }
  }

  protected boolean sendCommittedVector( cChannelList aEventStore, Vector<nPublished> aVector, fBaseConnection connection, boolean stripDictionary)
  {
    long startTime = fTimer.currentTimeMillis(); 

    boolean persistant = false;
    for ( int i = 0; i < aVector.size(); i++ )
    {
      nPublished event = aVector.elementAt(i);
      // Once a persistent event is seen the flag stays true, so the result is true if any event in
      // the batch is persistent.
      if ( !persistant )
        persistant = event.isPersistant();
      if (aEventStore.getStampDictionary())
      {
        // A header is created even when stripDictionary is true, but it is filled in only when
        // stripDictionary is false.
        if (event.getHeader() == null)
          event.setHeader(new nHeader());
        if ( !stripDictionary )
        {
          nHeader h = event.getHeader();
          if (cConstants.sStampHost)
            h.setPubHost(connection.getSubject().getHostByte());
          if (cConstants.sStampUser)
            h.setPubName(connection.getSubject().getUserByte());

          if ( cConstants.sStampTime )
            if ( cConstants.sHighPrecisionTimer )
              h.setTimestamp(System.nanoTime() / cConstants.sHPTScale);
            else
              h.setTimestamp(fTimer.currentTimeMillis());

          if ( sDebug )
          {
            // The debug value holds a send time in milliseconds, and gaps of more than 500 ms are
            // logged.
            if ( event.getDictionary() != null && event.getDictionary().containsKey("um_tx_timer_debug_value") )
            {
              long timer = fTimer.currentTimeMillis() - event.getDictionary().getLong("um_tx_timer_debug_value");
              if ( timer > 500 )
                if ( nConstants.logger.isDebugEnabled() )
                  nConstants.logger.debug("Event being processed in sendCommit pre processing delayed " + timer + "ms");
            }
          }
        }
      }
      // Each event is copied and the copy shares the original's header, so the copy is what gets
      // stored, fanned out and passed to the callback.
      nPublished before = new nPublished(event);
      before.setHeader(event.getHeader());
      // Only for channel mode 101 on a cluster-wide channel is the copy given a fresh key and
      // stored before fan-out; for other channels it is only written to the fanout engine here.
      if ( aEventStore.getAttributes().getChannelMode() == 101 &&
           aEventStore.getAttributes().isClusterWide() )
      {
        long eid = aEventStore.allocateEventKey();
        before.setKey(eid);
        aEventStore.storeEvent(before);
        if ( sDebug )
        {
          if ( before.getDictionary() != null )
            nConstants.logger.info("TX:Storing event EID:" + eid + " " + before.getDictionary().toString() + " for store " + aEventStore.getName() + " received " + aVector.size() + " events");
        }
      }

      aEventStore.getFanoutEngine().write(before);
      if ( event.getCallback() != null )
        event.getCallback().response(event, before);
    }

    long diff = fTimer.currentTimeMillis() - startTime;
    // The whole batch is timed and logged at debug level when it takes more than 500 ms.
    if ( diff > 500 )
      if ( nConstants.logger.isDebugEnabled() )
        nConstants.logger.debug("sendCommit total processing took " + diff + "ms");
  return persistant;
  }
}
