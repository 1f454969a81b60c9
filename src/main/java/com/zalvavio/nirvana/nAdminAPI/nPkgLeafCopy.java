/*
 * Copies a channel's events into a new channel on a destination realm, keeping event ids aligned
 * with the source. A constructor finds the source channel through the leaf's realm session and
 * prepares the destination attributes under the new name. It then either creates an empty
 * destination at once or subscribes to the source from eid 0. go receives each source event,
 * creates the destination on the first one, publishes events in transactions, fills and purges
 * gaps in the eid sequence, and reports progress to an optional nCommandStatus. Completion, abort
 * and publish failure all end in markCompleted, which releases a caller blocked in
 * waitForComplete.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nTransaction;
import com.zalvavio.nirvana.client.nTransactionAttributes;
import com.zalvavio.nirvana.client.nTransactionFactory;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

final class nPkgLeafCopy implements nEventListener, Observer
{

	/**
	 * Copies TTL, max events, type and mode from the source attributes and applies the new name.
	 * An empty source gets its destination created here through the realm node. Any failure,
	 * including one rethrown by waitForComplete, becomes an nUnsupportedCopyException carrying its
	 * message.
	 */
	public nPkgLeafCopy(nRealmNode toRealm, nLeafNode from, String newName, boolean wait, nACL acl, nCommandStatus stat) throws nUnsupportedCopyException
	{
		lastEid = -1L;
		currentEid = 0L;
		lastKnownChanEid = 0L;
		missedEvents = 0L;
		events = new Vector();
		myDestRealm = null;
		sourceChannel = null;
		myDestChannel = null;
		channelAttributes = null;
		transactionAttributes = null;
		transaction = null;
		channelAttributes2 = null;
		totalPublished = 0;
		totalHandled = 0L;
		myCommandStatus = stat;
		source = from;
		abort = true;
		try
		{
			myDestRealm = toRealm;
			nNode myNode = source.getParent();
			// Walks up the parents to the enclosing realm node, whose session holds the source
			// channel; the leaf must sit under one.
			for (; !(myNode instanceof nRealmNode); myNode = myNode.getParent());
			sourceChannel = ((nRealmNode)myNode).getSession().findChannel(source.getAttributes());
			channelAttributes = source.getAttributes();
			channelAttributes2 = new nChannelAttributes();
			// setAttributes fills and returns the instance it is given, so the fresh one created
			// above is the one kept.
			channelAttributes2 = setAttributes(channelAttributes, channelAttributes2);
         channelAttributes2.setName(newName);
         // An empty source's copy starts at this eid; a copy of events stops at the last stored one.
         lastKnownChanEid = source.myCurrentNumberOfEvents > 0L ? sourceChannel.getLastStoredEID() : sourceChannel.getLastEID();
         
			if (source.myCurrentNumberOfEvents > 0L)
			{
				// go creates the destination channel when the first event arrives.
				sourceChannel.addSubscriber(this, 0L);
				// Blocks the constructor until go() reports completion, abort or a failed publish.
				if (wait)
					waitForComplete();
			}
		   else if(lastKnownChanEid> -1)
            myDestChannel = ((nChannel) myDestRealm.createChannel(channelAttributes2, lastKnownChanEid, acl).getBase());
		   else 
		      myDestChannel = ((nChannel) myDestRealm.createChannel(channelAttributes2, 0L, acl).getBase());
			
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new nUnsupportedCopyException(e.getMessage());
		}
	}

	/**
	 * Takes caller-supplied destination attributes. Unlike the first constructor, lastKnownChanEid
	 * always comes from the last stored eid, even for an empty source.
	 */
	public nPkgLeafCopy(nRealmNode toRealm, nLeafNode from, String newName, nChannelAttributes chanAtrr, boolean wait, nACL acl, nCommandStatus stat) throws nUnsupportedCopyException
	{
		lastEid = -1L;
		currentEid = 0L;
		lastKnownChanEid = 0L;
		missedEvents = 0L;
		events = new Vector();
		myDestRealm = null;
		sourceChannel = null;
		myDestChannel = null;
		channelAttributes = null;
		transactionAttributes = null;
		transaction = null;
		channelAttributes2 = null;
		totalPublished = 0;
		totalHandled = 0L;
		myCommandStatus = stat;
		source = from;
		abort = true;
		try
		{
			myDestRealm = toRealm;
			nNode myNode = source.getParent();
			for (; !(myNode instanceof nRealmNode); myNode = myNode.getParent());
			sourceChannel = ((nRealmNode)myNode).getSession().findChannel(source.getAttributes());
			// The caller's attributes object is renamed in place and used as is.
			chanAtrr.setName(newName);
			channelAttributes2 = chanAtrr;
			lastKnownChanEid = sourceChannel.getLastStoredEID();
			if (source.myCurrentNumberOfEvents > 0L)
			{
				sourceChannel.addSubscriber(this, 0L);
				if (wait)
					waitForComplete();
			}
		   else if(lastKnownChanEid> -1)
            myDestChannel = ((nChannel) myDestRealm.createChannel(chanAtrr, lastKnownChanEid, acl).getBase());
         else 
            myDestChannel = ((nChannel) myDestRealm.createChannel(chanAtrr, 0L, acl).getBase());
				
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new nUnsupportedCopyException(e.getMessage());
		}
	}

	/**
	 * If a setter throws nBaseClientException, the setters after it are skipped and att2 is
	 * returned with only the values set so far.
	 */
	private static nChannelAttributes setAttributes(nChannelAttributes att, nChannelAttributes att2)
	{
		try
		{
			att2.setTTL(att.getTTL());
			att2.setMaxEvents(att.getMaxEvents());
			att2.setType(att.getType());
			att2.setChannelMode(att.getChannelMode());
		}
		catch (nBaseClientException nBaseClientException)
		{
		}
		return att2;
	}

	/**
	 * Tells the source node it has updated and removes this copy from its observers, so it reacts
	 * to one notification only.
	 */
	public void update(Observable o, Object realm)
	{
		try
		{
			source.hasUpdated();
			source.deleteObserver(this);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Waits on completeObject until completed is set, then rethrows any failure recorded by
	 * failCopy. An exception from wait, such as an interrupt, leaves the loop early.
	 */
	private void waitForComplete() throws Exception
	{
		synchronized (completeObject)
		{
			try
			{
				// Woken by notifyAll in go(), once the last known eid is published, when the copy
				// is aborted, or when a batch could not be published.
				while (!completed)
				{
					completeObject.wait();
				}
			} catch (Exception ex)
			{
			}
		}
		if (failure != null)
			throw failure;
	}

	/**
	 * Synchronized, so the batch, lastEid and the counters only change under this object's lock.
	 */
	public synchronized void go(nConsumeEvent c)
	{
		currentEid = c.getEventID();
		// lastEid is -1 only before the first event, so the destination starts at that event's id.
		// If creation fails, the copy is marked complete and failure stays null.
		if (lastEid == -1L)
		{
			try
			{
				myDestChannel = myDestRealm.getSession().createChannel(channelAttributes2, currentEid);
			} catch (nBaseClientException be)
			{
				fLogger.log.report(fLogger.sInformative, "Unable to create destination channel, removing subscriber");
				try
				{
					sourceChannel.removeSubscriber(this);
				} catch (Exception e)
				{
				}
				markCompleted();
				return;
			}
			missedEvents = 0L;
		}
		else if (currentEid - lastEid > 1L)
		{
			// The pending batch goes out first so its events take the ids before the gap.
			if (events.size() > 0)
			{
				fLogger.log.report(fLogger.sInformative, "Missed events, publishing "+events.size()+" events to channel, eid "+((nConsumeEvent)events.elementAt(0)).getEventID()+" to "+((nConsumeEvent)events.elementAt(events.size()-1)).getEventID());
				totalPublished += events.size();
				if (!publishEvents(events))
					return;
				events.removeAllElements();
			}
			// For lastEid 4 and currentEid 8 this gives 8 - 5 = 3 missing ids, 5 to 7.
			missedEvents = currentEid - (lastEid + 1L);
		}
		// In that example, three fillers are published for ids 5 to 7, and purgeEvents(5, 7) then
		// removes them.
		if (missedEvents > 0L)
		{

			if (events.size() > 0)
			{
				try{
					fLogger.log.report(fLogger.sInformative, "Missed events, publishing "+events.size()+" events to channel, eid "+(myDestChannel.getLastEID()+1)+" to "+(myDestChannel.getLastEID()+missedEvents));
				}
				catch(Exception e)
				{}
				totalPublished += events.size();
				if (!publishEvents(events))
					return;
				events.removeAllElements();
			}
			try{
				fLogger.log.report(fLogger.sInformative, "Missed events, publishing "+missedEvents+" events to channel, eid "+(myDestChannel.getLastEID()+1)+" to "+(myDestChannel.getLastEID()+missedEvents));
				totalPublished += missedEvents;
				if (!publishPurgedEvents(missedEvents))
					return;
				fLogger.log.report(fLogger.sInformative, "Purging "+missedEvents+" events from channel, eid "+(lastEid+1)+" to "+myDestChannel.getLastEID());
			}
			catch(Exception e)
			{}
			// Purging the fillers leaves the same gap in the destination as in the source, while
			// later events keep their source ids.
			purgeEvents(lastEid + 1L, currentEid - 1L);
			missedEvents = 0L;
		}
		events.addElement(c);
		// Flushes when the batch reaches 10 events, or when the event at or past the last known
		// eid arrives.
		if (events.size() == events_To_Copy_At_A_Time || (currentEid >= lastKnownChanEid && events.size() != 0))
		{
			try{
				fLogger.log.report(fLogger.sInformative, "Publishing "+events.size()+" events to channel, eid "+(myDestChannel.getLastEID()+1)+" to "+(myDestChannel.getLastEID()+events.size()));
			}
			catch(Exception e)
			{}
			totalPublished += events.size();
			if (!publishEvents(events))
				return;
			events.removeAllElements();
			if (currentEid >= lastKnownChanEid)
			{
				try
				{
					fLogger.log.report(fLogger.sInformative, "Finished copying channel, removing subscriber");
					sourceChannel.removeSubscriber(this);
					markCompleted();
				} catch (Exception e)
				{
				}
			}
		}
		lastEid = currentEid;
		totalHandled += 1;
		// Progress is a percentage of the source's event count; for example, 25 handled of 200
		// gives 12. The count is positive here, because the constructors subscribe only when it
		// is.
		int status = (int)(totalHandled * 100L / source.myCurrentNumberOfEvents);
		if (myCommandStatus != null)
		{
			// A false return from status aborts the copy: unsubscribe, then mark it complete
			// without a failure.
			abort = !myCommandStatus.status(status, c.getEventID());
			if (abort)
			{
				try
				{
					fLogger.log.report(fLogger.sInformative, "Aborting copy channel, removing subscriber");
					sourceChannel.removeSubscriber(this);
				} catch (Exception e)
				{e.printStackTrace();
				}
				markCompleted();
			}
		}
	}

	private boolean publishEvents(Vector e)
	{
		// Each batch is published and committed as one transaction. A failure is reported and
		// ends the copy, as the events after a lost batch would not keep the source eids.
		try
		{
			transactionAttributes = new nTransactionAttributes(myDestChannel);
			transaction = nTransactionFactory.create(transactionAttributes);
			transaction.publish(e);
			transaction.commit();
			return true;
		} catch (Exception tex)
		{
			fLogger.log.report(fLogger.sInformative, "Failed publishing "+e.size()+" events to channel: "+tex);
			failCopy(tex);
			return false;
		}
	}

	/**
	 * Any exception from the purge is dropped and the copy carries on.
	 */
	private void purgeEvents(long start, long end)
	{
		try
		{
			myDestChannel.purgeEvents(start, end);
		} catch (Exception e)
		{
		}
	}

	// Publishes filler events in place of the missed ones so the event ids stay aligned. A failure
	// ends the copy, as publishEvents does.
	private boolean publishPurgedEvents(long start)
	{
		try
		{
			transactionAttributes = new nTransactionAttributes(myDestChannel);
			// Every filler carries the same one-byte payload.
			byte buffer[] = new byte[1];
			for (int i = 0; i < 1; i++)
				buffer[i] = (byte)(i % 90 + 32);

			// Fillers go out in transactions of up to 10. For 23 missed ids, jump is 10, loops 2
			// and extra 3, giving two transactions of 10 and one of 3. For 7, jump becomes 7,
			// loops 1 and extra 0.
			int jump = 10;
			Vector v = new Vector();
			if (start <= events_To_Copy_At_A_Time)
				jump = (int)start;
			for (int i = 0; i < jump; i++)
				v.addElement(new nConsumeEvent("TX-" + i, buffer));

			int loops = (int)(start / jump);
			int extra = (int)(start - (loops * jump));
			for (int i = loops; i != 0; i--)
			{
				transaction = nTransactionFactory.create(transactionAttributes);
				transaction.publish(v);
				transaction.commit();
			}

			if (extra > 0)
			{
				transaction = nTransactionFactory.create(transactionAttributes);
				// Cuts the reused vector down to its first extra fillers for the last transaction.
				v.setSize(extra);
				transaction.publish(v);
				transaction.commit();
			}
			return true;
		} catch (Exception ex)
		{
			failCopy(ex);
			return false;
		}
	}

	/**
	 * Id of the last event handled; -1 until the first event arrives.
	 */
	private long lastEid;
	private long currentEid;
	/**
	 * Source eid at which the copy finishes and the subscriber is removed.
	 */
	private long lastKnownChanEid;
	/**
	 * Size of the current gap; set when a gap is found and reset after its fillers are purged.
	 */
	private long missedEvents;
	/**
	 * Batch size for events and the largest filler transaction.
	 */
	private final int events_To_Copy_At_A_Time = 10;
	private Vector events;
	private nRealmNode myDestRealm;
	private nChannel sourceChannel;
	private nChannel myDestChannel;
	private nChannelAttributes channelAttributes;
	private nTransactionAttributes transactionAttributes;
	private nTransaction transaction;
	private nChannelAttributes channelAttributes2;
	private int totalPublished;
	/**
	 * Source events handled so far; the basis of the progress percentage.
	 */
	private long totalHandled;
	private final nCommandStatus myCommandStatus;
	private boolean abort;
	private final Object completeObject = new Object();
	/**
	 * completed is written under completeObject's lock and read in waitForComplete's wait loop.
	 */
	private volatile boolean completed = false;
	private Exception failure = null;
	private final nLeafNode source;

	/** Marks the copy finished and wakes the thread waiting for it */
	private void markCompleted()
	{
		synchronized (completeObject)
		{
			completed = true;
			completeObject.notifyAll();
		}
	}

	/** Ends the copy after a failed publish: unsubscribes and hands the failure to the waiting caller */
	private void failCopy(Exception ex)
	{
		// failure is written before markCompleted takes the lock, and the waiter reads it after
		// leaving that lock, so the waiter sees it.
		failure = ex;
		try
		{
			sourceChannel.removeSubscriber(this);
		} catch (Exception e)
		{
		}
		markCompleted();
	}

}
