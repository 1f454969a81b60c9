/*
 * Delivers stored queue events one at a time to a single queue delivery, as a recovery task run by
 * a scheduler through execute and reQueue. execute works under the channel lock. It takes an event
 * from the priority list when one is usable, or else reads from the recovery EID, then writes it
 * through the delivery with subject filtering and purges it from the queue once it is accepted.
 * reQueue, also under the channel lock, ends recovery when the queue is drained, empty or its
 * connection is dead, and hands the delivery back to the channel as a normal queue delivery. It
 * stops rescheduling on abort, pause, a closed delivery or a blocked connection.
 */
package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.io.fFilterConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nAsyncTransactionQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nSubjectFiltering;
import com.zalvavio.nirvana.server.store.nQueueEventManager;

public final class nQueueRecoveryTask implements fTask
{

	private final nRecoveryData myData; 
		
	public nQueueRecoveryTask(nRecoveryData theRecoveryData)
	{
		myData = theRecoveryData;
	}

	@Override
	public boolean reQueue()
	{
		synchronized(myData.channel)
		{
			boolean reQueue = true;
			// Finished when the EID reaches the last key and no stored event waits there, the
			// queue is empty or the connection is dead. After a rejected event the EID is the next
			// one to look at, which an event published since then may hold. If the async commit
			// window is exceeded, recovery pauses. Otherwise the delivery goes back to the channel
			// as a normal queue delivery.
			if ((myData.getEid() >= myData.channel.getEventManager().getLastKey() && myData.channel.getEvent(myData.getEid()) == null) || (myData.channel.getEventManager().getNoEvents() == 0) || (myData.con.isAlive() == false))
			{
				fLogger.log.report(fLogger.sInformative, "Recovery: Finished recovery on Queue " + myData.channel.getName() + " for subject ");
				reQueue = true;
				// A full async commit window pauses recovery instead of finishing it, so the
				// delivery is not handed back yet.
				if((myData.delivery instanceof nAsyncTransactionQueueDelivery) && (((nAsyncTransactionQueueDelivery)myData.delivery).getCommitManager().exceededWindow()))
				{
					// Pause while the commit window is exceeded.
					myData.isPaused  = true;
					reQueue = false;
				}
				// Finishing detaches the recovery and returns the delivery to the channel, and
				// reQueue is cleared so the task does not run again.
				if (reQueue)
				{
					myData.isFinished = true;
					nRecoveryUtils.removeEntry(myData);
					myData.channel.removeRecoveryConnection(myData.delivery);
					myData.channel.addQueueDelivery(myData.delivery);
					reQueue = false;
				}
			}
			if(myData.delivery instanceof nQueueDelivery)
			{
				// A closed delivery ends recovery without being handed back.
				if(((nQueueDelivery)myData.delivery).isClosed())
				{
					reQueue = false;
					myData.isFinished = true;
					myData.channel.removeRecoveryConnection(myData.delivery);
					nRecoveryUtils.removeEntry(myData);
				}
			}
			
			if ((!cConstants.sCanRunFlag) || (!myData.contRecovery))
			{
				if (fLogger.canLog(fLogger.sInformative))
				{
					fLogger.log.report(fLogger.sInformative, "Recovery: Requested abort for " + " " + myData.channel.getName());
				}
				reQueue = false;
			}

			if (myData.isPaused)
			{
				reQueue = false;
			}

			// Every path that stops rescheduling clears isScheduled.
			if (reQueue == false)
			{
				myData.isScheduled = false;
			}
			
			// A connection that would block stops the task and reports the delivery's queue as
			// full.
			if (reQueue && myData.con.wouldBlock())
			{
				myData.isScheduled = false;
				((nQueueDelivery)myData.delivery).queueFull(-1);
				reQueue = false;
			}
			return reQueue;
		}
	}
	
	
	/**
	 * Fills eArray with stored events named by priorityList, in list order, up to the array
	 * length; missing keys are logged and skipped, and a filtering connection keeps only events
	 * its filter accepts. With the one-slot array from execute, the first usable priority event
	 * wins.
	 */
	private int checkPriorityQueue(Object[] eArray, long[] priorityList)
	{
		int idsFound = 0;
		out: for(int p = 0; p < priorityList.length; p++)
		{
			if(idsFound >= eArray.length)
			{
				break out;
			}
			
			nEvent event = myData.channel.getEvent(priorityList[p]);
			if(event != null)
			{
				if(myData.con instanceof fFilterConnection)
				{
					if(((fFilterConnection)myData.con).checkEvent(event))
					{						
						eArray[idsFound] = event;
						idsFound++;
					}
				}
				else
				{
					eArray[idsFound] = event;
					idsFound++;
				}
			}
			else
			{
				fLogger.println(fLogger.sLog, "Priority queue ignoring " + priorityList[p]);
			}
		}
		return idsFound;
	}
	public void execute()
	{
		if (!myData.contRecovery | myData.isPaused | myData.con.wouldBlock())
		{
			return;
		}

		try
		{
			int events = 0;
			if (fLogger.canLog(fLogger.sInformative))
			{
				fLogger.log.report(fLogger.sInformative, "Recovery: Processing for " + myData.getEid());
			}
			long start = System.currentTimeMillis();
			synchronized(myData.channel)
			{
				// An empty store skips the loop and leaves the EID unchanged.
				if (myData.channel.getNumberOfEvents() > 0)
				{					
					Object[] eArray = new Object[1];
					int numEvents;
					do
					{
						// Records the count and returns once the EID passes the last EID, the
						// connection dies, recovery pauses, the queue empties or the connection
						// would block.
						if (!(myData.getEid() < myData.channel.getLastEID() + 1 && myData.con.isAlive() && !myData.isPaused && myData.channel.getEventManager().getNoEvents() != 0) || (myData.con.wouldBlock()))
						{
							fLogger.println(fLogger.sInformative, "Sent " + events + " events in recovery, in " + (System.currentTimeMillis() - start) + "ms");
							myData.channel.updateEventsConsumed(events);
							return;
						}

						numEvents = 0;
						boolean checkPQ = false;
						// Priority events come first, and the read falls back to the EID when none
						// is usable; checkPQ keeps priority events from moving the EID, so the EID
						// keeps tracking the sequential read.
						long[] priorityList = ((nQueueEventManager)myData.channel.getEventIndexManager()).getPriorityList();
						if(priorityList != null)
						{
							numEvents = checkPriorityQueue(eArray,priorityList);
							checkPQ = true;
						}
						
						if(numEvents == 0)
						{
							checkPQ = false;
							numEvents = myData.channel.getEvents(myData.getEid(), eArray);
						}
						for (int i = 0; i < numEvents; i++)
						{
							if (myData.isPaused)
							{
								break;
							}

							nPublished event = (nPublished) eArray[i];
							if (event == null)
							{
								fLogger.println(fLogger.sLog, "Recovery returned " + numEvents + " events, yet event in the array[" + i + "] is null");
								return;
							}
							if(myData.delivery instanceof nQueueDelivery)
							{
								nQueueDelivery del = (nQueueDelivery)myData.delivery;
								if(del.isClosed())
								{
									myData.channel.updateEventsConsumed(events);
									return;
								}
								if(del instanceof nAsyncTransactionQueueDelivery)
								{
									if(((nAsyncTransactionQueueDelivery)del).getCommitManager().exceededWindow())
									{
										myData.channel.updateEventsConsumed(events);
										return;
									}
								}
							}
							nSubjectFiltering filter = new nSubjectFiltering(event);
							if (!myData.con.wouldBlock())
							{
								// A non-zero write result counts as accepted: the event is purged
								// from the queue and the EID stays on its key. A zero result moves
								// the EID past the event, so the next read skips it.
								if (myData.delivery.write(event, filter, -1) != 0)
								{
									myData.channel.purgeEvents(event.getEID(), event.getEID(), null);
									if(!checkPQ)
									{
										myData.setEid(event.getEID());
									}
									events++;
								}
								else
								{
									if(!checkPQ)
									{
										myData.setEid(event.getEID() + 1);
									}
								}
							}
							// With no outstanding queue requests the for loop ends, and the do
							// loop reads again unless the exit check stops it.
							if(myData.channel.getQueueRequestsSize() == 0)
							{
								break;
							}
						}
					}
					while(numEvents != 0);
					// Reached when a read returns nothing; the EID is set to the last EID.
					myData.setEid(myData.channel.getLastEID());
				}
			}
		}
		catch (OutOfMemoryError error)
		{
			fBaseApplication.getApplication().memoryError("QueueRecoveryTask raised an OutOfMemoryException");
			fMemoryManager.getInstance().handleOutOfMemoryException(error);
		}
		catch (Exception ex)
		{
			fLogger.log.report(fLogger.sFailure, "Recovery: Failed with exception " + ex.getMessage());
			fLogger.log.report(fLogger.sFailure, ex);
			// After a failure the EID jumps past the last key, so the next reQueue ends recovery.
			myData.setEid(myData.channel.getEventManager().getLastKey() + 1);
		}
	}
}
