/*
 * Replays one cluster store's events over a recovery connection in fixed-size batches, run by a
 * task scheduler through execute and reQueue. Each execute run works under the channel lock. It
 * lets nStoreRecoveryHelper fill a recovery context from the remote status list, then picks the
 * window, key-list, bitset or end-of-store path to load the shared event array. It then sends each
 * event and moves the EID in the shared nRecoveryData past it. reQueue, locked on that data,
 * decides whether another run follows: it stops on finish, pause, abort or a blocked connection,
 * and it pushes a stalled EID past the last EID. Recovery ends once the EID passes the last stored
 * key, and a store-status event is then written.
 */
package com.zalvavio.nirvana.server.recovery;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecoveryContext;
import com.zalvavio.nirvana.server.cluster.recovery.nStoreRecoveryHelper;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.events.nStoreStatus;

public class nClusterStoreRecoveryTask implements fTask
{

	/**
	 * Shared recovery state: the connection, the channel, the current EID and the flags that both
	 * execute and reQueue read and set.
	 */
	private final nRecoveryData myData;

	/**
	 * When true, execute reads the channel's last EID of interest and drops events below it on
	 * JMS-engine channels in normal mode; being static, it applies to every instance.
	 */
	public static boolean sCheckForJMSEngine = true;
	
	private boolean endOfStore = false;
	
	/**
	 * One batch of events, sized by the daemon's block size; it is reused across runs and each
	 * slot is cleared as execute reads it, so no event carries into the next batch.
	 */
	private final Object[] eventArray = new Object[cRecoveryDaemon.getBlockSize()];
	/**
	 * Long event keys from the remote side; processArray consumes them from myContext.myIndex, and
	 * the helper searches them while the context is inactive.
	 */
	private final Vector<Object> remoteStatus;
	
	private final nStoreRecoveryContext myContext;
	
	/**
	 * Stall detection: execute increments runCount each run, and reQueue resets it whenever the
	 * EID differs from lastEID.
	 */
	private int runCount = 0;
	private long lastEID = 0;
	
	private final nBlockedConnectionTask myBlockedHandler;
	
	/**
	 * Key of the last event handed to the connection, or -1 before any; it lets execute skip a key
	 * read twice, as when processEndOfStore reads from one before the EID.
	 */
	private long myLastSentEID = -1;
	nClusterStoreRecoveryTask(nRecoveryData theInfo, Vector<Object> aRemoteStatus)
	{
		myData = theInfo;
		remoteStatus = aRemoteStatus;		
		
		myContext = new nStoreRecoveryContext();
		// Registered on the connection by reQueue when a write would block.
		myBlockedHandler = new nBlockedConnectionTask(myData, this);
		
		if(fLogger.canLog(fLogger.sInformative))
		fLogger.log.report(fLogger.sInformative,  "Starting recovery for " + myData.channel.getName() + ", First EID: " + myData.channel.getFirstEID() + ", Last EID: " + myData.channel.getLastEID() + " with " + myData.channel.getNumberOfEvents() + " events.");
		
	}

	private static boolean sendEvent(fBaseConnection con, nEvent event) throws Exception
	{
		return con.write(event);
	}


	@Override
	public boolean reQueue()
	{
		// Locks the recovery data so the flag checks and changes below are not interleaved with
		// another holder of the same lock.
		synchronized (myData)
		{
			if (myData.isFinished)
			{
				if (!myData.channel.isHidden())
				{
					fLogger.log.report(fLogger.sInformative, "Recovery: Finished recovery on Store " + myData.channel.getName());
				}
				return false;
			}

			if (cConstants.sCanRunFlag && myData.contRecovery)
			{
				synchronized(myData)
				{
					if (myData.isPaused)
					{
						myData.isScheduled = false;
						return false;
					}
				}
				
				// A connection that would block unschedules the task and marks it blocked, and
				// nBlockedConnectionTask is given to the connection as its reconnection handler.
				if(myData.con.wouldBlock())
				{
					myData.isScheduled = false;
					myData.con.addReconnectionHandler(myBlockedHandler);
					myData.isBlocked = true;
					return false;
				}

				// runCount counts the runs since the EID last changed. After more than 10 runs
				// with the EID unchanged, the EID moves to last EID + 1, so the next run ends the
				// store.
				if (lastEID == myData.getEid())
				{
					// Stuck on the same EID for too many runs, skip to the end of the store.
					if (runCount > 10)
					{
						myData.setEid(myData.channel.getLastEID() + 1);
						runCount = 0;
					}
				}
				else
				{
					lastEID = myData.getEid();
					runCount = 0;
				}
				return true;
			}

			// Abort path: the server can no longer run or recovery was cancelled, so the
			// connection leaves the channel's recovery set and the daemon entry is dropped.
			myData.channel.removeRecoveryConnection(myData.con);
			nRecoveryUtils.removeEntry(myData);
			return false;
		}
	}

	@Override
	public void execute()
	{
		runCount++;
		long lastEOI = -1;
		if(sCheckForJMSEngine)
		{
			lastEOI = myData.channel.getLastEIDOfInterest();			
		}
		int i = 0;
		int eventsReAdded = 0;
		// The non-short-circuit | evaluates wouldBlock even when an earlier flag already skips the
		// run.
		if (!myData.contRecovery | myData.isPaused | myData.con.wouldBlock())
		{
			return;
		}
		try
		{
			// A destroyed store marks recovery finished and detaches it from the channel and
			// daemon.
			if (!myData.channel.getEventManager().isActive())
			{
				fLogger.println(fLogger.sInformative, "Recovery: Store has been destroyed, exiting recovery");
				myData.isFinished = true;
				if (myData.contRecovery)
				{
					myData.channel.removeRecoveryConnection(myData.con);
					nRecoveryUtils.removeEntry(myData);
				}
			}
			if(fLogger.canLog(fLogger.sInformative))
				fLogger.log.report(fLogger.sInformative, "Recovery: Processing for " + myData.getEid() + " Store:" + myData.channel.getName());
			synchronized(myData.channel)
			{				
				// A new search runs only while the context is inactive and unread remote keys
				// remain; the branch below is chosen from the context state.
				if(!myContext.isActive && myContext.myIndex < remoteStatus.size())
				{
					nStoreRecoveryHelper.searchForMissingEvents(remoteStatus, myContext, myData.channel);
				}
			
				if(myContext.hasWindow)
				{
					i = processWindow(eventArray);
				}
				else if(myContext.hasArray)
				{
					i = processArray(eventArray);
				}
				else if(myContext.bitset != null)
				{
					i = processBitSet(eventArray);				
				}
				else
				{
					// No window, key list or bitset remains, so the batch comes from the store's
					// tail.
					endOfStore = true;
					i = processEndOfStore(eventArray);
				}		
				
				if(fLogger.canLog(fLogger.sInformative))
					fLogger.log.report(fLogger.sInformative, "Recovery: Retrieved " + i + " for Store:" + myData.channel.getName());
			}
			// An empty read at the end of the store pushes the EID past the last EID, which lets
			// the completion check below finish recovery.
			if(i==0)
			{
				if(endOfStore)
				{
					myData.setEid(myData.channel.getLastEID() + 1);
				}
			}
			String out = "";
			// Every slot is read and then cleared; null slots are events removed by the processing
			// methods or the unused tail of the batch.
			for (int cli = 0; cli < eventArray.length; cli++)
			{
				nEvent event = (nEvent) eventArray[cli];
				eventArray[cli] = null;
				if (event != null)
				{
					if (!myData.contRecovery)
					{
						// Record how many events have been sent
						myData.channel.updateEventsConsumed(eventsReAdded);
						return;
					}
					try
					{
						if (event instanceof nPublished)
						{
							nPublished publish = (nPublished) event;
							// Events stored under older channel attributes are restamped with the
							// current attribute id and rewritten in the event manager before
							// sending, and merging is turned off for every recovered event.
							if (publish.getChannelAttributesId() != myData.channel.getAttributes().getUniqueId())
							{
								publish.setChannelAttributesId(myData.channel.getAttributes().getUniqueId());
								myData.channel.getEventManager().updateEvent(publish);
							}
							if (publish.getHeader() != null)
							{
								if (publish.getHeader().isAllowedMerge())
								{
									publish.getHeader().setAllowMerge(false);
								}
							}
						}					
						boolean sendEvent = true;
						// Example: with lastEOI 200, an event with key 150 is not sent but still
						// moves the EID to 151 below.
						if(sCheckForJMSEngine && myData.channel.getAttributes().isUseJMSEngine() && myData.channel.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL)
						{
							if(event.getKey() < lastEOI)
							{
								sendEvent = false;
								if (cConstants.debug)
								{
									out += "[" + event.getKey() + " No Interest]";
								}
							}
						}					
						// Skips a key already sent in the previous batch.
						if(myLastSentEID == event.getKey())
						{
							sendEvent = false;
							if (cConstants.debug)
							{
								out += "[" + event.getKey() + " Sent previous!]";
							}
						}
						if (sendEvent)
						{
							// Recorded before the write, so a key whose write returned false is
							// also skipped if it is read again.
							myLastSentEID = event.getKey();
							if(sendEvent(myData.con, event))
							{
								if (cConstants.debug)
								{
									out += "[" + event.getKey() + "] ";
								}
								// Only successful writes count toward events consumed.
								eventsReAdded++;
							}
							else
							{
								if (cConstants.debug)
								{
									out += "[" + event.getKey() + " Sent failed]";
								}
							}
								
						}
					}
					catch (Exception ex)
					{
						// Any exception while sending ends recovery for this connection after
						// recording what was sent.
						myData.isFinished = true;
						myData.channel.updateEventsConsumed(eventsReAdded);
						myData.channel.removeRecoveryConnection(myData.con);
						fLogger.log.report(fLogger.sFailure, ex);
						return;
					}
					// The EID moves past each event in the batch, whether it was sent, filtered or
					// failed.
					myData.setEid(event.getKey() + 1);
				}
			}
			
			if (cConstants.debug)
			{
				fLogger.println(fLogger.sLog, "Sent via recovery for Store:" + myData.channel.getName() + " : " + out);
			}
			synchronized(myData.channel)
			{
				myData.channel.updateEventsConsumed(eventsReAdded);

				// Done once the EID passes the last stored key: the store status is written and
				// the recovery detached, all under the channel lock.
				if (myData.getEid() > myData.channel.getEventManager().getLastStoredKey())
				{
					sendStoreComplete();
					myData.isFinished = true;
					if (myData.contRecovery)
					{
						myData.channel.removeRecoveryConnection(myData.con);
						nRecoveryUtils.removeEntry(myData);
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// Drops batch references so their memory can be reclaimed before reporting.
			for (int cli = 0; cli < eventArray.length; cli++)
			{
				eventArray[cli] = null;
			}

			fBaseApplication.getApplication().memoryError("ClusterStoreRecoveryTask raised an OutOfMemoryError");
			fMemoryManager.getInstance().handleOutOfMemoryException(e);
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, "Recovery: Failed with exception " + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
			for (int cli = 0; cli < eventArray.length; cli++)
			{
				eventArray[cli] = null;
			}
			myContext.reset();
		}
	}

	/**
	 * Writes a store-status event for the channel to the recovery connection, ignoring the write
	 * result; exceptions pass to execute's handler.
	 */
	void sendStoreComplete() throws Exception
	{
		nStoreStatus status = new nStoreStatus((byte) 3, myData.channel);
		sendEvent(myData.con, status);
		if (cConstants.debug)
		{
			fLogger.println(fLogger.sLog, "Cluster store recovered : " + myData.channel.getName() + " First EID:" + myData.channel.getFirstEID() + " Last EID:"
			        + myData.channel.getLastEID() + " with " + myData.channel.getNumberOfEvents() + " events");
		}
	}
	
	/**
	 * Collects events whose bit is clear, keyed offset + index, until the array is full or the
	 * bitset is exhausted; bitSetIndex persists, so a full array resumes on the next run. Keys
	 * absent from the channel are skipped. Example: offset 100, size 8, with the bits for 102 and
	 * 105 clear, yields events 102 and 105; endEID and the EID then become 108 and the context
	 * resets.
	 */
	private int processBitSet(Object[] eventArray2)
	{
		int eventsFoundInSide = 0;
		while (myContext.bitSetIndex < myContext.bitset.size() && (eventsFoundInSide < eventArray2.length))
		{
			if (!myContext.bitset.get(myContext.bitset.getOffset() + myContext.bitSetIndex))
			{
				eventArray2[eventsFoundInSide] = myData.channel.getEvent(myContext.bitset.getOffset() + myContext.bitSetIndex);
				if (eventArray2[eventsFoundInSide] != null)
				{
					eventsFoundInSide++;
				}
			}
			myContext.bitSetIndex++;
		}
		// We have processed the whole bitset, move on
		if (myContext.bitSetIndex == myContext.bitset.size())
		{
			myContext.endEID = myContext.bitset.getOffset() + myContext.bitset.size();
			myData.setEid(myContext.bitset.getOffset() + myContext.bitset.size());
			myContext.reset();
		}
		return eventsFoundInSide;		
	}

	/**
	 * Walks the batch read from the EID against remote keys from myIndex, with myContext.size keys
	 * left to match. An equal key is removed, a smaller key is kept, and a larger key advances to
	 * the next remote key; once size reaches 0 the remaining events are removed. Example: events
	 * 10, 11, 12, 13 against remote keys 11 and 13 keep 10 and 12. The returned count subtracts
	 * only events removed after the list ran out.
	 */
	private int processArray(Object[] vals)
	{
		int numEvents = myData.channel.getEvents(myData.getEid(), vals);
		
		// With the remote list used up, nothing is returned and the end-of-store path takes over
		// on later runs.
		if(myContext.myIndex >= remoteStatus.size())
		{
			myContext.myIndex++;
			endOfStore = true;
			return 0;
		}
		long nextIDPlus1 = ((Long)remoteStatus.elementAt(myContext.myIndex));
		int idsFound = 0;
		out: for (int ey = 0; ey < numEvents;)
		{
			nEvent event = (nEvent) vals[ey];
			if(myContext.size == 0)
			{
				vals[ey] = null;
				idsFound++;
				ey++;
				continue out;
			}
			if(event.getKey() == nextIDPlus1)
			{
				vals[ey] = null;
				ey++;
				myContext.myIndex++;
				myContext.size--;
				if(myContext.size > 0)
				{
					nextIDPlus1 = (Long) remoteStatus.elementAt(myContext.myIndex);
				}
			}
			else if(event.getKey() < nextIDPlus1)
			{
				ey++;
			}
			else
			{
				myContext.myIndex++;
				myContext.size--;
				if(myContext.size > 0)
				{
					nextIDPlus1 = (Long) remoteStatus.elementAt(myContext.myIndex);
				}
			}
		}
		
		// When the list ran out within this batch, the context resets and endEID gets the last
		// remote key, while the post-increment leaves the EID one past it.
		if(idsFound != 0)
		{
			myContext.reset();
			myContext.endEID = nextIDPlus1++;
		}
		
		myData.setEid(nextIDPlus1);
		return numEvents - idsFound;
	}

	/**
	 * Handles a window of keys up to endEID. Events above endEID, and those above startEID within
	 * it, are removed, and each event up to endEID moves the EID past itself. On the first pass at
	 * the store start, the EID begins one below the first stored key and startEID becomes endEID,
	 * so every stored key up to endEID is kept: first key 100 and endEID 120 keep 100 through 120.
	 * An empty result moves the EID to endEID + 1 and resets the context.
	 */
	private int processWindow(Object[] eventArray2)
	{
		// Without a window end, the start is taken as the first stored key.
		if(myContext.endEID == -1)
		{
			myContext.startEID = myData.channel.getEventManager().getFirstStoredKey();
		}
		if(myContext.startEID == myData.channel.getEventManager().getFirstStoredKey())
		{			
			if(myContext.startOfStore)
			{
				myContext.startOfStore = false;
				--myContext.startEID;
				myData.setEid(myContext.startEID);
				myContext.startEID = myContext.endEID;
				if (cConstants.debug)
				{
					fLogger.println(fLogger.sLog, "Setting myData.eid to " + myData.getEid());
				}
			}
			else
			{
				// A window at the store's first key after its first pass deactivates the context,
				// so the next run can search again.
				myContext.isActive = false;
			}
		}
		else if(myContext.startEID < myData.channel.getEventManager().getFirstStoredKey())
		{
			// Events below the window start have left the store, so the window is skipped by
			// jumping the EID to its end.
			myData.setEid( myContext.endEID);
			myContext.reset();
			return 0;
		}
		
		if(myData.channel.getEventManager().size() == 0)
		{
			myContext.reset();
		}
		int numEvents = myData.channel.getEvents(myData.getEid(), eventArray2);
		int idsFound = 0;		
		if (cConstants.debug)
		{
			fLogger.println(fLogger.sLog, "Processing window, From:" + myData.getEid() + " to " + myContext.endEID);
		}
		for (int ey = 0; ey < numEvents; ey++)
		{
			nEvent event = (nEvent) eventArray2[ey];
			if (event.getKey() <= myContext.endEID)
			{
				myData.setEid(event.getKey() + 1);
				if (event.getKey() > myContext.startEID)
				{
					eventArray2[ey] = null;
					idsFound++;
				}
			}
			else
			{
				if (cConstants.debug)
				{
					fLogger.println("Clearing " + event.getKey() + " > " + myContext.endEID );
				}
				eventArray2[ey] = null;
				idsFound++;
			}
		}
		int finalCount = numEvents-idsFound;
		if (cConstants.debug)
		{
			fLogger.println(fLogger.sLog, "Processing window," + myContext.endEID + " found:" + finalCount);
		}
		if(finalCount == 0)
		{						
			myData.setEid(myContext.endEID+1);
			myContext.reset();
		}
		return finalCount;
	}

	/**
	 * Reads from one before the EID; the myLastSentEID check in execute skips that key if it was
	 * the last one sent.
	 */
	private int processEndOfStore(Object[] eventArray2)
	{
		return myData.channel.getEvents(myData.getEid()-1, eventArray2);
	}

}
