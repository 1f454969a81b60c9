/*
 * Serves queue pop, details, peek and commit/rollback requests. handleEvent casts each request to
 * its type and passes it to a static worker. Each worker looks up the store by the request's
 * attributes id, checks the connection subject's permission, and writes its reply to the
 * connection. Pops take matching events out of the store, first in priority order and then in key
 * order. When a transaction window is set, popped events are also recorded with the connection's
 * commit manager; when nothing matches, the pop is parked on the store as a delivery. Commits and
 * rollbacks go to that commit manager, or to async transactional deliveries when none exists, with
 * store work done while holding the store's monitor.
 */
package com.zalvavio.nirvana.server.handler;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetDetails;
import com.zalvavio.nirvana.base.events.nPeekQueue;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.server.ProtobufCacheLookup;
import com.zalvavio.nirvana.server.cUserRequestHandler;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nConnectionDelivery;
import com.zalvavio.nirvana.server.fanout.nNormalQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.nNamedSubscriber;
import com.zalvavio.nirvana.server.store.nQueueEventManager;
import com.zalvavio.nirvana.server.store.transaction.nQueueCommitManager;

/**
 * Handles queue pop, peek, detail and commit/rollback requests.
 */
public final class nQueueEventHandler extends nHandler
{
    /**
     * Class version string
     */
    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.105 $";

	/**
	 * Binds the four queue event ids to this handler; each description string is only a label
	 * passed to the dispatcher.
	 */
	public void registerForEvents(nEventDispatcher dispatcher)
	{
		fLogger.log.report(fLogger.sSuccess, "Registering Queue event handler");
		dispatcher.addEventHandler(nEventFactory.QUEUE_POP, this, "Pop an event from the queue");
		dispatcher.addEventHandler(nEventFactory.QUEUE_DETAILS, this, "Get the queue details");
		dispatcher.addEventHandler(nEventFactory.QUEUE_PEEK, this, "Peek from the queue details");
		dispatcher.addEventHandler(nEventFactory.QUEUE_TRANSACTION, this, "Commit and rollback functions");
	}

	/**
	 * Every worker writes its own reply, so the return value is always false whichever event id
	 * arrives.
	 */
	public boolean handleEvent(nRequestHandler sourceHandler, nEvent aGenericEvent, long serial)
	{
		final int eventId = aGenericEvent.getId();

		final fBaseConnection con = sourceHandler.getConnection();
		final fSubject subject = con.getSubject();
		switch (eventId)
		{
			case nEventFactory.QUEUE_POP:
				popEventFromQueue(sourceHandler, con, (nPopQueue) aGenericEvent, subject);
				break;
			case nEventFactory.QUEUE_DETAILS:
				getQueueDetails(con, (nGetDetails) aGenericEvent, subject);
				break;
			case nEventFactory.QUEUE_PEEK:
				peekQueue(sourceHandler,con, (nPeekQueue) aGenericEvent, subject);
				break;
			case nEventFactory.QUEUE_TRANSACTION:
               final nQueueTransactionStatus stats = (nQueueTransactionStatus) aGenericEvent;
               // Any Throwable from the transaction path stops at this try, so it never reaches
               // the dispatcher.
               try
               {
                  // The status event itself is later written back as the reply by both transaction
                  // paths, so its priority is set before either runs.
                  stats.setPriority(9);
                  // A request carrying an EID sequence whose commitEidSeq flag is false is
                  // resynced through handleReconnectedTXStats instead of being committed; requests
                  // without a sequence always go to commitQueue.
                  if (stats.getEIDSequence() != null)
                  {
                     if (stats.commitEidSeq())
                     {
                        commitQueue(con, stats, subject);
                     }
                     else
                     {
                        handleReconnectedTXStats(sourceHandler, stats, serial);
                     }
                  }
                  else
                  {
                     commitQueue(con, stats, subject);
                  }
                  
               }
               catch (Throwable t)
               {

               }
				break;
			default:
				fLogger.log.report(fLogger.sFatal, "nQueueEventHandler invoked for event unable to be handled " + aGenericEvent.getKey());
		}
		return false;
	}

   /**
    * Re-registers a reconnected connection's in-flight events. Each EID in the request's sequence
    * that is still stored in a store that is not cluster-wide is added to the connection's commit
    * manager and purged from the store. The request is then written back as the reply.
    */
   public static void handleReconnectedTXStats(nRequestHandler sourceHandler, nQueueTransactionStatus stats, long serial)
   {
      cChannelList queue = aTlr.get_nChannel(stats.getChannelAttributesId());

      nQueueTransactionStatus reply = stats;

      // An unknown store skips recovery, but the request is still written to the connection below.
      if (queue != null)
      {
         synchronized (queue)
         {
            
            long[] eids = stats.getEIDSequence();
            for(int eidIndex=0 ; eidIndex < eids.length;eidIndex++)
            {
               // EIDs already set to -1 are skipped; EIDs no longer found are set to -1 in the
               // array, e.g. sequence {5, 9} with only 5 still stored leaves {5, -1}.
               if (eids[eidIndex] == -1)
               {
                  continue;
               }
               nPublished msg = null;
               // Cluster-wide stores are never looked up, so every EID from one ends up marked -1.
               if (!queue.getAttributes().isClusterWide())
               {
                  msg = (nPublished) queue.getEventManager().getEvent(eids[eidIndex]);
               }
               
               if (msg != null)
               {
                  nQueueCommitManager commitQueue = queue.getCommitManager(sourceHandler.getConnection());
                  // A missing commit manager is created with a non-infinite window equal to the
                  // sequence length, e.g. 3 for a three-EID sequence, and registered on the store
                  // while its lock is held.
                  if (commitQueue == null)
                  {
                     commitQueue = new nQueueCommitManager(queue, sourceHandler.getConnection(),eids.length,false);
                     queue.addCommitManager(commitQueue);
                  }
                  if (cConstants.debug)
                  {
                     fLogger.println(fLogger.sLog, "Recommitting EID:" + msg.getEID() + " from store "+ queue.getName()+ " for connection " + sourceHandler.getConnection().getID());
                  }
                  commitQueue.addEvent(msg);
                  // The event is purged from the store once the commit manager holds it, the same
                  // order getEvents uses for a transactional pop.
                  queue.getEventManager().purgeEvents(msg.getKey());
               }
               else
               {
                  // no longer in the store, mark the eid as not present
                  eids[eidIndex]=-1;
               }
                  
            }
         }
      }
      try
      {
         // The write happens after the store lock is released; a failed write is ignored.
         sourceHandler.getConnection().write(reply);
      }
      catch (Exception ex)
      {
      }
     
   }
	
	/**
	 * Parks a pop on the store as an nNormalQueueDelivery and returns it, or returns null when
	 * refused. With updateMetrics true, a timeout from 0 to 999 is refused, and a timeout of 1000
	 * or more expires at getTicks() plus the timeout. A negative timeout, or updateMetrics false,
	 * gives Long.MAX_VALUE. For example, 500 is refused and 5000 expires at getTicks()+5000.
	 */
	public static nConnectionDelivery schedulePopForLater(fBaseConnection aConnection, cChannelList queue, nPopQueue evt, nQueueCommitManager commitManager,boolean updateMetrics)
	{
		synchronized (queue)
		{
			boolean allow = true;
			if (updateMetrics)
			{
				if ((evt.getTimeout() >= 0) && (evt.getTimeout() < 1000))
				{
					allow = false;
				}
			}
			if (allow)
			{
				nConnectionDelivery qr;
				// timed pops get an expiry time
				long expiryTime = Long.MAX_VALUE;
				if ((evt.getTimeout() >= 0) && updateMetrics)
				{
					expiryTime = fTimer.getTicks() + evt.getTimeout();					
				}
				// Connection and expiry are stored on the request object, which the delivery is
				// built from.
				evt.setConnection(aConnection);
				evt.setAbsoluteTime(expiryTime);
				qr = new nNormalQueueDelivery(queue, aConnection, evt,commitManager);				
				queue.addQueueRequest(qr);
				return qr;
			}
		}
		return null;
	}

	/**
	 * Refuses a pop with an nSecurity reply when the commit manager reports its window exceeded,
	 * and with an exception event when the selector fails to parse. Otherwise the request object
	 * itself is filled with the popped events and written back; when nothing matches, it is parked
	 * instead. Returns the nSecurity event only on the window-exceeded path, otherwise null.
	 */
	public static nEvent popEventFromQueue(nRequestHandler sourceHandler,fBaseConnection aConnection, nPopQueue aQueue, fSubject subject)
	{

		nEvent evt = aQueue;

		cChannelList queue = aTlr.get_nChannel(aQueue.getChannelAttributesId());
		int requestId = aQueue.getRequestId();
		nQueueCommitManager commitQueue=null;

		if (queue != null)
		{
			if (queue.check(subject,nChannelList.CHANNEL_POP,false))
			{
			   int txWindow = aQueue.getWindowSize();
            final String selector = aQueue.getSelector();
            
            // Registers the store with the client's store mapping; only cUserRequestHandler
            // sources have one.
            if (sourceHandler != null && sourceHandler instanceof cUserRequestHandler)
            {
               cUserRequestHandler urh = (cUserRequestHandler)sourceHandler;
               urh.getClientStoreMapping().registerInterest(queue);
            }
            
            final int batchSize = aQueue.getBatchSize();
            
            // A non-zero window makes the pop transactional; the commit manager is looked up and
            // created under the store lock, so two pops on one connection cannot each create one.
            if (txWindow != 0)
            {
               synchronized (queue)
               {
                  commitQueue = queue.getCommitManager(aConnection);
                  if (commitQueue == null)
                  {
                     commitQueue = new nQueueCommitManager(queue,aConnection, txWindow, aQueue.isInfiniteWindow());
                     queue.addCommitManager(commitQueue);
                  }                  
               }
               // When exceededWindow reports true, no events are taken and the reply names the
               // commit manager id.
               if (commitQueue.exceededWindow())
               {
                  fLogger.log.report(fLogger.sSecurity,"Need to commit/rollback outstanding events ID : "+ commitQueue.getId());
                  evt = new nSecurity("Need to commit/rollback outstanding events ID  : "+ commitQueue.getId(), requestId);
                  try
                  {
                     aConnection.write(evt);
                  }
                  catch (Exception wex)
                  {

                  }
                  return evt;
               }
            }

				// A selector that fails to parse is logged and the pop is refused with an
				// exception event.
				if (selector != null && selector.trim().length()>0)
				{
					try
               {
                  // The compiled filter is stored on the request, which getEvents reads below and
                  // which a parked delivery is built from.
                  aQueue.setFilter((new MessageFilter(selector)).createFilter());
               }
               catch (Exception ex)
               {
                  fLogger.log.report(fLogger.sFailure,ex);
                  evt = new nExceptionEvent(nExceptionFactory.nSelectorParser, ex.getMessage(), requestId);
                  try
                  {
                     aConnection.write(evt);
                  }
                  catch (Exception wex)
                  {
                  }
                  // This refusal returns null, unlike the window refusal, which returns its reply.
                  return null;
               }
				}
				
				// The count is read before the lock, so the store may empty in between; getEvents
				// then returns 0 and the same parking path is taken.
				if (queue.getNumberOfEvents() > 0)
				{
					synchronized (queue)
					{
						// Window caps the batch, and a result of 0 or less becomes 1: window 0
						// with batch 10 fetches one event, window 5 with batch 10 up to five.
						int len = Math.min(txWindow, batchSize);
						if(len <= 0)
						{
						   len=1;
						}
						
						nPublished[] evts = new nPublished[len];
						
						final int noEvents;
						noEvents = getEvents(evts,queue, (fFilter)aQueue.getFilter(),commitQueue);
						
						if (noEvents == 0)
						{
							// nothing matched, wait for later events
							if (schedulePopForLater(aConnection, queue, aQueue,commitQueue,true) == null)
							{
								// A refused park, such as a timeout under 1000, gets the empty
								// request written back at once as its reply.
								try
								{
									aConnection.write(aQueue);
								}
								catch (Exception ex)
								{
								}
							}
							return null;
						}
						// One event goes in the single-event slot and bumps the subscribed count;
						// several are copied to an exact-length array and added to the consumed
						// total.
						if (noEvents == 1)
						{
							aQueue.setEvent(evts[0]);
							queue.incrementSubscribedCount();
						}
						else
						{
							nPublished[] tmpArray = new nPublished[noEvents];
							System.arraycopy(evts, 0, tmpArray, 0, noEvents);
							aQueue.setEvents(tmpArray);
							queue.updateEventsConsumed(noEvents);
						}
					}
				}
				else
				{
					// no events schedule pop for later
					if (schedulePopForLater(aConnection, queue, aQueue,commitQueue,true) != null)
					{
						// A parked pop gets no reply now; a refused one falls through and the
						// request, with no events set, is written back below.
						return null;
					}
				}
			}
			else
			{
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Pop" + " <" + queue.getName() + ">");
				evt = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Pop", requestId);
			}
		}
		else
		{
			evt = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "PopEvent",aQueue.getRequestId());
		}

		try
		{
			// The one write point for a filled request, a security refusal or a not-found event; a
			// failed write is ignored.
			aConnection.write(evt);
		}
		catch (Exception ex)
		{
		}

		return null;
	}

	/**
	 * Fills aEvents from index 0 with up to aEvents.length events that pass aFilter, where a null
	 * filter passes every event. It scans the store's priority list first, in list order, and then
	 * the store in key order from the first stored key. Each taken event is purged and, when a
	 * commit manager is given, added to it; the scan returns early once atWindow reports true.
	 * Returns the number of slots filled; later slots are left untouched.
	 */
	public static int getEvents(nPublished[] aEvents,cChannelList aChannel, fFilter aFilter, nQueueCommitManager commitQueue)
	{
		final long[] priorityArray = ((nQueueEventManager) aChannel.getEventIndexManager()).getPriorityList();
		int eventsFetched = 0;

		// first take events in priority order
		if (priorityArray != null)
		{
			int priorityIndex = 0;
			while (eventsFetched < aEvents.length && priorityIndex < priorityArray.length)
			{
				final nPublished tempEvent = (nPublished) aChannel.getEvent(priorityArray[priorityIndex]);
				priorityIndex++;
				boolean pass = false;
				if (aFilter == null)
				{
					pass = true;
				}
				else
				{
					// With protobuf enabled, the event's dictionary is allocated only for the
					// filter test and released right after it.
					if (cProtobufConfig.enabled)
					{
						ProtobufCacheLookup.getCache(aChannel.getAttributes().getUniqueId()).allocateProtobufDict(tempEvent);
					}
					
					// The filter's equals is the match test against the event.
					if (aFilter.equals(tempEvent))
					{
						pass = true;
					}
					if (cProtobufConfig.enabled)
					{
						ProtobufCacheLookup.getCache(aChannel.getAttributes().getUniqueId()).deallocateProtobufDict(tempEvent);
					}
				}
				if (pass)
				{
					aEvents[eventsFetched] = tempEvent;
					eventsFetched++;
				   // The purge range is the event's own key at both ends, so only that event is
				   // removed.
				   aChannel.purgeEvents(tempEvent.getKey(),tempEvent.getKey(),null);
					if (commitQueue != null)
					{
						commitQueue.addEvent(tempEvent);
						if (commitQueue.atWindow())
						{
							return eventsFetched;
						}
					}
				}
			}
		}

		// then fill the rest from the store in key order
		boolean more = true;
		// The key-order pass asks for chunks the size of the space left; with 3 of 10 slots filled
		// it requests 7 events from firstStoredKey.
		long firstStoredKey = aChannel.getEventManager().getFirstStoredKey();
		while (eventsFetched < aEvents.length && more)
		{
			nPublished[] tmpArray = new nPublished[aEvents.length-eventsFetched];

			// The return value is how many events were copied into tmpArray; the next chunk starts
			// one past the last key returned, so rejected events are not scanned again, and a 0
			// ends the loop.
			final int j = aChannel.getEvents(firstStoredKey, tmpArray);
			if (j != 0)
			{
				for (int i = 0; i < j; i++)
				{
					final nPublished temp = tmpArray[i];
					
					boolean passed = false;
					if (aFilter == null)
					{
						passed = true;
					}
					else
					{
						if (cProtobufConfig.enabled)
						{
							ProtobufCacheLookup.getCache(aChannel.getAttributes().getUniqueId()).allocateProtobufDict(temp);
						}
						
						if (aFilter.equals(temp))
						{
							passed = true;
						}
						if (cProtobufConfig.enabled)
						{
							ProtobufCacheLookup.getCache(aChannel.getAttributes().getUniqueId()).deallocateProtobufDict(temp);
						}
					}
					if (passed)
					{
						aEvents[eventsFetched]=temp;
						eventsFetched++;
						aChannel.purgeEvents(temp.getKey(),temp.getKey(),null);
						if (commitQueue != null)
						{
							commitQueue.addEvent(temp);
							if (commitQueue.atWindow())
							{
								return eventsFetched;
							}
						}

					}
				}
				// Adjust the starting key
				firstStoredKey = tmpArray[j - 1].getKey() + 1;
			}
			else
			{
				// No more events
				more = false;
			}
		}
		return eventsFetched;
	}

	/**
	 * Fills the details request and writes it back, and needs subscribe permission. The reader
	 * count is the number of parked queue requests. For a non-empty store it also sets used space
	 * and the first and last event times, converted from ticks to milliseconds. An exception while
	 * reading these stops the remaining fields from being set.
	 */
	private static void getQueueDetails(fBaseConnection con, nGetDetails queueDetails, fSubject subject)
	{
		nSynchronous event = queueDetails;

		int requestId = queueDetails.getRequestId();
		cChannelList channel = aTlr.get_nChannel(queueDetails.getChannelAttributesId());

		if (channel != null)
		{
			if (channel.check(con.getSubject(),nChannelList.CHANNEL_SUB,false))
			{
				fEventManager store = channel.getEventManager();
				// Counts, space and times are all read under the channel lock, so they describe
				// the same store state.
				synchronized (channel)
				{
					queueDetails.setNoOfReaders((int) channel.getQueueRequestsSize());
					queueDetails.setNoOfEvents((int) store.getNoEvents());
					if (store.getNoEvents() > 0)
					{
						try
						{
							queueDetails.setTotalMemorySize(store.usedSpace());
							queueDetails.setLastEventTime(fTimer.convertTickToMillis(store.getEventTimeStored(store.getLastStoredKey())));
							queueDetails.setFirstEventTime(fTimer.convertTickToMillis(store.getEventTimeStored(store.getFirstStoredKey())));
						}
						catch (Exception ex)
						{

						}
					}
				}
			}
			else
			{
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Peek" + " <" + channel.getName() + ">");
				event = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Peek", requestId);
			}
		}
		else
		{
			event = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "subscribe",queueDetails.getRequestId());
		}
		try
		{
			con.write(event);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Runnable handed to a commit manager rollback; when run, it writes the reply only if the
	 * connection is still alive and logs any Throwable instead of throwing.
	 */
	private static final class RollbackCallback implements Runnable
	{
	   private fBaseConnection aCon;
       private final nEvent reply;
       
       public RollbackCallback(fBaseConnection aCon, nEvent reply)
       {
           this.reply = reply;
           this.aCon = aCon;
       }
       public void run()
       {
           try
           {
               if (aCon.isAlive())
               {
                   aCon.write(reply);
               }
           }
           catch (Throwable t)
           {
               fLogger.println(t);
           }
       }
       
   }
	
	/**
	 * Applies a commit or rollback. Without a commit manager, the single EID is committed or
	 * rolled back on the connection's recovery delivery, or else on each async transactional
	 * delivery that belongs to the connection, and the request is echoed. With a manager, the EID
	 * sequence or the single EID is committed or rolled back. A rollback that asks to wait blocks
	 * until republishing ends. The request is written only when it is synchronous and rollbackOK
	 * is false, which every commit leaves it.
	 */
	private static void commitQueue(fBaseConnection con, nQueueTransactionStatus stats, fSubject subject)
	{
		nSynchronous event = stats;

		int requestId = stats.getRequestId();
		
		cChannelList channel = aTlr.get_nChannel(stats.getChannelAttributesId());

		if (channel != null)
		{
			if (channel.check(con.getSubject(),nChannelList.CHANNEL_POP,false))
			{					
				//look for a commit queue registered for this 
				//queue for this connection id
				nQueueCommitManager commitQueue = channel.getCommitManager(con);
				
				// Shared named subscribers keep their commit manager on the shared queue, so a
				// nameId other than -1 triggers that second lookup.
				if (commitQueue == null && stats.getNameId() != -1) 
				{
				   nNamedSubscriber nSub = channel.getNamedManager().find(stats.getNameId());
				   if (nSub != null)
				   {
				      if (nSub.isShared())
				      {
				         cChannelList sharedQueue = aTlr.get_nChannel(nSub.getSharedQueueID());
		               if (sharedQueue != null)
		               {
		                  commitQueue = sharedQueue.getCommitManager(con);
		               }
				      }
				   }
				}
				
				if (commitQueue == null)
				{
					synchronized (channel)
					{
						// no commit manager, so use the recovery connection or the queue deliveries
						Object qdel = channel.getRecoveryConnection(con);
						// A recovery connection takes priority over parked deliveries; only an
						// nAsyncTransactionQueueDelivery acts on the EID, and any other type does
						// nothing.
						if (qdel != null)
						{
							if (qdel instanceof nAsyncTransactionQueueDelivery)
							{

								nAsyncTransactionQueueDelivery mcd = (nAsyncTransactionQueueDelivery) qdel;
								if (stats.isCommitted())
								{
									mcd.commit(stats.getEid());
									if (cConstants.debug)
									{
										fLogger.println("Committed eid " + stats.getEid() + " on queue " + channel.getName() + " [QueueRecovery]");
									}

								}
								else
								{
									mcd.rollback(stats.getEid());
									if (cConstants.debug)
									{
										fLogger.println("Rollback eid " + stats.getEid() + " on queue " + channel.getName() + " [QueueRecovery]");
									}
								}
							}
						}
						else
						{
							// Each parked async transactional delivery whose connection id
							// matches, ignoring case, gets the commit or rollback.
							for (int i = 0; i < channel.getQueueRequestsSize(); i++)
							{
								final nConnectionDelivery requestDel = channel.getQueueDelivery(i);
								if (requestDel instanceof nAsyncTransactionQueueDelivery)
								{
									nAsyncTransactionQueueDelivery mcd = (nAsyncTransactionQueueDelivery) requestDel;
									if (mcd.getConnection().getID().equalsIgnoreCase(con.getID()))
									{
										if (stats.isCommitted())
										{
											mcd.commit(stats.getEid());
											if (cConstants.debug)
											{
												fLogger.println("Committed eid " + stats.getEid() + " on queue " + channel.getName() + " [QueueDelivery]");
											}
										}
										else
										{
											mcd.rollback(stats.getEid());
											if (cConstants.debug)
											{
												fLogger.println("Rollback eid " + stats.getEid() + " on queue " + channel.getName() + " [QueueDelivery]");
											}
										}
									}

								}
							}
						}
					}
				}
				else
				{
				    
				    boolean rollbackOK = false;
				    
					synchronized (channel)
					{
						if (stats.isCommitted())
						{
						   if (stats.commitEidSeq())
                     {
                        commitQueue.commit(stats.getEIDSequence(),stats.isAckIndividual());
                     }
						   else
						   {
						      commitQueue.commit(stats.getEid());
						   }
							
						}
						else
						{
						   // The callback carries the request itself as the reply.
						   RollbackCallback rbCallback = new RollbackCallback(con,event);
                     if (stats.commitEidSeq())
                     {
                        rollbackOK = commitQueue.rollback(stats.getEIDSequence(),stats.isAckIndividual(),rbCallback);
                     }
						   else
						   {
						      rollbackOK = commitQueue.rollback(stats.getEid(),rbCallback);
						   }							
						}
						// wake any thread waiting on the channel
						channel.notify();
					}
					// waited only feeds the debug message; it adds 100 per sleep, so three polls
					// give 300.
					long waited = 0;
					// Both waits poll every 100 ms after the channel lock is released and have no
					// time limit; an interrupt is ignored and polling continues.
					if (!stats.isCommitted() && stats.isWait())
					{
					   //busy wait for re-publishing to complete
					   while (commitQueue.isRepublishing())
					   {
					      try
					      {
					         Thread.sleep(100l);
					         waited+=100l;
					      }
					      catch (InterruptedException e)
					      {
					         //ignore
					      }
					   }
					   
					   //need to block until the republisher is empty if this is a rollback
					   while (commitQueue.getRepublisherStoreSize() > 0l)
					   {
					      try
                     {
                        Thread.sleep(100l);
                        waited+=100l;
                     }
                     catch (InterruptedException e)
                     {
                        //ignore
                     }
					   }
					}
					if (!stats.isCommitted() && stats.isWait() && cConstants.debug)
					{
					   fLogger.println("Rollback eid "+ stats.getEid() +" on queue "+channel.getName()+" [QueueCommitManager:](wait="+waited+")");
					}
					try
					{
					   if (!rollbackOK && stats.isSynchronous())
					   {
	                  con.write(event);
					   }
					}
					catch (Throwable t)
					{
					}
					// Returning here keeps the shared write below, used for the no-manager,
					// security and not-found cases, from sending a second reply.
					return;
				}
			}
			else
			{
				// The log and reply name the operation Subscribe although pop permission is what
				// was checked.
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Subscribe" + " <" + channel.getName() + ">");
				event = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Subscribe", requestId);
			}
		}
		else
		{
			event = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "commit",stats.getRequestId());
		}
		try
		{
			con.write(event);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Returns a page of stored events starting at the request's index without removing them.
	 * Events are skipped when subject filtering blocks the connection or the selector does not
	 * match. A selector that fails to parse is ignored, so every event passes it. The request is
	 * then filled with the page, the next index and a hasMore flag, and written back.
	 */
	private static void peekQueue(nRequestHandler sourceHandler, fBaseConnection con, nPeekQueue peek, fSubject subject)
	{
		final nPeekQueue event = peek;
		int requestId = peek.getRequestId();
		cChannelList channel = aTlr.get_nChannel(peek.getChannelAttributesId());
		nSynchronous reply = null;
		if (channel != null)
		{
			if (channel.check(con.getSubject(),nChannelList.CHANNEL_SUB,false))
			{
            if (sourceHandler != null && sourceHandler instanceof cUserRequestHandler)
            {
               cUserRequestHandler urh = (cUserRequestHandler)sourceHandler;
               urh.getClientStoreMapping().registerInterest(channel);
            }
            final String selector = peek.getSelector();
            fFilter readFilter = null;
            if (selector != null)
            {
               try
               {
                  if (selector.trim().length()>0)
                  {
                     readFilter = (new MessageFilter(selector)).createFilter();
                  }
               }
               catch (Exception ex)
               {
                  //ignore
               }
            }
				nPublished[] events;
				int j = 0;				
				int returnCount = 0;
				boolean more = true;
				
				synchronized (channel)
				{
					int numberOfEvents = peek.getWindowSize();
					if (numberOfEvents <= 0)
					{
						numberOfEvents = (int)channel.getEventManager().getNoEvents();
					}
					
					// The page size is the window, or the store's event count when the window is 0
					// or less, capped at 100. A window of 0 on a store of 250 becomes 250, then
					// 100, and the capped size is written back to the request.
					if (numberOfEvents > 100)
					{
					   numberOfEvents = 100;
					   peek.setWindowSize(numberOfEvents);
					}
					events = new nPublished[numberOfEvents];
					returnCount = 0;
					final nPublished[] outputArray = new nPublished[numberOfEvents];						
					long indx = peek.getIndex();
	            
					while (more)
					{
						// Each pass reads a chunk from indx and then moves indx past the chunk's
						// last EID; the loop stops when the page fills or a read returns nothing.
						j = channel.getEvents(indx, events);
						for (int i = 0; i < j; ++i)
						{					
							final nPublished temp = events[i];
							final nSubjectFiltering filt = new nSubjectFiltering(temp);
							if (!filt.canSend(con))
							{
								continue;
							}
							boolean pass = true;							
							if (readFilter != null)
							{
								// Protobuf dictionaries are allocated only for headers of message
								// type 6, and only around the match.
								boolean hasMessageAttributes = temp.getHeader()!=null && temp.getHeader().getMessageType()==6;
								if (hasMessageAttributes && cProtobufConfig.enabled)
								{
									ProtobufCacheLookup.getCache(channel.getAttributes().getUniqueId()).allocateProtobufDict(temp);
								}
								pass = readFilter.isMatch(temp);
								if (hasMessageAttributes && cProtobufConfig.enabled)
								{
									ProtobufCacheLookup.getCache(channel.getAttributes().getUniqueId()).deallocateProtobufDict(temp);
								}
							}
							if (!pass)
							{
								continue;
							}
							outputArray[returnCount]= temp;
							returnCount++;
							if (returnCount == outputArray.length)
							{
								more = false;
								break;
							}
						}
						if (j == 0)
						{
							// No more events
							more = false;
						}
						else
						{
							indx = events[j - 1].getEID() + 1;
						}
					}
					
					final nPublished[] output;
					
					if (returnCount < outputArray.length)
					{
						output = new nPublished[returnCount];
						System.arraycopy(outputArray, 0, output, 0, returnCount);
					}
					else
					{
						output = outputArray;
					}
					events = output;
					
					if(events != null && events.length > 0)
					{ 
						// The next index is one past the last returned EID, cast to int, e.g. 41
						// gives 42; with nothing returned it is indx plus the final read's count
						// of 0, so it stays where scanning ended.
						peek.setIndex((int)events[events.length-1].getEID()+1);
					}
					else
					{
						// the next index is past the last events read
						peek.setIndex((int)indx+j);
					}
					
					if (channel != null && channel.getEventManager() != null)
					{
	                  if ( channel.getEventManager().getNoEvents() == 0 )
	                  {
	                     peek.setHasMore(false);
	                  }
	                  else
	                  {
	                     // hasMore holds while the index minus one is below the last stored key:
	                     // index 42 with last key 50 gives true, and with last key 41 gives false.
	                     peek.setHasMore((peek.getIndex() - 1) < (channel.getEventManager().getLastStoredKey()));
	                  }
					}
					else
					{
					   peek.setHasMore(false);
					}

					peek.setWindow(events);

					reply = event;
				}
			}
			else
			{
				fLogger.log.report(fLogger.sSecurity, "SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Peek" + " <" + channel.getName() + ">");
				reply = new nSecurity("SECURITY: No privilege for attempted operation:" + subject.toString() + " Operation : Peek", requestId);
			}
		}
		else
		{
			reply = new nExceptionEvent(nExceptionFactory.nChannelNotFound, "subscribe",peek.getRequestId());
		}
		try
		{
			// A sub-connection set on the request receives the reply instead of the requesting
			// connection; a failed write is ignored.
			final fBaseConnection sCon = event.getSubConnection(); 
			if (sCon != null)
			{
				sCon.write(reply);
			}
			else
			{
				con.write(reply);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	
}
