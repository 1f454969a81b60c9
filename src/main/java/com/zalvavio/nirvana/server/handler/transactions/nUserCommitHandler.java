/*
 * Handles a user's request to commit a transaction on a channel. handleEvent checks that
 * publishing is not paused, finds the channel, checks publish permission, runs the channel restart
 * check under the channel lock and calls doTXcmt, then may sleep to slow the publisher down.
 * doTXcmt checks capacity, marks the transaction committed and takes its events out of the
 * channel's transaction map. It then either publishes them at once through sendCommittedVector, or
 * parks them in the transaction manager's delay channel and schedules a PublishTask for the
 * requested publish time. A successful commit is answered with the commit event itself, which
 * carries the EID range when the events were published at once.
 */
package com.zalvavio.nirvana.server.handler.transactions;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nChannelNotFoundExceptionEventFactory;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.handler.nConstants;
import com.zalvavio.nirvana.server.handler.nEventDispatcher;
import com.zalvavio.nirvana.server.handler.nHandler;
import com.zalvavio.nirvana.server.initialisation.nChannelQueueTask;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

public class nUserCommitHandler extends nTransactionHandler
{
  @Override
  public void registerForEvents( nEventDispatcher aDisp )
  {
    nConstants.logger.debug("Registering User Transactional commit handler");
    aDisp.addEventHandler(nEventFactory.USER_TX_COMMIT, this, "User Transactional Commit");
  }
 
  @Override
  public boolean handleEvent( nRequestHandler aHandler, nEvent aEvent, long response )
  {
    fBaseConnection aBase = aHandler.getConnection();
    fSubject subject = aBase.getSubject();
    nTXCommit txComm = (nTXCommit) aEvent;
    long channelId = txComm.getChannelAttributesId();

    // While publishing is paused, the handler returns at once without touching the transaction.
    if (nHandler.checkPublishPaused(aBase, "Publishing paused, cannot make transactional publishes", txComm.getRequestId()))
      return false;

    cChannelList myCList = aTlr.get_nChannel(channelId);
    if ( myCList != null )
    {
      if (!myCList.check(aBase.getSubject(), nChannelList.CHANNEL_PUB, false))
      {
        fAudit.log.audit(subject.toString(), myCList.getName() + " Transaction Commit", fAudit.sChannelFailure, fAudit.sAccess, 0);
        nConstants.logger.log("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : TX Commit <" + myCList.getName() + ">");
        // The security reply goes through the callback-aware sendReply, so any callback on the
        // commit sees it as well.
        sendReply(aBase, aEvent, new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : TX Commit", txComm.getRequestId()));
      }
      else
      {
        // if we get here we can actually process the commit
        if ( sDebug )
          nConstants.logger.info("Starting TX_Commit tx id " + aEvent.getKey() + " processing for store " + myCList.getName());
        // Check whether the channel needs restarting before committing
        synchronized (myCList)
        {
          nChannelQueueTask.checkRestarted(myCList);
        }

        // doTXcmt sends its own replies, failures included, so its return value is not needed
        // here.
        doTXcmt(aBase, myCList, txComm );
        final long delay = myCList.getFanoutEngine().getDelayTime();
        // After the commit, a positive fanout delay throttles this publisher by sleeping the
        // handler thread, unless the channel honours effective capacity; an interrupt just ends
        // the sleep early.
        if ( delay > 0 && !myCList.getEffectiveCapacityHonoring() )
        {
          try
          {
            Thread.sleep(delay);
            if ( sDebug )
              nConstants.logger.info("Delayed publisher since clients unable to maintain rate, delay : " + delay + "ms");
          }
          catch (InterruptedException e)
          {
          }
        }
        if ( sDebug )
          nConstants.logger.info("Completed TX_Commit tx id " + aEvent.getKey() + " processing for store " + myCList.getName());
      }
    }
    else
    {
      // Reply with a channel not found exception
      sendReply(aBase, aEvent, nChannelNotFoundExceptionEventFactory.getEvent(aBase, channelId, "TXCommit", txComm.getRequestId()));
    }
    return false;
  }

  /**
   * Returns the commit event after replying with it, or null when the channel is full or
   * finishedTXManager throws; in both null cases a reply has already been attempted.
   */
  public nTXCommit doTXcmt( fBaseConnection aBase, cChannelList myCList, nTXCommit txComm )
  {

    long startTime = 0;

    if ( sDebug )
      startTime = fTimer.currentTimeMillis();

    try
    {
      // If the store is full, optionally wait once and check again
      boolean canStore = myCList.canStore();
      // With sDelayPublishOnCapacity set, a full store gets one wait of myPublishDelay ms and one
      // more check; there is no further retry.
      if (!canStore && cConstants.sDelayPublishOnCapacity)
      {
        try
        {
          Thread.sleep(cConstants.myPublishDelay);
        }
        catch (InterruptedException e)
        {
        }
        canStore = myCList.canStore();
      }

      if (!canStore)
      {
        nConstants.logger.log("Channel is full :" + aBase.getSubject().toString() + " Operation : Publish <" + myCList.getName() + "> not permitted");
        nExceptionEvent eEvent = new nExceptionEvent( nExceptionFactory.nExceededLimit, "Channel is full :" + aBase.getSubject().toString() +
            " Operation : Publish <" + myCList.getName() + "> not permitted",txComm.getRequestId());
        try
        {
          if (txComm.getCallback() != null)
            txComm.getCallback().response(txComm, eEvent);
          sendReply(aBase, eEvent);
        }
        catch (Exception e)
        {
          nConstants.logger.error(e);
        }
        // The transaction is neither marked committed nor deleted here, so it stays in the
        // channel's transaction map.
        return null;
      }

      else
      {
        if ( sDebug )
        {
          long diff =  fTimer.currentTimeMillis() - startTime;
          if ( diff > 100 )
            nConstants.logger.debug("Took " + diff + "ms to check for canStore");
          startTime = fTimer.currentTimeMillis();
        }
        // The transaction is marked COMMITTED before its events are taken; an nException here is
        // answered as nTransactionNoSuchTXID.
        myCList.getTransactionManager().finishedTXManager(txComm.getTXId(), nTXIsCommitted.COMMITTED);
      }
    }
    catch (nException e1)
    {
      sendReply( aBase, txComm, new nExceptionEvent( nExceptionFactory.nTransactionNoSuchTXID, e1.getMessage(), txComm.getRequestId()));
      return null;
    }
    if ( sDebug )
    {
      long diff =  fTimer.currentTimeMillis() - startTime;
      if ( diff > 100 )
        nConstants.logger.debug("Took " + diff + "ms to get tx manager");
      startTime = fTimer.currentTimeMillis();
    }
    Vector<nPublished> toSend = null;
    // Kick the transaction out of the tx map
    try
    {
      // If getTX succeeds but deleteTX throws, the failure is ignored and the events are still
      // published; if getTX itself fails, a RuntimeException is thrown.
      toSend = myCList.getTX(txComm.getTXId());
      myCList.deleteTX(txComm.getTXId());
    }
    catch (Exception ex)
    {
      if ( toSend == null )
        throw new RuntimeException("Failed to get transaction - " + ex, ex);
    }
    // A publish time of zero or less means publish now; a positive value is an absolute time in
    // milliseconds, compared against the current date below.
    if ( txComm.getPublishTime() <= 0 )
    {

      // Hold the store lock while the transaction is published
      synchronized (myCList)
      {
        // On a closed channel nothing is published and the start and end EIDs are left unset, yet
        // the commit is still answered.
        if (!myCList.isClosed())
        {
          // The EIDs bracket whatever the channel gained while publishing: a last EID of 41 before
          // and 44 after gives a start of 42 and an end of 44.
          txComm.setStartEID(myCList.getLastEID() + 1);
          sendCommittedVector(myCList, toSend, aBase, false);
          txComm.setEndEID(myCList.getLastEID());
        }
      }

      if ( sDebug )
      {
        long diff =  fTimer.currentTimeMillis() - startTime;
        if ( diff > 100 )
          nConstants.logger.debug("Took " + diff + "ms to process tx");
      }
    }
    else
    {
      cChannelList delayChannel = myCList.getTransactionManager().getDelayChannel();
      // The delay-channel lock is held while keys are allocated and the task is scheduled, because
      // the task reads the batch as delayEID, delayEID+1 and so on up to the count, so those keys
      // must follow on from the last EID without gaps.
      synchronized (delayChannel)
      {
      long delayEID = delayChannel.getLastEID() + 1;

      for ( int x = 0; x < toSend.size(); x++ )
      {
        nPublished event = toSend.elementAt(x);
        // Host and user are stamped now, from the committing connection; the timestamp is set
        // later, when publishEvent runs.
        if (myCList.getStampDictionary())
        {
          fSubject fs = aBase.getSubject();
          nHeader header = event.getHeader();
          if (header == null)
          {
            header = new nHeader();
            event.setHeader(header);
          }
          if (cConstants.sStampHost)
            header.setPubHost(fs.getHostByte());
          if (cConstants.sStampUser)
            header.setPubName(fs.getUserByte());
        }

        // The event's own dictionary is nested under cConstants.original, its TTL under
        // cConstants.ttl and its persistence under cConstants.Persistance. The delayed publish
        // unwraps them.
        fEventDictionary oldDict = new fEventDictionary();
        // An event with no dictionary gets no original entry, so after delivery it keeps this
        // wrapper dictionary.
        if ( event.getDictionary() != null )
          oldDict.put(cConstants.original, event.getDictionary());
        oldDict.put(cConstants.ttl, event.getTTL());
        oldDict.put(cConstants.Persistance, event.isPersistant());
        event.setDictionary(oldDict);

        // The stored copy gets a fresh delay-channel key and the delay channel's attributes id;
        // publishEvent later puts back the target channel's id.
        nPublished newEvent = new nPublished(event);
        newEvent.setChannelAttributesId(delayChannel.getAttributes().getUniqueId());
        newEvent.setKey(delayChannel.allocateEventKey());
        newEvent.setHeader(event.getHeader());
        delayChannel.storeEvent(newEvent);
      }

      Date date = new Date();
      // Delay until the requested publish time
      long time = txComm.getPublishTime() - date.getTime();
      if ( time <= 0 )
        time = 1;
      scheduleDelayedPublishing(delayChannel, myCList.getName(), delayEID, toSend.size(), time);
      }
    }
    // The reply is the commit event itself, so the client gets the EID range set above; for a
    // delayed commit those EIDs are not set here.
    sendReply( aBase, txComm, txComm); 
    return txComm;
  }
}
