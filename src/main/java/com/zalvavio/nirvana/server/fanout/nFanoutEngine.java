package com.zalvavio.nirvana.server.fanout;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.concurrent.atomic.AtomicLong;

/** nFanoutEngine Base class for all fanout engines
 */
public abstract class nFanoutEngine extends nFanoutBase
{
	private final static String sFanoutTime = "nrvfanout.time";
	private final static String sFanoutUser = "nrvfanout.user";
	private final static String sFanoutHost = "nrvfanout.host";
	private final static String sFanoutChannel = "nrvfanout.channel";
	private final static String sFanoutEID = "nrvfanout.eid";
	private final static String sFanoutRecovery = "nrvfanout.recovery";

	/** The channel we are distributing on */
	protected final cChannelList myChannel;
	/** The handler for full queues */
	protected final nQueueFullHandler myHandler;
	/** The length of the delay */
	protected AtomicLong myDelayTime = new AtomicLong(0L);
	/** How long it took to deliver */
	protected long myFanoutTime;
	private String myFanoutArchiveName = null;
	private cChannelList myFanoutArchive;
	protected Vector myInterceptors;

	/** Constructor with default queue full handler
	* @param aChannel The channel we are distributing on
	*/
	public nFanoutEngine(cChannelList aChannel)
	{
		myChannel = aChannel;
		myHandler = new nDefaultQueueFullHandler(myChannel);
		myFanoutTime = 0L;
		// The archive target name comes only from the FanoutArchiveTarget metadata key. Without
		// it, isFanoutArchive is false. A null channel is accepted here.
		if (aChannel != null && aChannel.getAttributes().getMetaData() != null)
		{
			if (aChannel.getAttributes().getMetaData().containsKey("FanoutArchiveTarget"))
			{
				myFanoutArchiveName = aChannel.getAttributes().getMetaData().getString("FanoutArchiveTarget");
			}
		}
	}
	/** Constructor that allows specification of the queue full handler
	* @param aChannel The channel we are distributing on
	* @param aHandler The queue full handler to use
	*/
	public nFanoutEngine(cChannelList aChannel, nQueueFullHandler aHandler)
	{
		myChannel = aChannel;
		if (aHandler != null)
		{
			myHandler = aHandler;
		}
		else
		{
			myHandler = new nDefaultQueueFullHandler(myChannel);
		}
		// This constructor reads aChannel's attributes directly, so aChannel must not be null.
		if (aChannel.getAttributes().getMetaData() != null)
		{
			if (aChannel.getAttributes().getMetaData().containsKey("FanoutArchiveTarget"))
			{
				myFanoutArchiveName = aChannel.getAttributes().getMetaData().getString("FanoutArchiveTarget");
			}
		}
	}
	/**
	* Returns the delay time and resets it to zero
	*/
	public long getDelayTime()
	{
		// getAndSet drains the delay accumulated by writes since the last call. If two callers
		// poll, each sees only part of it.
		return myDelayTime.getAndSet(0L);
	}
	/**
	* Returns true if we have a FanoutArchiver target
	*/
	public boolean isFanoutArchive()
	{
		return myFanoutArchiveName != null;
	}

	/**
	 * Gets the fanout archive target.
	 *
	 * @return the fanout archive target
	 */
	public cChannelList getFanoutArchiveTarget()
	{
		// The target is looked up by name on first use and cached. While the lookup fails, every
		// call logs and tries again.
		if (myFanoutArchive == null)
		{
			if (!tlr.getInstance().contains_nChannel(myFanoutArchiveName))
			{
				fLogger.log.report(fLogger.sFailure, "FanoutArchiveTarget: Unable to find a channel/queue called " + myFanoutArchiveName);
			}
			else
			{
				myFanoutArchive = tlr.getInstance().get_nChannel(myFanoutArchiveName);
			}
		}
		return myFanoutArchive;
	}

	/**
	 * Stores a persistent copy of the event on the archive target, tagged with the connection's
	 * user and host, the source channel and the source EID. Returns the stored copy, or null when
	 * there is no target or any step throws.
	 */
	protected nPublished fanoutArchive(fBaseConnection aConn, nPublished anEvent, cChannelList aChannel)
	{
		if (getFanoutArchiveTarget() == null)
		{
			fLogger.log.report(fLogger.sFailure, "FanoutArchiver channel/queue could not be found, will not archive fanout");
			return null;
		}
		try
		{
			// Build the archived record on a clone so the original keeps its channel id, EID and
			// dictionary for normal delivery.
			nPublished myEvent = (nPublished) anEvent.getClone();
			myEvent.setId(anEvent.getId());
			myEvent.setChannelAttributesId(getFanoutArchiveTarget().getAttributes().getUniqueId());
			if (myEvent.getDictionary() == null)
			{
				myEvent.setDictionary(new fEventDictionary());
			}
			else
			{
				// Copy into a new dictionary so the fanout keys below are added only to the
				// archived copy's own dictionary.
				fEventDictionary copy = new fEventDictionary();
				copy.copy(myEvent.getDictionary(), true);
				myEvent.setDictionary(copy);
			}
			myEvent.getDictionary().put(sFanoutTime, fTimer.currentTimeMillis());
			myEvent.getDictionary().put(sFanoutUser, aConn.getSubject().getUser());
			myEvent.getDictionary().put(sFanoutHost, aConn.getSubject().getHost());
			myEvent.getDictionary().put(sFanoutChannel, aChannel.getName());
			// Records the source channel's EID before the copy is given a new one from the target
			// below.
			myEvent.getDictionary().put(sFanoutEID, anEvent.getEID());
			myEvent.getDictionary().put(sFanoutRecovery, false);
			if (anEvent.getHeader() != null)
			{
				myEvent.setHeader(anEvent.getHeader().getClone());
			}
			// The copy takes its EID from the target's own sequence, not from the source channel.
			myEvent.setEID(getFanoutArchiveTarget().getNewEventId());
			myEvent.setPersistant(true);
			getFanoutArchiveTarget().storeEvent(myEvent);
			return myEvent;
		}
		catch (Exception e)
		{
			fLogger.log.report(fLogger.sFailure, "Error during fanout archiving :" + e.getMessage());
			fLogger.log.report(fLogger.sFailure, e);
			return null;
		}
	}

	/**
	* Returns the amount of time it took to perform the last fanout
	* @return the time taken in milliseconds
	*/
	public long getFanoutTime()
	{
		// myFanoutTime is held in nanoseconds. Integer division truncates, e.g. 2,500,000 gives 2
		// ms.
		return myFanoutTime / 1000000;
	}
	/** Write an event to the fanout engine
	* @param anEvent The event to write
	* @return The number of endpoints that had interest in the event
	*/
	public int write(nPublished anEvent)
	{
		// Defaults to no filter and single-consumer dispatch.
		return write(anEvent, null, true);
	}
	/** Write an event to the fanout engine
	* @param anEvent The event to write
	* @param singleMode Should this event be dispatched to only one consumer
	* @return The number of endpoints that had interest in the event
	*/
	public int write(nPublished anEvent, boolean singleMode)
	{
		return write(anEvent, null, singleMode);
	}
	/** Write an event to the fanout engine
	* @param anEvent The event to write
	* @param aFilter A filter to decide which receivers get the event
	* @param singleMode Should this event be dispatched to only one consumer
	* @return The number of endpoints that had interest in the event
	*/
	abstract protected int write(nPublished anEvent, nFilterEvent aFilter, boolean singleMode);
	/** Called when the connection's queue is full
	* @param aConn The client connection that has the full queue
	* @param anEvent The last event that they failed to get
	*/
	protected void handleQueueFull(fBaseConnection aConn, nPublished anEvent)
	{
		if (myHandler != null)
		{
			myHandler.handleQueueFull(aConn, anEvent);
		}
	}
	/** Removes all snapshot messages from the engine */
	public void removeSnapshots()
	{
	}
	/** Removes the specified connection from the disconnected list as it has reconnected
	* @param aConn The disconnected connection
	*/
	public void removeDisconnectedConnection(fBaseConnection aConn)
	{
	}
}
