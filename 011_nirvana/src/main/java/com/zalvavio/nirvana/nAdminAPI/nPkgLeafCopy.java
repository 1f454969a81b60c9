/*
 * Copies one leaf node's channel into another realm under a new name, keeping the source event
 * ids. A constructor finds the source channel through the nearest realm ancestor and prepares the
 * destination attributes. It then either creates an empty destination at once or subscribes to the
 * source from eid 0, optionally blocking in waitForComplete. Each delivered event goes through go,
 * which creates the destination on the first event, publishes events in transactions of ten, and
 * fills eid gaps with filler events that are then purged. Completion, abort and a publish failure
 * each set finished under waitObject and wake the waiting constructor; failure carries any publish
 * exception back to it.
 */
package com.zalvavio.nirvana.nAdminAPI;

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
	 * -1 means no event has been seen yet, so go treats the next event as the first and creates
	 * the destination channel from its eid.
	 */
	private long lastEid = -1;
	private long currentEid = 0;
	/**
	 * The eid at which go stops the copy; it is set from the source before subscribing.
	 */
	private long lastKnownChanEid = 0;
	private long missedEvents = 0;
	
	private final nCommandStatus myCommandStatus;
	private final Vector<nConsumeEvent> events = new Vector<nConsumeEvent>();
	
	private nRealmNode toRealm = null;
	private nChannel srcChannel = null;
	private nChannel destChannel = null;
	
	private nChannelAttributes attr = null;
	private nTransactionAttributes TXAttrib = null;
	private nTransaction tx = null;
	private nChannelAttributes newAttr = null;
	
	/**
	 * Counts both copied events and filler events handed to publish.
	 */
	private int totalPublished = 0;
	private long totalHandled = 0;
	private boolean abort = true;
	
	private final nLeafNode mySource;
	private final Object waitObject = new Object();
	private boolean finished = false;
	private Exception failure = null;
	
	/**
	 * Copies the source's TTL, max events, type and mode into fresh attributes, so the destination
	 * matches the source apart from its name.
	 */
	public nPkgLeafCopy(nRealmNode toRealm,
						nLeafNode source,
						String name,
						boolean sync,
						nACL myACL,
						nCommandStatus status) throws nUnsupportedCopyException
	{
		myCommandStatus = status;
		mySource = source;
		try
		{
			this.toRealm=toRealm;
			nNode pNode = mySource.getParent();
			// Climbs the parents until it reaches a realm node, whose session owns the source
			// channel; a realm node is assumed to exist above the leaf.
			while(!(pNode instanceof nRealmNode))
			{
				pNode = pNode.getParent();
			}
			srcChannel=((nRealmNode)pNode).getSession().findChannel(mySource.getAttributes());
			attr=mySource.getAttributes();
			newAttr = new nChannelAttributes();
			newAttr = setAttributes(attr,newAttr);
			newAttr.setName(name);
			// When the source has events, the last stored eid replaces the last eid as the end
			// point, because go compares each delivered eid with it.
			lastKnownChanEid = srcChannel.getLastEID();
			if (mySource.myCurrentNumberOfEvents>0)
			{
				lastKnownChanEid = srcChannel.getLastStoredEID();
				// Subscribing from eid 0 replays every stored event into go on the client's
				// delivery thread.
				srcChannel.addSubscriber(this,0);
				if (sync)
				{
					// Blocks the caller until go() notifies, on reaching lastKnownChanEid, on
					// abort, or when the destination channel cannot be created or a batch cannot
					// be published.
					waitForComplete();
				}
			}
			else
			{
				// An empty source reports -1 as its last eid, and the destination then starts at
				// 0; otherwise it starts at the source's last eid.
				if (lastKnownChanEid>-1)
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr,lastKnownChanEid,myACL).getBase();
				}
				else
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr,0,myACL).getBase();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new nUnsupportedCopyException(e.getMessage());
		}
	}
	
	/**
	 * Same flow as the other constructor, but it uses the caller's attributes object as given,
	 * renaming it in place, and always takes the last stored eid as the end point.
	 */
	public nPkgLeafCopy(nRealmNode toRealm,
			nLeafNode source,
			String name,
			nChannelAttributes attributes,
			boolean sync,
			nACL myACL,
			nCommandStatus status) throws nUnsupportedCopyException
	{
		myCommandStatus = status;
		mySource = source;
		try
		{
			this.toRealm=toRealm;
			nNode pNode = mySource.getParent();
			while(!(pNode instanceof nRealmNode))
			{
				pNode = pNode.getParent();
			}
			srcChannel=((nRealmNode)pNode).getSession().findChannel(mySource.getAttributes());
			
			newAttr = attributes;
			newAttr.setName(name);
			lastKnownChanEid = srcChannel.getLastStoredEID();
			if (mySource.myCurrentNumberOfEvents>0)
			{
				srcChannel.addSubscriber(this,0);
				if (sync)
				{
					waitForComplete();
				}
			}
			else
			{
				if (lastKnownChanEid>-1)
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr,lastKnownChanEid,myACL).getBase();
				}
				else
				{
					destChannel = (nChannel) this.toRealm.createChannel(newAttr,0,myACL).getBase();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new nUnsupportedCopyException(e.getMessage());
		}
	}
	
	
	/**
	 * Each setter can throw; the first client exception stops the copying, and the attributes set
	 * so far are returned.
	 */
	private static nChannelAttributes setAttributes(nChannelAttributes attr, nChannelAttributes newAttr)
	{
		try
		{
			newAttr.setTTL(attr.getTTL());
			newAttr.setMaxEvents(attr.getMaxEvents());
			newAttr.setType(attr.getType());
			newAttr.setChannelMode(attr.getChannelMode());
		} catch (nBaseClientException e)
		{
		}
		return(newAttr);
	}

	/**
	 * On notification, refreshes the source node and then unregisters, so it reacts only once.
	 */
	public void update(Observable o, Object arg)
	{
		try
		{
			mySource.hasUpdated();
			mySource.deleteObserver(this);
		}
		catch (Exception e) {}
	}

	/**
	 * Returns once finished is set; the wait sits inside the try, so an interrupt also ends it.
	 * Rethrows any exception recorded by a failed publish.
	 */
	private void waitForComplete() throws Exception
	{
		synchronized(waitObject)
		{
			try
			{
				while (!finished)
				{
					waitObject.wait();
				}
			}
			catch (Exception e) {}
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	/**
	 * Shared end path for failures: detaches from the source, then sets finished and notifies
	 * under waitObject so a blocked constructor wakes up.
	 */
	private void stopCopy()
	{
		try
		{
			srcChannel.removeSubscriber(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		synchronized(waitObject)
		{
			finished = true;
			waitObject.notifyAll();
		}
	}
	
	/**
	 * Synchronized so that events are handled one at a time against lastEid and the buffer.
	 */
	public synchronized void go(nConsumeEvent evt)
	{
		currentEid = evt.getEventID();
		if (lastEid==-1)
		{
			try
			{
				// The destination's first eid matches the first delivered source eid; if creation
				// fails, the copy stops without recording a failure.
				destChannel = toRealm.getSession().createChannel(newAttr, currentEid);
			}
			catch (nBaseClientException nbce) 
			{
				nbce.printStackTrace();
				stopCopy();
				return;
			}
			missedEvents=0;
		}
		else
		{
			// A gap means source events are absent. Example: lastEid 5 and currentEid 9 give
			// missedEvents 9-(5+1)=3, covering eids 6 to 8.
			if (currentEid-lastEid>1)
			{
				// Buffered events are flushed before the gap is filled, so they keep the eids that
				// come before it.
				if (events.size()>0)
				{
					nConstants.logger.info("Missed events, publishing "+events.size()+" events to channel, eid "+((nConsumeEvent)events.elementAt(0)).getEventID()+" to "+((nConsumeEvent)events.elementAt(events.size()-1)).getEventID());
					totalPublished += events.size();
					if (!publishEvents(events))
					{
						return;
					}
					events.removeAllElements();
				}
				missedEvents = currentEid-(lastEid+1);
			}
		}
		if (missedEvents>0)
		{
			if (events.size()>0)
			{
				try	{
					nConstants.logger.info("Missed events, publishing "+events.size()+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
				} catch (Exception e) {}
				totalPublished += events.size();
				if (!publishEvents(events))
				{
					return;
				}
				events.removeAllElements();
			}
			try
			{
				nConstants.logger.info("Missed events, publishing "+missedEvents+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+missedEvents));
				totalPublished += missedEvents;
				// Filler events move the destination's eids across the gap, and purgeEvents then
				// removes that range, e.g. 6 to 8, so the next real event lands at its source eid.
				if (!publishPurgedEvents(missedEvents))
				{
					return;
				}
				nConstants.logger.info("Purging "+missedEvents+" events from channel, eid "+(lastEid+1)+" to "+destChannel.getLastEID());
			} catch (Exception e) {}
			purgeEvents(lastEid+1,currentEid-1);
			missedEvents=0;
		}
		events.addElement(evt);
		
		// A batch is published at ten events or at the end eid, which flushes a shorter final
		// batch.
		if (events.size()==10 || currentEid==lastKnownChanEid)
		{
			try	{
				nConstants.logger.info("Publishing "+events.size()+" events to channel, eid "+(destChannel.getLastEID()+1)+" to "+(destChannel.getLastEID()+events.size()));
			} catch (Exception e) {}
			totalPublished += events.size();
			if (!publishEvents(events))
			{
				return;
			}
			events.removeAllElements();
			// Reaching the end eid detaches the subscriber and wakes any caller blocked in
			// waitForComplete.
			if (currentEid>=lastKnownChanEid)
			{
				try
				{
					nConstants.logger.info("Finished copying channel, removing subscriber");
					srcChannel.removeSubscriber(this);
					synchronized(waitObject)
					{
						finished = true;
						try
						{
							waitObject.notifyAll();
						}
						catch (Exception e) {}
					}
				} catch (Exception e) {}
			}
		}
		lastEid=currentEid;
		totalHandled += 1;
		// Percent of source events handled; e.g. 25 handled of 100 gives 25, and integer division
		// truncates.
		int complete = (int) (((totalHandled*100)/mySource.myCurrentNumberOfEvents));
		if (myCommandStatus != null)
		{
		
			// If the status callback returns false, the copy aborts: the subscriber is removed and
			// finished is set, as on normal completion.
			abort = !myCommandStatus.status(complete,evt.getEventID());
			if (abort)
			{
				try
				{
					nConstants.logger.info("Aborting copy channel, removing subscriber");
					srcChannel.removeSubscriber(this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				synchronized(waitObject)
				{
					finished = true;
					try
					{
						waitObject.notifyAll();
					}
					catch (Exception e) {}
				}
			}
		}
	}
	
	private boolean publishEvents(Vector<nConsumeEvent> events)
	{
		try
		{
			// Each batch goes in its own transaction. A failure ends the copy, as the events after
			// a lost batch would not keep the source eids.
			TXAttrib = new nTransactionAttributes(destChannel);
			tx = nTransactionFactory.create(TXAttrib);
			tx.publish(events);
			tx.commit();
			return true;
		}
		catch (Exception e)
		{
			failure = e;
			stopCopy();
			return false;
		}
	}
	
	private void purgeEvents(long from, long to)
	{
		try
		{
			destChannel.purgeEvents(from,to);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Publishes noEvents filler events in batches of at most 10. For example, 23 gives two
	 * transactions of 10, then one of 3. A failure ends the copy, as in publishEvents.
	 */
	private boolean publishPurgedEvents(long noEvents)
	{
		try
		{
			TXAttrib = new nTransactionAttributes(destChannel);
			// Every filler event has the same one-byte body; only the tag differs.
			byte body[] = new byte[1];
			for ( int j = 0; j < body.length; j++)
			{
				body[j] = (byte) ((j%90)+32);
			}
			Vector<nConsumeEvent> events = new Vector<nConsumeEvent>();
			int pBatch = 10;
			// With ten or fewer events the batch is exactly noEvents, e.g. 7 gives one transaction
			// of 7 and no remainder. Callers pass a positive count, so the batch is never zero.
			if (noEvents<=10)
			{
				pBatch=(int)noEvents;
			}
			for (int i=0;i<pBatch;i++)
			{
				String tag = "TX-" + i;
				events.addElement(new nConsumeEvent(tag, body));
			}
			int iter = (int) (noEvents/pBatch);
			int stillToDo = (int) (noEvents-(iter*pBatch));
			for (int l=iter;l!=0;l--)
			{
				tx = nTransactionFactory.create(TXAttrib);
				tx.publish(events);
				tx.commit();
			}
			if (stillToDo > 0)
			{
				tx = nTransactionFactory.create(TXAttrib);
				// Cuts the reused batch down to the remainder before the last transaction.
				events.setSize(stillToDo);
				tx.publish(events);
				tx.commit();
			}
			return true;
		}
		catch (Exception e)
		{
			failure = e;
			stopCopy();
			return false;
		}
	}
}
