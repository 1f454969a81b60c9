/*
 * Handles client transaction events for channels: staging a publish, commit, abort, status query,
 * one-shot publish-and-commit and delayed-publish triggers. handleEvent switches on the event id,
 * delegates to doTXpub, doTXcmt or doTXPubCom, and sends any reply through the event's callback or
 * over the connection. Immediate commits copy events into the target channel's fanout engine
 * through sendCommittedVector while holding the channel lock. Commits with a future publish time
 * wrap each event into a delay channel and schedule a PublishTask, which later unwraps the events,
 * writes them and purges the stored range. processTriggerPublish does the same unwrap-and-write
 * for trigger events.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.events.nTXAbort;
import com.zalvavio.nirvana.base.events.nTXCommit;
import com.zalvavio.nirvana.base.events.nTXCommitV2;
import com.zalvavio.nirvana.base.events.nTXIsCommitted;
import com.zalvavio.nirvana.base.events.nTXPublishCommit;
import com.zalvavio.nirvana.base.events.nTXPublishCommitV2;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nException;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.nAdmin.events.nDelayedPublishTrigger;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.cUnCommittedEventManager;
import com.zalvavio.nirvana.server.transactions.cTXManager;

import java.util.Date;

public final class nUserTXEventHandler extends nHandler
{
  
  /**
   * delay scheduled transactional publishes
   *
   */
  public static final class PublishTask extends fScheduledTask
  {
    /**
     * These fields describe the stored range in myDelayChannel: myNoEvents consecutive event ids
     * starting at myStartEID. For example, start 10 and 3 events means ids 10, 11 and 12, which
     * execute both reads and purges.
     */
    private final long myStartEID;
    private final int myNoEvents;
    /**
     * The target channel is kept by name and looked up again when the task runs, so a channel
     * removed in the meantime is seen as null at execute time.
     */
    private final String myChannelName;
    private final nChannelList myDelayChannel;
    
    public PublishTask(nChannelList delayChannel, String channelName, long startEID, int noEvents)
    {
      myStartEID = startEID;
      myNoEvents = noEvents;      
      myChannelName = channelName;
      myDelayChannel = delayChannel;
    }
    
    //////////////////////////////////////////////////////////
    // START fScheduledTask methods
    /////////////////////////////////////////////////////////
    
    public long reSchedule()
    {
      return -1;
    }
    
    public String getName()
    {
      return "Transactional delayed publish task";
    }
    
    /**
     * Runs on the scheduler thread once the delay has passed. If the target channel is gone, the
     * stored range is just purged. Otherwise, under the channel lock, nothing happens for a
     * cluster-wide channel whose cluster engine state is not 1. In every other case a trigger is
     * broadcast for cluster-wide channels, then each stored event is unwrapped, written to the
     * fanout engine, and the range is purged. Any Throwable is logged at informative level and not
     * rethrown.
     */
    public void execute()
    {      
      try
      {
        cChannelList aChannel = aTlr.get_nChannel(myChannelName);
        if(aChannel!=null)
        {
          boolean cluster = false;
          boolean doit = true;                      
          synchronized (aChannel)
          {
            if(aChannel.getAttributes().isClusterWide())
            {
              cluster = true;
              if(nClusterManager.getInstance().getEngine().getState()!=1)
              {
                doit = false;
              }             
            }
          
            if(doit)
            {
              if(cluster)
              {
                // The broadcast carries the channel name and the same EID range, wrapped in the
                // nDelayedPublishTrigger type that processTriggerPublish consumes.
                nClusterEvent anEvent = new nClusterEvent(5, new nDelayedPublishTrigger(myChannelName, myStartEID, myNoEvents));
                nClusterManager.getInstance().getConnectionManager().broadcast(anEvent);
              }
              
              for(int i=0;i<myNoEvents;i++)
              {            
                // Events are read by consecutive ids, so the range must have been stored
                // contiguously; the schedulers compute the start as the delay channel's last id
                // plus one while holding that channel's lock.
                nPublished aPub = (nPublished) myDelayChannel.getEvent(myStartEID+i);
                try
                {
                  // Timestamps are set when the event is actually published, not when it was
                  // committed. Any exception while stamping is swallowed so the event is still
                  // delivered.
                  if(aChannel.getStampDictionary() && aPub.getHeader() != null)
                  {
                    if(cConstants.sStampTime)
                    {
                      if(cConstants.sHighPrecisionTimer)                 
                      {
                        // High-precision stamps divide the nanosecond clock by
                        // cConstants.sHPTScale; otherwise the millisecond timer is used.
                        aPub.getHeader().setTimestamp(System.nanoTime() / cConstants.sHPTScale);
                      }
                      else
                      {
                        aPub.getHeader().setTimestamp(fTimer.currentTimeMillis());
                      }
                    }
                  }
                }
                catch (Exception e) {}
                
                // Reverses the wrapping done at store time. The wrapper dictionary holds the TTL
                // and persistence flag under cConstants keys and, when the client's dictionary was
                // non-null and not transient, the original dictionary under cConstants.original.
                // Without that entry, the wrapper itself remains the delivered dictionary.
                fEventDictionary ind = aPub.getDictionary();            
                aPub.setTTL(ind.getLong(cConstants.ttl));
                aPub.setPersistant(ind.getBoolean(cConstants.Persistance));
                // The event is rebound from the delay channel to the target channel's attributes
                // id and alias before fanout.
                aPub.setChannelAttributesId(aChannel.getAttributes().getUniqueId());
                aPub.setResourceAlias(aChannel.getAlias());
                
                fEventDictionary anOriginal = aPub.getDictionary().getDictionary(cConstants.original);
                if(anOriginal != null)
                {
                  aPub.setDictionary(anOriginal);
                }           
                aChannel.getFanoutEngine().write(aPub);
              }
              
              // Purge bounds are inclusive: start 10 with 3 events purges 10 through 12. This is
              // only reached after every event in the range has been written.
              myDelayChannel.purgeEvents(myStartEID, myStartEID+myNoEvents-1, null);
            }
          }
        }
        else
        {
          // With the target channel gone, the stored events are dropped without being published.
          myDelayChannel.purgeEvents(myStartEID, myStartEID+myNoEvents-1, null);
        }
      }
      catch (Throwable t)
      {
        fLogger.log.report(fLogger.sInformative, t);
      }
    }
    
    // END fScheduledTask methods
  }
      
  /**
   * Read once at class load; it gates all timing and tracing output in this class.
   */
  private static final boolean sDebug = fEnvironment.isDebugEnabled("TransactionManager");
  
  /**
   * delay publish task
   * @param aDelayChannel
   * @param aName
   * @param aStartEID
   * @param aNoEvents
   * @param aDelay
   */
  public static void scheduleDelayedPublishing(nChannelList aDelayChannel, String aName, long aStartEID, int aNoEvents, long aDelay)
  {
    // Adds a one-off PublishTask to the shared scheduler. Both callers pass the publish time minus
    // now, clamped to at least 1.
    fThreadScheduler aScheduler = fThreadScheduler.getInstance();
    aScheduler.addTask(new PublishTask(aDelayChannel, aName, aStartEID, aNoEvents), aDelay);
  }
    
  /**
   * Binds seven event ids to this handler. handleEvent's switch has a case for each; any other id
   * reaching it gets an unexpected-event exception reply.
   */
  public void registerForEvents(nEventDispatcher anDispatcher)
  {
    fLogger.log.report(fLogger.sSuccess,"Registering Transactional handler");
    
    anDispatcher.addEventHandler(nEventFactory.USER_TX_PUBLISH_REQUEST,this,"User Transactional Publish");
    anDispatcher.addEventHandler(nEventFactory.USER_TX_ACK,this,"User Transactional Acknowledge");     
    anDispatcher.addEventHandler(nEventFactory.USER_TX_ABORT,this,"User Transactional Abort");
    anDispatcher.addEventHandler(nEventFactory.USER_TX_COMMIT,this,"User Transactional Commit");  
    anDispatcher.addEventHandler(nEventFactory.USER_TX_ISCOMMITTED,this,"User Transactional Is Committed");
    anDispatcher.addEventHandler(nEventFactory.USER_TX_PUBLISH_COMMIT,this,"User Atomic Transaction request");
    anDispatcher.addEventHandler(nEventFactory.DELAY_TRIGGER,this,"Trigger the events");
  }

  /**
   * Builds at most one reply per event and delivers it after the switch. A null reply sends
   * nothing: this covers acks, delay triggers and successful staged publishes. Send failures are
   * swallowed, and the method returns false on every path.
   */
  public boolean handleEvent(nRequestHandler aHandler, nEvent anEvent, long aReadCount)
  {
    nEvent anReply = null;
    fBaseConnection aConnection = aHandler.getConnection();
    fSubject clientSecurity = aConnection.getSubject();
    
    switch(anEvent.getId())
    {
      case nEventFactory.USER_TX_COMMIT:
      {
        nTXCommit aCommitEvent = (nTXCommit)anEvent;
        // The channel is looked up by the attributes id from the client. An unknown id gets a
        // channel-not-found reply carrying the commit's request id.
        cChannelList aChannel = aTlr.get_nChannel(aCommitEvent.getChannelAttributesId());
        if(aChannel!=null)
        {
          // Commit needs publish permission on the channel. A denial is audited, logged and
          // answered with an nSecurity reply.
          if(aChannel.check(aConnection.getSubject(), nChannelList.CHANNEL_PUB, false))
          {               
            if (sDebug)
            {
              fLogger.println("Starting TX_Commit tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
            }
            synchronized(aChannel)
            {
              // Only the restart check runs under the channel lock here. doTXcmt takes the lock
              // again for its immediate publish, and the throttling sleep below runs with no lock
              // held.
              checkRestarted(aChannel);
            }
            anReply = doTXcmt(aConnection, aChannel, aCommitEvent);
            
            // throttle the publisher while clients cannot keep up
            long delay = aChannel.getFanoutEngine().getDelayTime();
            // Back-pressure: when the fanout engine reports a positive delay, the handling thread
            // sleeps that many milliseconds after the commit, unless getNoCapacityOverwrite is
            // set. An interrupt ends the sleep and is ignored.
            if((delay > 0) && (!aChannel.getNoCapacityOverwrite()))
            {
              try
              {
                Thread.sleep(delay);
                if (sDebug)
                {
                  fLogger.println("Delayed publisher since clients unable to maintain rate, delay : "+delay+"ms");
                }
              }
              catch (InterruptedException aE)
              {
            	// ignored
              }
            }
            
            if (sDebug)
            {
              fLogger.println("Completed TX_Commit tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
            }
          }
          else
          {
            //Log audit
            fAudit.log.audit(clientSecurity.toString(), aChannel.getName()+" Transaction Commit", fAudit.sChannelFailure,fAudit.sAccess,0);
            
            fLogger.println(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+clientSecurity.toString()+" Operation : TX Commit <" +
              aChannel.getName() + ">");
            anReply = new nSecurity("SECURITY: No privilege for attempted operation:"+clientSecurity.toString()+" Operation : TX Commit",aCommitEvent.getRequestId());
          }
        }
        else
        {
          anReply = new nExceptionEvent(nExceptionFactory.nChannelNotFound,"TXCommit",aCommitEvent.getRequestId());
        }
        break;
      }
      
      case nEventFactory.USER_TX_ISCOMMITTED:
      {
        // The status lookup goes to the global cTXManager and is keyed by the event's key, not by
        // channel. The request event itself is reused as the reply.
        nEvent aResult = cTXManager.getInstance().isCommitted(anEvent.getKey());
        if(aResult == null)
        {
          if (sDebug)
          {
            fLogger.println("IsCommitted tx id "+anEvent.getKey()+" not found");
          }
          // An id that is not found is answered by echoing the event with its key set to 0.
          anEvent.setKey(0);
          anReply = anEvent;
        }
        else
        {
          if (sDebug)
          {
            fLogger.println("IsCommitted tx id "+aResult.getKey()+" returned state "+((nTXIsCommitted)aResult).getState());
          }
          ((nTXIsCommitted)anEvent).setState(((nTXIsCommitted)aResult).getState());
          anReply = anEvent;
        }
        break;
      }
      
      case nEventFactory.USER_TX_PUBLISH_COMMIT:
      {
        nTXPublishCommit aCommit = (nTXPublishCommit)anEvent;
        // doTXPubCom does its own channel lookup and permission check, so this case only forwards
        // the event.
        anReply = doTXPubCom(aConnection, aCommit);        
        break;
      }
      
      case nEventFactory.USER_TX_PUBLISH_REQUEST:
      {        
        nTXPublishRequest aPublishEvent = (nTXPublishRequest)anEvent;
        cChannelList aChannel = aTlr.get_nChannel(aPublishEvent.getChannelAttributesId());
        if(aChannel!=null)
        { 
          if(aChannel.check(aConnection.getSubject(), nChannelList.CHANNEL_PUB, false))
          {                      
            if (sDebug)
            {
              fLogger.println("Starting TX_Publish_Request tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
            }
            // The restart check and the staging of events run together under the channel lock, so
            // other sections that lock this channel cannot interleave with them.
            synchronized(aChannel)
            {
              // restarting and store, so reset state.
              checkRestarted(aChannel);
              // doTXpub returns null on success, so a staged publish sends no reply unless staging
              // fails.
              anReply = doTXpub(aConnection, aChannel, aPublishEvent);
            }
            if (sDebug)
            {
              fLogger.println("Completed TX_Publish_Request tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
            }
          }
          else
          {
            //Log audit
            fAudit.log.audit(clientSecurity.toString(), aChannel.getName()+" Transaction Publish", fAudit.sChannelFailure,fAudit.sAccess,0);
            
            fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+clientSecurity.toString()+" Operation : Channel Publish <" +
              aChannel.getName() + ">");
            anReply = new nSecurity("SECURITY: No privilege for attempted operation:"+clientSecurity.toString()+" Operation : Channel Publish",0);
          }
        }
        else
        {
          fLogger.log.report(fLogger.sFailure,"Unable to locate Channel");
          anReply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "TXPublish", 0);
        }			

        break;
      }
      case nEventFactory.USER_TX_ABORT:
      {        
        // On success the abort event itself is echoed back. The branches below replace it only on
        // denial, a missing channel or an nException.
        anReply = anEvent;
        // got TX abort
        nTXAbort akAbort = (nTXAbort)anEvent;
        try 
        {
          cChannelList aChannel = aTlr.get_nChannel(akAbort.getChannelAttributesId());
          if(aChannel!=null)
          {
            if(aChannel.check(aConnection.getSubject(), nChannelList.CHANNEL_PUB, false))
            {
              if (sDebug)
              {
                fLogger.println("Starting TX_Abort tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
              }
              
              checkRestarted(aChannel);
              // The transaction manager is told the ABORTED outcome before the staged events are
              // deleted. An nException from either call becomes a no-such-TXID reply.
              aChannel.getTransactionManager().finishedTXManager(akAbort.getTXId(), nTXIsCommitted.ABORTED);
              aChannel.deleteTX(akAbort.getTXId());
              
              if (sDebug)
              {
                fLogger.println("Completed TX_Abort tx id "+anEvent.getKey()+" processing for store "+aChannel.getName());
              }
            }
            else
            {
              //Log audit
              fAudit.log.audit(clientSecurity.toString(), aChannel.getName()+" Transaction Abort", fAudit.sChannelFailure,fAudit.sAccess,0);
              
              fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+clientSecurity.toString()+" Operation : Abort TX <" +
                aChannel.getName() + ">");
              anReply = new nSecurity("SECURITY: No privilege for attempted operation: AbortTX",0);
            }
          }
          else
          {
            anReply = new nExceptionEvent(nExceptionFactory.nChannelNotFound,"TXAbort",akAbort.getRequestId());
          }
        } 
        catch (nException e) 
        {
          fLogger.log.report(fLogger.sFailure, e);
          // error on TXAbort use the ExceptionListener
          anReply = new nExceptionEvent(nExceptionFactory.nTransactionNoSuchTXID, "TXAbort",akAbort.getRequestId());
        }
        break;
      }
      case nEventFactory.USER_TX_ACK:
      {
        // Acks are accepted and get no reply.
        break;
      }
      case nEventFactory.DELAY_TRIGGER:
      {
        // Trigger events are handled locally and get no reply.
        processTriggerPublish((nDelayedPublishTrigger) anEvent);
        break;
      }
      default:
      {
        //
        // This shouldn't happen
        //
        fLogger.log.report(fLogger.sFatal, "nUserTXEventHandler invoked for event unable to be handled " + anEvent.getId());
        int aRequestId = 0;
        // Only synchronous events carry a request id; other events are answered with id 0.
        if(anEvent instanceof nSynchronous)
        {
          aRequestId = ((nSynchronous)anEvent).getRequestId();
        }
        anReply = new nExceptionEvent(nExceptionFactory.nUnexpected, "Event was unable to be handled", aRequestId);
        break;
      }
    }
    
    if(anReply!=null)
    {
      // When the incoming event has a callback, the reply goes to it instead of being written to
      // the connection.
      if(anEvent.getCallback()!=null)
      {
        anEvent.getCallback().response(anEvent, anReply);
      }
      else
      {
        try
        {
          sendReply(aConnection,anReply);          
        }
        catch (Exception e)
        {
          // ignored
        }
      }
    }
    return false;
  }
  
  private static  nEvent doTXpub(fBaseConnection aConnection, cChannelList aChannel, nTXPublishRequest anEvent)
  {    
    // Stages a client's events for a later commit. It applies the channel's default priority,
    // creates a transaction-manager entry with the TTL and event count, then inserts the list
    // under the transaction id. Returns null on success. If either step throws an nException, it
    // returns an exceeded-limit exception event carrying the exception message.
    nExceptionEvent aFailed = null;
    Vector aList = anEvent.getEvents();
    aChannel.checkAndSetDefaultEventPriority(aList);
    long aTXId = anEvent.getTXId();
    try
    {            
      // The manager entry is created before the events are inserted, so a failure here leaves
      // nothing inserted.
      aChannel.getTransactionManager().createTXManager(aTXId, aChannel, anEvent.getTTL(), anEvent.getEvents().size());
      aChannel.insertTX(aTXId, aList);
    }
    catch(nException e)
    {
      fLogger.println(fLogger.sSecurity,"Channel is full :" +
          aConnection.getSubject().toString() + " Operation : Publish Commit <" + 
          aChannel.getName() + "> not permitted");
      aFailed = new nExceptionEvent(nExceptionFactory.nExceededLimit, e.getMessage(), 0);
      fLogger.log.report(fLogger.sFailure, e);
    }
    return aFailed;
  }
  
  /**
   * Do the commit part if a transactional publish.  If we have a publish time greater than 0, a trigger is scheduled to do the actual publish.
   * @param aConnection
   * @param aChannel
   * @param anEvent
   * @return
   */
  private static  nEvent doTXcmt(fBaseConnection aConnection, cChannelList aChannel, nTXCommit anEvent)
  {    
    // Commits a staged transaction in four steps. First a capacity check with at most one retry;
    // then the transaction is marked COMMITTED; then the staged events are fetched and deleted;
    // finally they are published at once or parked in the delay channel. Returns the commit event
    // itself, with the EID range filled in for immediate publishing, or an exception event when
    // the channel is full or an nException occurs in the first two steps.
    long start = 0;
    if(sDebug)
    {
      start = fTimer.currentTimeMillis();
    }    
    //
    // Check the channel is allowed to store
    //
    boolean storeAllowed = true;
    try
    {
      storeAllowed = aChannel.canStore();
      // When there is no capacity and delay-on-capacity is enabled, the thread sleeps
      // cConstants.myPublishDelay and calls canStore exactly once more. A second refusal returns
      // the exceeded-limit reply without changing the transaction.
      if((!storeAllowed) && (cConstants.sDelayPublishOnCapacity))
      {
        try
        {
          Thread.sleep(cConstants.myPublishDelay);
        }
        catch (InterruptedException e)
        {
          // ignore
        }
        storeAllowed = aChannel.canStore();
      }
      if(!storeAllowed)
      {
        fLogger.println(fLogger.sSecurity,  "Channel is full :" +
            aConnection.getSubject().toString() + " Operation : Publish <" + 
            aChannel.getName() + "> not permitted");
        return new nExceptionEvent(nExceptionFactory.nExceededLimit, "Channel is full :" +
            aConnection.getSubject().toString() + " Operation : Publish <" + 
            aChannel.getName() + "> not permitted", anEvent.getRequestId());
      }
      if(sDebug)
      {
        long taken = fTimer.currentTimeMillis()-start;
        if(taken>100)
        {
          fLogger.println(fLogger.sSuccess,"Took "+taken+"ms to check for canStore");
        }      
        start = fTimer.currentTimeMillis();
      }    
      // The transaction is marked COMMITTED only after capacity is confirmed. An nException here
      // or from canStore produces a no-such-TXID reply.
      aChannel.getTransactionManager().finishedTXManager(anEvent.getTXId(), nTXIsCommitted.COMMITTED);
    }
    catch (nException e)
    {
      return new nExceptionEvent(nExceptionFactory.nTransactionNoSuchTXID, e.getMessage(), anEvent.getRequestId());
    }    
    if(sDebug)
    {
      long taken = fTimer.currentTimeMillis()-start;
      if(taken>100)
      {
        fLogger.println(fLogger.sSuccess,"Took "+taken+"ms to get tx manager");
      }
      start = fTimer.currentTimeMillis();
    }       
    Vector aVector = null;
    try
    {
      // If getTX throws, a RuntimeException propagates out of the handler. If getTX succeeds and
      // deleteTX then throws, the exception is dropped and the fetched events are still published.
      aVector = aChannel.getTX(anEvent.getTXId());
      aChannel.deleteTX(anEvent.getTXId());
    }
    catch(Exception e)
    {
      // if we got an error getting the committed TX, then we need to abort the 
      // commit.
      if (aVector == null)
      {
        throw new RuntimeException("Failed to get transaction - "+e, e);
      }
    }
    // A publish time of zero or less means publish now; any larger value is an absolute time for
    // the delayed path.
    if(anEvent.getPublishTime()<=0)
    {
      //
      // Deliver Transactional events
      //      
      // sync on this channel while publishing the events
      synchronized (aChannel)
      {
        // The EID range is read around the publish under the channel lock. For example, with last
        // EID 41, start is 42 and end is the last EID after writing, which is 44 for three events
        // if each write advances it by one.
        anEvent.setStartEID(aChannel.getLastEID()+1);  
        // ignoreACL is false here, so every event is stamped with the committing connection's host
        // and user where configured.
        sendCommittedVector(aChannel,aVector, aConnection,false);
        anEvent.setEndEID(aChannel.getLastEID());   
      }      
      if(sDebug)
      {
        long taken = fTimer.currentTimeMillis()-start;
        if(taken>100)
        {
          fLogger.println(fLogger.sSuccess,"Took "+taken+"ms to process tx");
        }          
      }
    }
    else
    {
      /**
       * Delay the publish to the end consumers.  This is done via another channel:
       * store the events in this delay channel and schedule the publish.
       */
      nChannelList aDelayChannel = aChannel.getTransactionManager().getDelayChannel();
      // The delay channel lock is held while the start id is read, the batch is stored and the
      // task is scheduled, so no other batch on this delay channel is stored in between.
      synchronized (aDelayChannel)
      {
      long aStartEID = aDelayChannel.getLastEID()+1;
      for(int i = 0;i<aVector.size();i++)
      {
        nPublished aPub = (nPublished)aVector.elementAt(i);
        // Host and user are stamped now, from the committing connection. Time stamping is left to
        // PublishTask at publish time.
        if(aChannel.getStampDictionary())
        {
          fSubject clientSecurity = aConnection.getSubject();
          nHeader aHeader = aPub.getHeader();
          if(aHeader==null)
          {
            aHeader = new nHeader();
            aPub.setHeader(aHeader);
          }
          if(cConstants.sStampHost)
          {
            aHeader.setPubHost(clientSecurity.getHostByte());
          }
          if(cConstants.sStampUser)
          { 
            aHeader.setPubName(clientSecurity.getUserByte());
          }
        }
        // Each staged event's dictionary is replaced by a wrapper holding TTL, persistence and, if
        // present and not transient, the original. PublishTask reverses this when it delivers the
        // events.
        fEventDictionary aDic = new fEventDictionary();
        if(aPub.getDictionary()!=null)
        {
          if(!aPub.getDictionary().isTransient())
          {
            aDic.put(cConstants.original, aPub.getDictionary());
          }
        }
        aDic.put(cConstants.ttl, aPub.getTTL());
        aDic.put(cConstants.Persistance, aPub.isPersistant());
        aPub.setDictionary(aDic);
        
        // The stored copy gets a fresh id and the delay channel's attributes id, while sharing the
        // same header object as the staged event.
        nPublished aNewPub = new nPublished(aPub);
        aNewPub.setChannelAttributesId(aDelayChannel.getAttributes().getUniqueId());
        aNewPub.setKey(aDelayChannel.getNewEventId());
        aNewPub.setHeader(aPub.getHeader());        
        aDelayChannel.storeEvent(aNewPub);
      }
      Date aDate = new Date();    
      // The delay is the absolute publish time minus now, in milliseconds. A time already passed,
      // such as one 1000 ms ago giving -1000, is clamped to 1 so the task still runs.
      long aTime = anEvent.getPublishTime() - aDate.getTime();
      if (aTime <= 0)
      {
        aTime = 1;
      }
      scheduleDelayedPublishing(aDelayChannel, aChannel.getName(), aStartEID, aVector.size(), aTime);
      }
    }
    return anEvent;
  }
  
  /**
   * Send a vector 
   * @param aChannel
   * @param aVector
   * @param aConnection
   * @param ignoreACL
   * @return true if we publish persistent
   */
  private static boolean sendCommittedVector(cChannelList aChannel, Vector<nPublished> aVector, fBaseConnection aConnection, boolean ignoreACL)
  {
    // Writes each event of a committed batch to the fanout engine as a fresh copy, in vector
    // order, and returns true if any event is persistent. With the stamp-dictionary flag set, a
    // missing header is always created. Host, user and time stamps and debug timing apply only
    // when ignoreACL is false. The whole batch is timed and logged when it takes over 500 ms.
    long start = fTimer.currentTimeMillis();
    boolean sync=false;
    //
    // Deliver Transactional events
    //
    for(int i = 0;i<aVector.size();i++)
    {
      nPublished aPub = aVector.elementAt(i);
      if(!sync)
      {
        // Once one persistent event is seen, sync stays true; for example, flags false, true,
        // false return true.
        sync = aPub.isPersistant();
      }
      if(aChannel.getStampDictionary())
      {
        if(aPub.getHeader()==null)
        {
          aPub.setHeader(new nHeader());
        }
        if(!ignoreACL)
        {
          nHeader aHeader = aPub.getHeader();
          if(cConstants.sStampHost)
          {
            aHeader.setPubHost(aConnection.getSubject().getHostByte());
          }
          if(cConstants.sStampUser)
          {        
            aHeader.setPubName(aConnection.getSubject().getUserByte());
          }
          if(cConstants.sStampTime)
          {
            if(cConstants.sHighPrecisionTimer)                 
            {
              aHeader.setTimestamp(System.nanoTime() / cConstants.sHPTScale);
            }
            else
            {
              aHeader.setTimestamp(fTimer.currentTimeMillis());
            }
          }
          if(sDebug)
          {
            // An event whose dictionary carries um_tx_timer_debug_value has the time since that
            // value reported when it exceeds 500 ms.
            if(aPub.getDictionary()!=null&&aPub.getDictionary().containsKey("um_tx_timer_debug_value"))
            {
              long took = fTimer.currentTimeMillis()-aPub.getDictionary().getLong("um_tx_timer_debug_value");
              if(took>500 && fLogger.canLog(fLogger.sSuccess))
              {
                fLogger.println(fLogger.sSuccess,"Event being processed in sendCommit pre processing delayed "+took+"ms");
              }
            }
          }
        }
      }
      nPublished aNew = new nPublished(aPub);
      aNew.setHeader(aPub.getHeader());
      // Only cluster-wide queue-mode channels get an explicit key from the event manager and a
      // store before fanout. All other channels only get the fanout write below.
      if(aChannel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE)
      {
        if(aChannel.getAttributes().isClusterWide())
        {
          long aKey = aChannel.getEventManager().getNextKey();
          aNew.setKey(aKey);
          aChannel.storeEvent(aNew);
          if(sDebug)
          {
            if(aNew.getDictionary()!=null)
            {
              fLogger.println("TX:Storing event EID:"+aKey+" "+aNew.getDictionary().toString() +" for store "+aChannel.getName()+" received "+aVector.size()+" events");
            }
          }
        }
      }
      
      aChannel.getFanoutEngine().write(aNew);
      if (aPub.getCallback() != null)
      {
        // The callback on the original event receives both the original and the copy that was
        // actually written.
        aPub.getCallback().response(aPub, aNew);
      }
    }
    
    long took = fTimer.currentTimeMillis()-start;
    if(took>500 && fLogger.canLog(fLogger.sSuccess))
    {
      fLogger.println(fLogger.sSuccess,"sendCommit total processing took "+took+"ms");
    }
    return sync;
  }
  
  /**
   * Process a command that wraps up the atomic publish of events
   * @param aConnection  
   * @param aCommit
   * @return
   */
  private nEvent doTXPubCom(fBaseConnection aConnection, nTXPublishCommit aCommit)
  {    
    // Publishes a batch in one request without prior staging. It checks publish permission unless
    // the request sets ignoreACL, then runs the restart check. It then either publishes now after
    // a capacity check and returns the EID range in a new commit reply, or stores the events in
    // the delay channel and replies with range -1 to -1. After a successful republish, it releases
    // the rollback id.
    nEvent aReply = null;
    cChannelList aChannel = aTlr.get_nChannel(aCommit.getChannelAttributesId());
    if(aChannel!=null)
    {
      // Default priority is applied before the permission check, so the events are updated even
      // when the request is denied.
      aChannel.checkAndSetDefaultEventPriority(aCommit.getEvents());
      if(aCommit.getIgnoreACL()||aChannel.check(aConnection.getSubject(), nChannelList.CHANNEL_PUB, false))
      {      
        if (sDebug)
        {
          fLogger.println("Starting TX_Publish_Commit tx id "+aCommit.getKey()+" processing for store "+aChannel.getName());
        }
        checkRestarted(aChannel);
        if(aCommit.getPublishTime()<=0)
        {
          //
          // Check the channel is allowed to store
          //
          boolean storeAllowed = aChannel.canStore();
          if((!storeAllowed) && (cConstants.sDelayPublishOnCapacity))
          {
            try
            {
              Thread.sleep(cConstants.myPublishDelay);
            }
            catch (InterruptedException e)
            {
              // ignore
            }
            storeAllowed = aChannel.canStore();
          }
          if(!storeAllowed)
          {
            //Log audit
            fAudit.log.audit(aConnection.getSubject().toString(), aChannel.getName()+" publish", fAudit.sChannelFailure,fAudit.sAccess,0);
            
            fLogger.log.report(fLogger.sSecurity,  "Channel is full :" + aConnection.getSubject().toString() + " Operation : Publish <" + aChannel.getName() + "> not permitted");
            aReply = new nExceptionEvent(nExceptionFactory.nExceededLimit, "Channel is full :" +
                aConnection.getSubject().toString() + " Operation : Publish <" + 
                aChannel.getName() + "> not permitted", aCommit.getRequestId());
          }
          else
          {          
            nTXCommit aTXCommit=null;
            long aStart;
            long aEnd;
            boolean replication =false;
            synchronized (aChannel)
            {
              // The reply type follows the request type, so V2 requests get an nTXCommitV2. For an
              // immediate publish, -1 is passed where the delayed branch passes the publish time.
              if(aCommit instanceof nTXPublishCommitV2)
              {
                aTXCommit=new nTXCommitV2(aCommit.getChannelAttributesId() ,aCommit.getTXId()
                    ,aCommit.getRequestId()
                    ,aCommit.getTTL()
                    ,-1);
              }else
              {
                aTXCommit=new nTXCommit(aCommit.getChannelAttributesId() ,aCommit.getTXId()
                    ,aCommit.getRequestId()
                    ,aCommit.getTTL(),-1);
              }

              // The range is computed rather than read back: last EID 41 and 5 events give start
              // 42 and end 46. This matches the published ids when each write advances the last
              // EID by one.
              aStart =aChannel.getLastEID()+1;
              aTXCommit.setStartEID(aStart);      
              aEnd = aStart + aCommit.getEvents().size()-1;
              aTXCommit.setEndEID(aEnd);  
              // The persistence result becomes the replication flag given to commitPublish
              // together with the same range and channel name. Both calls run under the channel
              // lock.
              replication = sendCommittedVector(aChannel,aCommit.getEvents(), aConnection,aCommit.getIgnoreACL());
              aChannel.getTransactionManager().commitPublish(aCommit.getTXId(), aCommit.getTTL(), replication, aTXCommit.getStartEID(), aTXCommit.getEndEID(), aChannel.getName());              
              aReply = aTXCommit;
            }
            // throttle the publisher while clients cannot keep up
            long delay = aChannel.getFanoutEngine().getDelayTime();
            // The same fanout back-pressure sleep as in commit, taken after the channel lock is
            // released.
            if((delay > 0) && (!aChannel.getNoCapacityOverwrite()))
            {
              try
              {
                if (sDebug)
                {
                  fLogger.println("Delaying publisher since clients unable to maintain rate, delay : "+delay+"ms");
                }
                Thread.sleep(delay);
              }
              catch (InterruptedException aE)
              {
            	// ignored
              }
            }
          }
        }
        else
        {
          nTXCommit aTXCommit=null;
          if(aCommit instanceof nTXPublishCommitV2)
          {
            aTXCommit = new nTXCommitV2( aCommit.getChannelAttributesId(),
                aCommit.getTXId(), 
                aCommit.getRequestId(),
                aCommit.getTTL(),
                aCommit.getPublishTime());  
          }else
          {
            aTXCommit = new nTXCommit( aCommit.getChannelAttributesId(),
                aCommit.getTXId(), 
                aCommit.getRequestId(),
                aCommit.getTTL(),
                aCommit.getPublishTime());  
          }
          // A delayed commit is answered at once with -1 for both EIDs, since no ids in the target
          // channel have been assigned yet.
          aTXCommit.setStartEID(-1);
          aTXCommit.setEndEID(-1);
          aReply = aTXCommit;  
          //
          // Delay publish
          //
          nChannelList aDelayChannel = aChannel.getTransactionManager().getDelayChannel();
          synchronized (aDelayChannel)
          {
          Vector aVector = aCommit.getEvents();
          long aStartEID = aDelayChannel.getLastEID()+1;
          // the first event also carries the channel name, event count and publish time
          boolean gotFirstEvent = false;
          for(int i = 0;i<aVector.size();i++)
          {
            nPublished aPub = (nPublished)aVector.elementAt(i);
            fEventDictionary aDic = new fEventDictionary();
            if(aChannel.getStampDictionary())
            {
              nHeader aHeader = aPub.getHeader();
              if(aHeader==null)
              {
                aHeader = new nHeader();
                aPub.setHeader(aHeader);
              }
              if(cConstants.sStampHost)
              {
                if(!aCommit.getIgnoreACL())
                {
                  aHeader.setPubHost(aConnection.getSubject().getHostByte());
                }
              }
              if(cConstants.sStampUser)
              {
                if(!aCommit.getIgnoreACL())
                {
                  aHeader.setPubName(aConnection.getSubject().getUserByte());
                }
              }
            }
            if(aPub.getDictionary()!=null)
            {
              if(!aPub.getDictionary().isTransient())
              {
                aDic.put(cConstants.original, aPub.getDictionary());
              }
            }
            aDic.put(cConstants.ttl, aPub.getTTL());
            aDic.put(cConstants.Persistance, aPub.isPersistant());
            // Only the first stored event gets the channel name and event count, plus the publish
            // time unless ignoreACL is set. PublishTask does not read these keys and works from
            // its own fields.
            if(!gotFirstEvent)
            {
              gotFirstEvent = true;
              aDic.put(cConstants.ChannelName, aChannel.getName());
              aDic.put(cConstants.NoEvents, aVector.size());
              if(!aCommit.getIgnoreACL())
              {
                aDic.put(cConstants.PubTime, aCommit.getPublishTime());
              }
            }
            aPub.setDictionary(aDic);
            nPublished aNewPub = new nPublished(aPub);
            aNewPub.setChannelAttributesId(aDelayChannel.getAttributes().getUniqueId());
            aNewPub.setKey(aDelayChannel.getNewEventId());
            aNewPub.setHeader(aPub.getHeader());
            // The persistence flag is copied explicitly onto the stored copy, in addition to the
            // wrapper's entry.
            aNewPub.setPersistant(aPub.isPersistant());        
            aDelayChannel.storeEvent(aNewPub);
          }
          Date aDate = new Date();    
          long aTime = aCommit.getPublishTime() - aDate.getTime();
          if (aTime <= 0)
          {
            aTime = 1;
          }
          scheduleDelayedPublishing(aDelayChannel, aChannel.getName(), aStartEID, aVector.size(), aTime);
          }
        }
        // After a successful republish, the rollback id is released from the uncommitted-event
        // manager instance chosen by the channel's cluster-wide flag, keyed by the channel's
        // unique id. Exception replies skip this step.
        if(aCommit.isRepublish() && !(aReply instanceof nExceptionEvent))
        {
          boolean aCluster = aChannel.getAttributes().isClusterWide();
          long aUniqueId = aChannel.getAttributes().getUniqueId();
          
          cUnCommittedEventManager.getInstance(aCluster).releaseEvent(aCommit.getRollbackID(), aUniqueId);
        }
        if (sDebug)
        {
          fLogger.println("Completed TX_Publish_Commit tx id "+aCommit.getKey()+" processing for store "+aChannel.getName());
        }    
      }
      else
      {
        //Log audit
        fAudit.log.audit(aConnection.getSubject().toString(), aChannel.getName()+" Transaction Publish", fAudit.sChannelFailure,fAudit.sAccess,0);
        
        fLogger.log.report(fLogger.sSecurity,"SECURITY: No privilege for attempted operation:"+aConnection.getSubject().toString()+" Operation : Channel Publish <" +
          aChannel.getName() + ">");
        aReply = new nSecurity("SECURITY: No privilege for attempted Operation : Channel Publish", aCommit.getRequestId());
      }
    }
    else
    {
      aReply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "TX-Commit", aCommit.getRequestId());
    }
    return aReply;
  }
  
  /**
   * If we get a trigger event, this means it is time to publish the transaction that we have persisted
   * @param anEvent the trigger naming the channel and the range of stored events
   */
  private void processTriggerPublish(nDelayedPublishTrigger anEvent)
  {
    // Publishes a stored range into the named channel from the delay channel of the "cluster"
    // manager in cTXManager, not the channel's own manager. Under the channel lock, each event is
    // time-stamped if configured, unwrapped as PublishTask does, and written to the fanout engine.
    // The range is then purged inclusively. An unknown channel means nothing is read or purged.
    cTXManager au = cTXManager.getInstance();
    nChannelList aDelayChannel = au.getManager("cluster").getDelayChannel();
    cChannelList aChannel = aTlr.get_nChannel(anEvent.getChannelName());
    if(aChannel!=null)
    {
      synchronized (aChannel)
      {
      // if here, we got an event to publish
      for (int i = 0; i < anEvent.getSize(); i++)
      {          
        // For example, start 20 and size 4 reads ids 20 to 23, which the purge below then removes.
        nPublished aTempEvent = (nPublished) aDelayChannel.getEvent(anEvent.getStartEID() + i);          
        try
        {
          // Unlike PublishTask, a missing header is created here before the timestamp is set.
          if(aChannel.getStampDictionary())
          {
            if(aTempEvent.getHeader()==null)
            {
              aTempEvent.setHeader(new nHeader());
            }
            if(cConstants.sStampTime)
            {
              if(cConstants.sHighPrecisionTimer)                 
              {
                aTempEvent.getHeader().setTimestamp(System.nanoTime() / cConstants.sHPTScale);
              }
              else
              {
                aTempEvent.getHeader().setTimestamp(fTimer.currentTimeMillis());
              }
            }
          }
        }
        catch(Exception e)
        {
          // Ignore
        }
        fEventDictionary ind = aTempEvent.getDictionary();
        aTempEvent.setTTL(ind.getLong(cConstants.ttl));
        aTempEvent.setPersistant(ind.getBoolean(cConstants.Persistance));
        aTempEvent.setChannelAttributesId(aChannel.getAttributes().getUniqueId());
        aTempEvent.setResourceAlias(aChannel.getAlias());
        
        // Restores the client's original dictionary when the wrapper kept one; otherwise the
        // wrapper stays as the delivered dictionary.
        fEventDictionary anOriginal = aTempEvent.getDictionary().getDictionary(cConstants.original);
        if(anOriginal != null)
        {
          aTempEvent.setDictionary(anOriginal);
        }           
        aChannel.getFanoutEngine().write(aTempEvent);
      }
      aDelayChannel.purgeEvents(anEvent.getStartEID(), anEvent.getStartEID() + anEvent.getSize() - 1, null);
      }
    }
  }
  
}
