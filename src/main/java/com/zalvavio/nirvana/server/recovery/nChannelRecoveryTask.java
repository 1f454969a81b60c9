/*
 * Replays a channel's stored events to one recovering connection, one block per run, then moves
 * that connection from the channel's recovery set to its live set once the channel's last event
 * has been delivered. The recovery scheduler calls reQueue to decide whether to run the task
 * again; reQueue ends, cancels or pauses recovery, or parks it until a blocked connection can take
 * writes. Each execute fetches events from the position held in the shared recovery data and
 * filters them per subscriber. It always holds one sendable event back, so that the final event
 * can carry the end-of-channel flag. Every write can also store a copy, with fanout details, in an
 * archive channel named in the channel's metadata. The recovery data and the channel are shared
 * with other threads, so reads and updates of them are done under locks on those objects.
 */
package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.io.fReconnectionHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.events.nBasePublishEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPlaceHolder;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

/**
 * Stateful recovery task for one connection on one channel: the held-back event and the cached
 * archive target persist between execute calls.
 */
public final class nChannelRecoveryTask
    implements fTask
{
    /**
     * Shared recovery state: connection, channel, next EID and the continue, pause, block and
     * finish flags. Other threads change it under a lock on this object or on the channel.
     */
    protected final nRecoveryData        myData;
    /**
     * Registered on the connection when a write would block; it is created once and reused for
     * every block.
     */
    private final nBlockedConnectionTask myBlockedHandler;
    /**
     * Reused buffer that getEvents fills; its size is the daemon's block size, which caps how many
     * events one execute can process.
     */
    private final Object[]               eventArray = new Object[cRecoveryDaemon.getBlockSize()];
    /**
     * Sendable event held back from writing. It is written only when a later sendable event
     * appears or at the end check, so the last one delivered can be marked end of channel. It
     * carries over between execute calls.
     */
    private nEvent myLastEvent;

    private static final String unknown = "Unknown";
    
    /**
     * When true and nothing is held back at the end of the channel, a synthetic empty event with
     * the end-of-channel flag is sent instead.
     */
    public static boolean sSendEndOfChannelForNull = false;
    
    /**
     * Read from the channel metadata key "FanoutArchiveTarget"; while it is null, write does no
     * archiving.
     */
    private String myFanoutArchiveName = null;
    /**
     * Resolved lazily by getFanoutArchiveTarget and then kept for the life of the task.
     */
    private cChannelList myFanoutArchive;
	/**
	 * Dictionary keys added to each archived copy: send time, subscriber user and host, source
	 * channel, source EID and a recovery marker.
	 */
	private static final String sFanoutTime="nrvfanout.time";
	private static final String sFanoutUser="nrvfanout.user";
	private static final String sFanoutHost="nrvfanout.host";
	private static final String sFanoutChannel="nrvfanout.channel";
	private static final String sFanoutEID="nrvfanout.eid";
	private static final String sFanoutRecovery="nrvfanout.recovery";
	
	/**
	 * Written after events when the block contained a large payload; one shared instance serves
	 * every task.
	 */
	private static final nEvent placeHolder = new nPlaceHolder();

    public nChannelRecoveryTask(nRecoveryData data)
    {
        myData = data;
        myBlockedHandler = new nBlockedConnectionTask(myData, this);
        myLastEvent=null;
        
        // The metadata may be absent, so it is null-checked before the key lookup.
        if ( (myData.channel.getAttributes().getMetaData()!=null) &&
        	 (myData.channel.getAttributes().getMetaData().containsKey("FanoutArchiveTarget")) )
        {
        	myFanoutArchiveName =myData.channel.getAttributes().getMetaData().getString("FanoutArchiveTarget");
        }
    }

    public fReconnectionHandler getBlockedHandler()
    {
        return myBlockedHandler;
    }
    
    /**
     * Returns true only when the task should run again: recovery is still wanted, not finished,
     * not paused, and the connection can take writes.
     */
    public boolean reQueue()
    {
        // Synchronize to ensure no contention for recovery data. 
        // It should be safe to synchronize all the reference in completion
        // as all alter that the daemon is trying to remove the subscription
        // have to obtain the exclusive lock before removing connection

        // TODO : Some small sync sections can be removed
        synchronized (myData)
        {
            if (myData.isFinished)
            {
                // Falls back to "Unknown" and swallows any error from reading the subject, so a
                // failure while building the log text cannot stop completion.
                String sub = unknown;
                try {
                    if (myData.con.getSubject() != null) {
                        sub = myData.con.getSubject().toString();
                    }
                } catch (Throwable t) {
                }
                if ( !myData.channel.isHidden() ) {
                    fLogger.log.report(fLogger.sInformative, "Recovery: Finished recovery on channel "+myData.channel.getName() + " for subject " + sub);
                }
                // Drops the connection reference once recovery is done and returns false, so the
                // task is not scheduled again.
                myData.con = null;
                return false;
            }
    
            // A cleared global run flag or a cleared contRecovery cancels recovery. The connection
            // leaves the channel's recovery set, and the recovery entry is removed.
            if (!cConstants.sCanRunFlag || !myData.contRecovery)
            {
                myData.channel.removeRecoveryConnection( myData.con );
                nRecoveryUtils.removeEntry(myData);
                fLogger.log.report(fLogger.sInformative, "Recovery: Cancelling recovery" + myData.channel.getName());
                return false;
            }
    
            synchronized (myData)
            {
                if (myData.isPaused)
                {
                    // Clears isScheduled so the paused recovery is no longer marked as queued.
                    myData.isScheduled = false;
                    fLogger.log.report(fLogger.sInformative, "Recovery: Paused recovery" + myData.channel.getName());
                    return false;
                }
            }
        }
        
        // Takes the channel lock before the data lock while it checks the connection.
        synchronized (myData.channel) {
            // TODO Verify that this is the correct behaviour
            // Should we be re-queuing if there is another connection wanting this channels recovery
    
            synchronized (myData)
            {
                if (myData.con.wouldBlock())
                {
                    // A connection that would block is unscheduled. isBlocked keeps repeated calls
                    // from adding the handler a second time while it is still registered.
                    myData.isScheduled = false;
                    if ( !myData.isBlocked )  // don't want to block again if already blocked. 
                    {
                        myData.isBlocked = true;
                        synchronized ( myData.con )
                        {
                            myData.con.addReconnectionHandler(myBlockedHandler);
                        }
                    }
                    fLogger.log.report(fLogger.sInformative, "Connection would block..... waiting for reconnection handler to fire "+myData.channel.getName());
                    return false; 
                }
                return true;
            }
        }
    }

    /**
     * Runs one block of recovery for the connection
     */
    public void execute()
    {
        // Counts the events actually written in this call; the total is passed to
        // updateEventsConsumed on every path that records progress.
        int writtenCount = 0;
        // Returns without touching state when recovery is stopped or paused, or the connection
        // would block.
        if (!myData.contRecovery || myData.isPaused || myData.con.wouldBlock())
        {
            return;    // Still have to handle blocking
        }

        // Skips this run while the connection's outbound queue exceeds the limit, so recovery does
        // not flood a slow consumer.
        if ( myData.con.getQueueSize() > myData.maxQueueSize )
        {
            return; // still cant schedule.    
        }

        // Channels using the JMS engine pause 15 ms before each block; an interrupt during the
        // pause is ignored.
        if (myData.channel.getAttributes().isUseJMSEngine())
        {
            try
            {
                Thread.sleep(15L);
            } catch (InterruptedException ie1) { }
         }
         try
         {
             if ( fLogger.canLog(fLogger.sInformative) && !myData.channel.isHidden() ) {
                 fLogger.log.report(fLogger.sInformative, "Recovery: Processing for " + myData.channel.getName() + " starting at EID "+myData.getEid()
                		+" "+myData.con.getSubject().toString()
                		+" ID "+myData.con.getID());
             }
             int cnt = 0;
             synchronized (myData.channel)
             {
                if (!myData.contRecovery)
                {
                   return;
                }

                // getEvents fills eventArray starting at the next EID and returns the count. On
                // zero, the position jumps past the channel's last EID; for example, last EID 99
                // gives 100, which makes the end test below true.
                cnt = myData.channel.getEvents(myData.getEid(), eventArray);
                if ( cnt ==0 ) //Should we blow away the queue as get events will return same events?
                {
                	myData.setEid(myData.channel.getLastEID()+1);
                }
                if ( fLogger.canLog(fLogger.sInformative) ) {
                	fLogger.log.report(fLogger.sInformative, "Recovery: Retrieved "+cnt+" from "+myData.getEid()
                		+" "+myData.con.getSubject().toString()
                		+" ID "+myData.con.getID());
                }
             }


             // A maxQueueSize of 0 means unset and is replaced by the block size.
             if ( myData.maxQueueSize == 0 ) {
                 myData.maxQueueSize = cRecoveryDaemon.getBlockSize();
             }
             // Set when any event in this block has more than 1048576 bytes of data. The queue
             // limit then drops to 1, and placeholders follow the writes.
             boolean check=false;
             for (int i = 0; i < cnt; i++)
             {
                nEvent ev = (nEvent) eventArray[i];
                // Clears each slot as it is read so the buffer does not keep events alive between
                // runs.
                eventArray[i] = null;
                
                if (ev.getData()!=null && ev.getData().length > 1048576)
                {
                	myData.maxQueueSize = 1;
                	check=true;
                }

                // TODO Is this check required??
                // Should always be TRUE as recovery daemon has exclusive access 
                if ( !myData.contRecovery )
                {
                    myData.channel.updateEventsConsumed(writtenCount);
                    return;
                }
                
                try {
                    // Applies the subject filter first. For filter connections the selector check
                    // then runs, with a protobuf dictionary allocated around it for message type 6
                    // when protobuf is enabled. The event lock guards these checks against other
                    // users of the same event.
                    nSubjectFiltering filtering = new nSubjectFiltering((nPublished) ev);
                    boolean canSend = true;
                    if (filtering != null)
                    {
                        synchronized (ev)
                        {   //protect 
                            canSend = filtering.canSend(myData.con);
                            if ( (myData.con instanceof fFilterConnection) && canSend )
                            {
                            	nPublished event = (nPublished)ev;
                            	if (event.getHeader()!=null && event.getHeader().getMessageType()==6 && cProtobufConfig.enabled ) {
                            		ProtobufCacheLookup.getCache(myData.channel.getAttributes().getUniqueId()).allocateProtobufDict((nPublished)ev);
                            	}
                                canSend = ((fFilterConnection) myData.con).checkEvent( ev );
                                if (event.getHeader()!=null && event.getHeader().getMessageType()==6 && cProtobufConfig.enabled ) {
                                	ProtobufCacheLookup.getCache(myData.channel.getAttributes().getUniqueId()).deallocateProtobufDict((nPublished)ev);
                            	}
                            }
                        }
                    }
                    // One-behind writing. For sendable events 5, 6 and 7, event 5 is held; at 6,
                    // event 5 is written and 6 held; at 7, event 6 is written and 7 held, with the
                    // next EID 7. Event 7 is left for the end check.
                    if (canSend)
                    {
                        // Keep sending until we find an event we can not send
                        // This is required to protect last record sent in driving
                        // eventkeys recovery    
                        if ( myLastEvent != null )
                        {
	                        nBasePublishEvent eb = (nBasePublishEvent)myLastEvent;
	                        myLastEvent = null;
	                        // Only the final event may carry the end flag, so a flag left on a
	                        // held event is cleared. The cache is released whenever the flag is
	                        // changed.
	                        if ( eb.isEndOfChannel() )
	                        {
                            	eb.setEndOfChannel(false);
                            	eb.releaseCache();
	                        }
                            if (check)
                            {
                            	write(myData.con,eb);
                            	write(myData.con,placeHolder);
                            } else {
                            	write(myData.con,eb);
                            }
	                        writtenCount++;
	                        myData.setEid(eb.getKey() + 1);
                        }
                        myLastEvent = ev; // send later when we know we have nothing else to send.
                    } else {
                        // A filtered-out event is skipped by moving the position past it, while
                        // the held event stays held.
                        myData.setEid(ev.getKey() + 1);
                    }
                }
                catch (Exception ioe)
                {
                    // Any failure while filtering or writing ends recovery for this connection.
                    // Progress is recorded, and the connection leaves the recovery set without
                    // joining the live set.
                    myData.isFinished = true;
                    myData.channel.updateEventsConsumed(writtenCount);
                    myData.channel.removeRecoveryConnection(myData.con);
                    fLogger.log.report(fLogger.sFailure, ioe);
                    return;
                }

            }
            
            if ( fLogger.canLog(fLogger.sInformative) ) 
            {
                fLogger.log.report(fLogger.sInformative, "Recovery: written "+writtenCount+" to "
                        +myData.con.getSubject()+" "+myData.con.getID()
                        +" to eid "+myData.getEid()
                        + " filter " + ((myData.con instanceof fFilterConnection) ? ((fFilterConnection)myData.con).getSelector(): "not set"));
            }
                         
            // Check for EndOfChannel
            // Use full lock
            synchronized (myData.channel)
            {
                // Recovery can be cancelled between the two locked sections, so the flag is
                // checked again under the channel lock.
                if ( !myData.contRecovery )
                {
                    return;
                }
    
                // unless we have all the records
                // OR ( the last record on the channel is the last record we hold )
                if ( myData.getEid() != myData.channel.getLastEID() + 1 &&
                        (myLastEvent==null || (myLastEvent.getKey() != myData.channel.getLastEID()) ) )
                {
                    if ( myLastEvent != null )
                    {
                        // never check for endofchannel
                        nBasePublishEvent eb = (nBasePublishEvent)myLastEvent;
                        myLastEvent = null;
                        if ( eb.isEndOfChannel() )
                        {
                        	eb.setEndOfChannel(false);
                        	eb.releaseCache();
                        }
                        if (check)
                        {
                        	write(myData.con,eb);
                        	write(myData.con,placeHolder);
                        } else {
                        	write(myData.con,eb);
                        }
                        writtenCount++;
                        myData.setEid(eb.getKey() + 1);
                    }
                } else {  // we have all the records so this is end of channel
                    // End of channel: the held event is flagged end of channel (re-releasing its
                    // cache if the flag changes) and written.
                    if ( myLastEvent != null )
                    {
                        // always check & set endOfChannel 
                        nBasePublishEvent eb = (nBasePublishEvent)myLastEvent;
                        myLastEvent = null;
                        if ( !eb.isEndOfChannel() )
                        {
                        	eb.setEndOfChannel(true);
                        	eb.releaseCache();
                        }
                        write(myData.con,eb);
                        myData.setEid(eb.getKey() + 1);
                        writtenCount++;
                    }
                    else if (sSendEndOfChannelForNull)
                    {
                        // If no events are sent to a subscriber -- maybe due to tag filter or subject filters
                        // we want to create an empty event with channel-id set and endOfchannel flag set. 
                        com.zalvavio.nirvana.base.events.nPublished npub = new com.zalvavio.nirvana.base.events.nPublished(myData.channel.getAttributes().getUniqueId(),
                                                                                                 null,
                                                                                                 null,
                                                                                                 (byte) 0,
                                                                                                 null,
                                                                                                 0,
                                                                                                 false,
                                                                                                 null);
                        // The synthetic event gets id 10 and the current position as its EID, so
                        // the subscriber sees where recovery stopped.
                        npub.setId(10);
                        npub.setEID(myData.getEid());
                        npub.setEndOfChannel(true);
                        write(myData.con,npub);
                    }
                    
                    // A pause still in force keeps isFinished false. Otherwise the connection
                    // moves to the live set, but only if it is still in the recovery set, since it
                    // may have disconnected meanwhile.
                    myData.isFinished = !myData.isPaused; 
                    if ( myData.contRecovery && !myData.isPaused )
                    {
                        if ( myData.channel.inRecovery(myData.con) )  // protect of disconnection during recovery
                        {
                            myData.channel.addConnection( myData.con );
                            myData.channel.removeRecoveryConnection( myData.con );
                        }
                        nRecoveryUtils.removeEntry(myData);
                    }
                }
                // Progress is recorded under the channel lock whether or not the end was reached.
                myData.channel.updateEventsConsumed(writtenCount);
             }
            
	        // After a block with a large payload, ten more placeholders follow the recovered
	        // events.
	        if (check)
	        {
	            for (int i=0;i<10;i++){
	            	write(myData.con,placeHolder);
	            }
	        }
            
         }
         catch (OutOfMemoryError e)
         {
             // Clears the whole buffer so the events fetched for this block can be freed before
             // the memory error is reported.
             for (int loop = 0; loop < eventArray.length; loop++)
             {
                 eventArray[loop] = null;
             }
             fBaseApplication.getApplication().memoryError("Channel Recovery Task raised an OutOfMemoryError");
             fMemoryManager.getInstance().handleOutOfMemoryException(e);
             return;
         }
         catch (Exception ex)
         {
             // Other failures are only logged; the buffer is cleared, and the position and held
             // event stay as they were for the next run.
             fLogger.log.report(fLogger.sFailure, "Recovery: Failed with exception "+ex.getMessage());
             fLogger.log.report(fLogger.sFailure, ex);
             for (int loop = 0; loop < eventArray.length; loop++)
             {
                 eventArray[loop] = null;
             }
         }
    }
    
    
    /**
     * Filter connections write through to their wrapped connection. With archiving on, a copy is
     * then stored and, if the target's fanout engine is an nChannelEngine, pushed to its async
     * engine. A copy that fails to archive is dropped, but the write itself stands.
     */
    private void write(fBaseConnection con, nEvent event) throws Exception
    {
        if ( myData.con instanceof fFilterConnection)
        {
            ((fFilterConnection) myData.con).getConnection().write(event);
            if ( isFanoutArchive())
            {
	        	nPublished pc = fanoutArchive(((fFilterConnection) myData.con).getConnection(), (nPublished)event, myData.channel);
	        	if ( pc != null ) // nPublished is null if archiving failed
	        	{
		        	if ( getFanoutArchiveTarget().getFanoutEngine() instanceof nChannelEngine)
		        	{
		        		((nChannelEngine) getFanoutArchiveTarget().getFanoutEngine()).getAsyncEngine().write(pc, false);
		        	} 
	        	}
            }
        } 
        else
        {
        	con.write(event);
        	if ( isFanoutArchive())
            {
	        	nPublished pc = fanoutArchive(con, (nPublished)event, myData.channel);
	        	if ( pc != null ) // nPublished is null if archiving failed
	        	{
		        	if ( getFanoutArchiveTarget().getFanoutEngine() instanceof nChannelEngine)
		        	{
		        		((nChannelEngine) getFanoutArchiveTarget().getFanoutEngine()).getAsyncEngine().write(pc, false);
		        	} 
	        	}
           }
        } 
    }
    

    
    /**
     * True exactly when the channel metadata named an archive target.
     */
    public boolean isFanoutArchive()
    {
    	return myFanoutArchiveName != null;
    }
	
	/**
	 * Looks the target up on first use and caches it once found; while it is missing, each call
	 * logs a failure and returns null.
	 */
	public cChannelList getFanoutArchiveTarget()
	{
		if ( myFanoutArchive == null)
        {
        	if ( !tlr.getInstance().contains_nChannel(myFanoutArchiveName))
        		fLogger.log.report(fLogger.sFailure, "FanoutArchiveTarget: Unable to find a channel/queue called "+myFanoutArchiveName);
        	else
            	myFanoutArchive = tlr.getInstance().get_nChannel(myFanoutArchiveName);
        }
		return myFanoutArchive;
	}
	
	/**
	 * Returns the stored archive copy, or null if the target is missing or any step fails; errors
	 * are logged, not thrown.
	 */
	protected nPublished fanoutArchive(fBaseConnection con, nPublished event, cChannelList chan)
	{
		if ( getFanoutArchiveTarget() == null ) 
		{
			fLogger.log.report(fLogger.sFailure, "FanoutArchiver channel/queue could not be found, will not archive fanout");
			return null;
		}
		
		 // Clone the original nPublished so we can add the dictionary entries
		try
		{

			// Works on a clone so the event already written to the subscriber is not changed; id
			// and channel attributes are then pointed at the archive target.
			nPublished pc = (nPublished)event.getClone();
			pc.setId(event.getId());
			pc.setChannelAttributesId(getFanoutArchiveTarget().getAttributes().getUniqueId());
			
	        // The clone may have no dictionary, so one is created before the fanout keys are
	        // added.
	        if (pc.getDictionary() == null)
	        {
	        	pc.setDictionary(new fEventDictionary());
	        }
	        
			pc.getDictionary().put(sFanoutTime, fTimer.currentTimeMillis());
            pc.getDictionary().put(sFanoutUser, con.getSubject().getUser());
            pc.getDictionary().put(sFanoutHost, con.getSubject().getHost());
            pc.getDictionary().put(sFanoutChannel, chan.getName());
            pc.getDictionary().put(sFanoutEID, event.getEID());
            pc.getDictionary().put(sFanoutRecovery, true);

        	// The copy gets a fresh EID from the archive channel, since its place there differs
        	// from its place in the source. The source EID is kept under nrvfanout.eid, and the
        	// copy is marked persistent before it is stored.
        	pc.setEID(getFanoutArchiveTarget().getNewEventId());
	        pc.setPersistant(true);
	        
	        getFanoutArchiveTarget().storeEvent(pc);
	        return pc;
		} catch (Exception e) {
			fLogger.log.report(fLogger.sFailure, "Error during fanout archiving :"+e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
			return null;
		}
	}
}
