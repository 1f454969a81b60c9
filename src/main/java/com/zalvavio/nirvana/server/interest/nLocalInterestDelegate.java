/*
 * Keeps this server's own interest entries in the shared interest store and keeps dynamic joins to
 * remote realms in line with them. The add, replace and remove methods change the local entries
 * and return what they changed. When a channel's ability to send changes, they call
 * updateDynamicJoinsFromLocalServer or removeDynamicJoinsFromLocalServer, which check each remote
 * realm's collection and add or remove joins through the inherited helpers. removeDeadLocalJoins
 * prunes joins against one realm's latest report. Every change to the local entries is made while
 * holding the lock of the collection returned by getLocalEntries().
 */
package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;
import com.zalvavio.nirvana.server.fanout.nJMSChannelEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class nLocalInterestDelegate extends nAbstractInterestDelegate
{

	public nLocalInterestDelegate(final nInterestStore store, final nRemoteInterestJoinDispatcher disp)
	{
		super(store, disp);
	}
	
	/**
	 * Applies an event in two passes. The first looks up every channel and throws
	 * nChannelDoesNotExistException on the first missing one before any entry changes; the second
	 * creates or replaces entries. An existing entry is replaced only on startup or when canSend,
	 * canReceive or hasInterest differs, and unchanged entries are left out of the returned
	 * collection.
	 */
	public Collection<nRemoteInterestEntry> addLocalEntries(final nRemoteInterestEvent event, final boolean fromStartup) throws nChannelDoesNotExistException
	{
		// Both arrays are sized from iteratorSize(), which also bounds the second pass.
		long[] uniqueIds = new long[event.iteratorSize()];
		nRemoteInterestEntry[] changedEntries = new nRemoteInterestEntry[event.iteratorSize()];
		//first loop is to ensure channels exist, if they dont we fail
		int index = 0;
		for(nRemoteInterestEntry entry : event)
		{			
			String channelName = entry.getChannelName();
			cChannelList chanList = tlr.getInstance().get_nChannel(channelName);
			if(chanList == null)
			{
				if(fLogger.canLog(fLogger.sSecurity))
				{
					fLogger.log.report(fLogger.sSecurity, String.format("nLocalInterestDelegate: failed to add local entry for channel %s to manager, the channel does not exist", channelName));
				}
				throw new nChannelDoesNotExistException(channelName);
			}
			uniqueIds[index] = chanList.getAttributes().getUniqueId();
			changedEntries[index] = entry;
			index++;
		}

		Collection<nRemoteInterestEntry> changes = new LinkedList<nRemoteInterestEntry>();
		//second loop applies the entries to the local map
		index = 0;
		while(index < uniqueIds.length)
		{
			//get the channel name
			nRemoteInterestEntry chanAtts = changedEntries[index];
			String channelName = chanAtts.getChannelName();
			nServerRemoteInterestEntry sriEntry = nServerRemoteInterestEntry.convert(chanAtts);
			// Each entry is checked and written under the lock on the local collection, so the
			// contains, get, remove and add steps stay together.
			synchronized(this.interestStore.getLocalEntries())
			{
				//has the local map already got an entry for this channel?
				if(this.interestStore.containsLocalEntry(channelName))
				{
					boolean addEntry = false;
					//yes we have, overwrite entry
					nServerRemoteInterestEntry oldEntry = this.interestStore.getLocalEntry(channelName);
					// Example: the old entry has canSend true and canReceive false, the new one
					// has canSend true and canReceive true. The flags differ, so the entry is
					// replaced; with canSend unchanged, no join is added or removed.
					if(fromStartup == true ||
							(oldEntry.canReceive() != sriEntry.canReceive() || 
							oldEntry.canSend() != sriEntry.canSend() || 
							oldEntry.hasInterest() != sriEntry.hasInterest()))
					{
						addEntry = true;
					}
	
					if(addEntry)
					{
						if(fLogger.canLog(fLogger.sSuccess))
						{
							fLogger.log.report(fLogger.sSuccess, String.format("nLocalInterestDelegate: local entry for channel %s already exists, modifying local entry (canSend:%b, canReceive:%b hasInterest:%b)", channelName, sriEntry.canSend(), sriEntry.canReceive(), sriEntry.hasInterest()));
						}
						//modify local entry
						this.interestStore.removeLocalEntry(channelName);
						this.interestStore.addLocalEntry(sriEntry);
						// The old entry is passed so the join update can tell whether sending was
						// switched on, switched off or left as it was.
						updateDynamicJoinsFromLocalServer(sriEntry, oldEntry);
						changes.add(sriEntry);
					}
					else
					{
						if(fLogger.canLog(fLogger.sSuccess))
						{
							fLogger.log.report(fLogger.sSuccess, String.format("nLocalInterestDelegate: local entry for channel %s already exists and is not modified", channelName));
						}					
					}
				}
				else
				{
					if(fLogger.canLog(fLogger.sSuccess))
					{
						fLogger.log.report(fLogger.sSuccess, String.format("nLocalInterestDelegate: local entry for channel %s has been created (canSend:%b, canReceive:%b)", channelName, sriEntry.canSend(), sriEntry.canReceive()));
					}
					// The first pass found this channel, so the lookup is expected to succeed
					// here.
					cChannelList chanList = tlr.getInstance().get_nChannel(chanAtts.getChannelName());
					
					//check to see if there is any local interest on this channel
					chanList.testForInterest(false);
					if(fLogger.canLog(fLogger.sSuccess))
					{
						fLogger.log.report(fLogger.sSuccess,"nLocalInterestDelegate: interest on "+channelName+" is "+chanList.hasInterest());
					}
	
					// A channel whose fanout engine is not an nJMSChannelEngine always counts as
					// interested; an nJMSChannelEngine channel counts only when it has local
					// interest.
					sriEntry.setHasInterest(chanList.hasLocalInterest() || !(chanList.getFanoutEngine() instanceof nJMSChannelEngine));
					this.interestStore.getLocalEntries().addEntry(sriEntry);
					// With no old entry this is handled as a new channel, so joins are added when
					// the entry can send.
					updateDynamicJoinsFromLocalServer(chanAtts, null);
					changes.add(sriEntry);
				}
				index++;
			}
		}
		return changes;
	}

	/**
	 * Makes the local entries match the event exactly. Entries missing from the event are removed,
	 * their joins dropped, and they are returned with both flags false so they read as switched
	 * off; then every event entry is stored and returned, changed or not.
	 */
	public Collection<nRemoteInterestEntry> replaceLocalEntries(final nRemoteInterestEvent event)
	{
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.log.report(fLogger.sSuccess, String.format("nLocalInterestDelegate: updating local map with %d entries", event.iteratorSize()));
		}

		Collection<nRemoteInterestEntry> changes = new LinkedList<nRemoteInterestEntry>();
		synchronized(this.interestStore.getLocalEntries())
		{
			//iterate through local entries and remove any entry not in the new map
			Collection<nRemoteInterestEntry> newEntries = event.getEntries();
			// Iterates over a copy so removing entries from the store does not disturb the loop.
			ArrayList<nRemoteInterestEntry> rEntries = new ArrayList<nRemoteInterestEntry>(this.interestStore.getLocalEntries().getEntries());
			for(int i=0; i!=rEntries.size(); i++)
			{
				nRemoteInterestEntry rEntry = rEntries.get(i);
				if(!newEntries.contains(rEntry))
				{
					String channelName = rEntry.getChannelName();

					//this entry should be removed
					nServerRemoteInterestEntry remIntEntry = this.interestStore.removeLocalEntry(channelName);
					// Joins are removed before the flags are cleared, because
					// removeDynamicJoinsFromLocalServer does nothing once canSend is false.
					removeDynamicJoinsFromLocalServer(remIntEntry);
					remIntEntry.setCanReceive(false);
					remIntEntry.setCanSend(false);
					changes.add(remIntEntry);
				}
			}
		for(nRemoteInterestEntry remoteEntry : event)
		{
			nServerRemoteInterestEntry entry = nServerRemoteInterestEntry.convert(remoteEntry);
			// The entry returned by addLocalEntry is passed on as the old entry, so the join
			// update can compare the send state before and after.
			nServerRemoteInterestEntry oldEntry = this.interestStore.addLocalEntry(entry);
			updateDynamicJoinsFromLocalServer(entry, oldEntry);
			changes.add(entry);
		}
		}
		return changes;
	}

	/**
	 * Removes the event's entries from the local collection and returns those that were present.
	 * Unless isFromJoinRemove is set, every channel must exist first, else
	 * nChannelDoesNotExistException is thrown before anything changes, and each removed entry's
	 * joins are torn down. When it is set, both the check and the join removal are skipped.
	 */
	public Collection<nRemoteInterestEntry> removeLocalEntries(final nRemoteInterestEvent event, final boolean isFromJoinRemove) throws nChannelDoesNotExistException
	{
		if(!isFromJoinRemove)
		{
			//first loop is to ensure channels exist
			for(nRemoteInterestEntry entry : event)
			{			
				String channelName = entry.getChannelName();
				cChannelList chanList = tlr.getInstance().get_nChannel(channelName);
				if(chanList == null)
				{
					if(fLogger.canLog(fLogger.sSecurity))
					{
						fLogger.log.report(fLogger.sSecurity, String.format("nLocalInterestDelegate: failed to remove local entry for channel %s to manager, the channel does not exist", channelName));
					}
					throw new nChannelDoesNotExistException(channelName);
				}
			}
		}
		Collection<nRemoteInterestEntry> changes = new LinkedList<nRemoteInterestEntry>();
		for(nRemoteInterestEntry chanAtts : event)
		{
			String channelName = chanAtts.getChannelName();

			synchronized(this.interestStore.getLocalEntries())
			{
				//check local map contains the entry
				if(this.interestStore.getLocalEntries().contains(channelName))
				{
					if(fLogger.canLog(fLogger.sSuccess))
					{
						fLogger.log.report(fLogger.sSuccess, String.format("nLocalInterestDelegate: local entry for channel %s has been removed", channelName));
					}
					//remove the entry
					nServerRemoteInterestEntry oldEntry = this.interestStore.getLocalEntries().removeEntry(channelName);
					if(!isFromJoinRemove)
					{
						//remove any associated dynamic joins
						removeDynamicJoinsFromLocalServer(oldEntry);
					}
					changes.add(oldEntry);
				}
			}
		}
		return changes;
	}

	/**
	 * Removes dynamic joins that are no longer needed: joins for local entries the remote realm no longer reports, and joins
	 * for channels the remote realm can no longer receive on while we can send.
	 * 
	 * 
	 * @param aReceivedEntries the entries received from the remote server
	 * @param aRealmName the remote realm name
	 */
	public void removeDeadLocalJoins(final nRemoteInterestEvent aReceivedEntries,final String aRealmName)
	{
		if (fLogger.canLog(fLogger.sLog))
		{
			fLogger.println(fLogger.sLog, "nLocalInterestDelegate: removing local joins which no longer have remote interest");
		}

		synchronized(this.interestStore.getLocalEntries())
		{
			Iterator<? extends nRemoteInterestEntry> myLocalEntries = this.interestStore.getLocalEntries().getEntries().iterator();
			while (myLocalEntries.hasNext())
			{
				nRemoteInterestEntry myEntry = myLocalEntries.next();
				fLogger.println(fLogger.sSuccess,"scanning for joins on "+myEntry.getChannelName());
				// A local entry absent from the realm's report has its join to that realm removed;
				// membership uses the entries' equals method, and a failed removal is logged while
				// the scan continues.
				boolean anEntryIsTransient = !aReceivedEntries.getEntries().contains(myEntry);
				if (anEntryIsTransient) // Entry is extra, hence transient so remove
														// join
				{
					try
					{
						if (fLogger.canLog(fLogger.sLog))
						{
							fLogger.println(fLogger.sLog,"nLocalInterestDelegate: removing join on "+myEntry.getChannelName() + " to " + aRealmName);
						}
						removeDynamicJoin(myEntry.getChannelName(), aRealmName);
					}
					catch (nRemoteInterestException e)
					{
						if (fLogger.canLog(fLogger.sFailure))
						{
							fLogger.log.report(fLogger.sFailure, e);
						}
					}
				}

			}

	
			//now check received entries to see if we have any functions we need to stop
			Collection<nRemoteInterestEntry> rEntries = aReceivedEntries.getEntries();
			Iterator<nRemoteInterestEntry> rEntriesIt = rEntries.iterator();
			while (rEntriesIt.hasNext())
			{
				nRemoteInterestEntry rEntry = rEntriesIt.next();
				nServerRemoteInterestEntry lEntry = this.interestStore.getLocalEntry(rEntry.getChannelName());
				
				// Example: the remote entry has canReceive false and our entry has canSend true,
				// so the join is removed. If there is no local entry for the channel, nothing is
				// done.
				boolean stopReceive = !rEntry.canReceive() && lEntry != null && lEntry.canSend();
				if(stopReceive)
				{
					try
					{
						removeDynamicJoin(rEntry.getChannelName(), aRealmName);
					}
					catch (nRemoteInterestException e)
					{
						if (fLogger.canLog(fLogger.sFailure))
						{
							fLogger.log.report(fLogger.sFailure, e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adjusts joins after a local entry changes. If the old entry could send, only a switch to not
	 * sending matters: its joins are then removed, and in either case the method returns.
	 * Otherwise, when the new entry can send, a join is added to every remote realm whose
	 * collection lists the channel as able to receive.
	 */
	public void updateDynamicJoinsFromLocalServer(nRemoteInterestEntry newEntry, nRemoteInterestEntry oldEntry)
	{
		// is it possible to publish to this channel?
		if(oldEntry != null && oldEntry.canSend())
		{
			if(!newEntry.canSend())
			{
				removeDynamicJoinsFromLocalServer(oldEntry);				
			}
			return;
		}
		if(!newEntry.canSend()){ return; }

		// iterate round all other server and see if they want the data we are
		// generating
		String chanAtts = newEntry.getChannelName();
		Iterator<nRemoteInterestCollection> it = this.interestStore.getRemoteEntries().iterator();
		while (it.hasNext())
		{
			nRemoteInterestCollection rMap = it.next();
			if (rMap.contains(chanAtts) && rMap.getEntry(chanAtts).canReceive())
			{
				try
				{
					// A failed add is logged and the remaining realms are still tried.
					addDynamicJoin(chanAtts, rMap.getName());
				}
				catch (nRemoteInterestException e)
				{
					if (fLogger.canLog(fLogger.sFatal))
					{
						fLogger.log.report(fLogger.sFatal, String.format("nLocalInterestDelegate: failed to add join for channel %s", chanAtts));
						fLogger.log.report(fLogger.sFatal, e);
					}
				}
			}
		}
	}
	
	/**
	 * Removes the joins this server adds for the entry's channel. It acts only when the entry can
	 * send, and only toward realms whose collection lists the channel as able to receive, the same
	 * conditions used when adding.
	 */
	public void removeDynamicJoinsFromLocalServer(nRemoteInterestEntry oldEntry)
	{
		//ensure we can actually send first
		if(!oldEntry.canSend()){ return; }

		//iterate round all other server and remove any joins we created
		String chanAtts = oldEntry.getChannelName();
		Iterator<nRemoteInterestCollection> it = this.interestStore.getRemoteEntries().iterator();
			while(it.hasNext())
			{
				nRemoteInterestCollection rMap = it.next();
				if(rMap.contains(chanAtts))
				{
					if(rMap.getEntry(chanAtts).canReceive())
					{
						try
						{
							removeDynamicJoin(chanAtts, rMap.getName());
						}
						catch (nRemoteInterestException e)
						{
							if(fLogger.canLog(fLogger.sFatal))
							{
								fLogger.log.report(fLogger.sFatal, String.format("nLocalInterestDelegate: failed to remove join for channel %s", chanAtts));
								fLogger.log.report(fLogger.sFatal, e);
							}
						}
					}
				}
			}
	}
	
}
