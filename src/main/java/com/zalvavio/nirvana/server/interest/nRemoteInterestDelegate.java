package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.nAdmin.events.nRemoteInterestEvent;
import com.zalvavio.nirvana.nAdmin.nRemoteInterestEntry;
import com.zalvavio.nirvana.server.join.nJoinHandler;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.tlr;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Delegate for handling all remote interest actions
 */
public class nRemoteInterestDelegate extends nAbstractInterestDelegate
{
	private final nInterestJoinStore joinStore;
	/**
	 * Create the instance
	 * @param store the store to work with
	 * @param joinEventDispatcher the dispatcher to use for dynamic joins
	 * @param joinStore the store holding all the joins
	 */
	public nRemoteInterestDelegate(nInterestStore store, nRemoteInterestJoinDispatcher joinEventDispatcher, nInterestJoinStore joinStore)
	{
		super(store, joinEventDispatcher);
		this.joinStore=joinStore;
	}
	
	/**
	 * Replace the entries for a realm
	 * @param event the event which contains our Entires
	 * @param realm the realm they are coming from
	 */
	public void replaceRemoteEntries(nRemoteInterestEvent event, String realm)
	{
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: updating map with %d entries for realm %s", event.iteratorSize(), realm));
		}
		
		// Removing stale entries and adding new ones happen under one lock on the store, so the
		// whole replacement is applied as a single step.
		synchronized (interestStore) 
		{
			nRemoteInterestCollection ric = getRemoteInterestCollection(realm);
			// remove entries no longer present in the event, along with their joins
			
			Collection<nRemoteInterestEntry> entries = event.getEntries();
			
			// iterate over a copy since entries are removed from the collection while looping
			for(nRemoteInterestEntry oldEntry : new ArrayList<nServerRemoteInterestEntry>(ric.getEntries()))
			{
				String channelName = oldEntry.getChannelName();
				if(!entries.contains(oldEntry))
				{
					removeDynamicJoinsFromRemoteServer(realm, ric.removeEntry(channelName));
				}
			}
				
			
			for(nRemoteInterestEntry entry : event)
			{
				nServerRemoteInterestEntry globalEntry = nServerRemoteInterestEntry.convert(entry);
				if(fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: Replacing entry %s canSend:%s canReceive:%s hasInterest:%s",
							globalEntry.getChannelName(),globalEntry.canSend(),globalEntry.canReceive(),globalEntry.hasInterest()));
				}
				// addEntry returns the entry previously held for this channel, or null the first
				// time it is seen. The join update decides what to do by comparing the old and new
				// entries.
				nServerRemoteInterestEntry oldEntry = ric.addEntry(globalEntry);
				updateDynamicJoinsFromRemoteServer(realm, globalEntry,oldEntry);
			}
		}
	}
	
	/**
	 * Get the remote interest collection
	 * @param realm the name of the remote realm
	 * @return the collection
	 */
	private nRemoteInterestCollection getRemoteInterestCollection(String realm)
	{
		// Creates and registers an empty collection the first time a realm is seen, so callers
		// always get a non-null collection.
		nRemoteInterestCollection ric = interestStore.getRemoteEntry(realm);
		if(ric == null)
		{
			if(fLogger.canLog(fLogger.sSuccess))
			{
				fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: Adding a new remote collection for realm %s",realm));
			}
			ric = new nRemoteInterestCollection(realm);
			interestStore.putRemoteEntry(realm, ric);
		}
		return ric;
	}

	/**
	 * Adds remote entries to the map.
	 * @param event the event form the remote realm
	 * @param realm the name of the remote realm
	 */
	public void addRemoteEntries(nRemoteInterestEvent event, String realm)
	{
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: Adding %d entries for realm %s",event.getSize(),realm));
		}
		
		synchronized (interestStore.getRemoteEntries())
		{
			nRemoteInterestCollection ric = getRemoteInterestCollection(realm);
			for(nRemoteInterestEntry entry : event)
			{
				nServerRemoteInterestEntry globalEntry = nServerRemoteInterestEntry.convert(entry);
				if(fLogger.canLog(fLogger.sSuccess))
				{
					fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: Adding entry %s canSend:%s canReceive:%s hasInterest:%s",
							globalEntry.getChannelName(),globalEntry.canSend(),globalEntry.canReceive(),globalEntry.hasInterest()));
				}
				nServerRemoteInterestEntry oldEntry = ric.addEntry(globalEntry);
				updateDynamicJoinsFromRemoteServer(ric.getName(), globalEntry,oldEntry);
			}
		}
	}

	/**
	 * Removes remote entries from the map.
	 * @param event the event form the remote realm
	 * @param realm the name of the remote realm
	 */
	public void removeRemoteEntries(nRemoteInterestEvent event, String realm)
	{
		if(fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.log.report(fLogger.sSuccess, String.format("nRemoteInterestDelegate: Removing %d entries for realm %s", event.getSize(), realm));
		}
		
		synchronized (interestStore.getRemoteEntries())
		{
			nRemoteInterestCollection ric = getRemoteInterestCollection(realm);
			for(nRemoteInterestEntry entry : event)
			{
				nServerRemoteInterestEntry oldEntry = ric.removeEntry(entry.getChannelName());
				if(oldEntry != null)
					removeDynamicJoinsFromRemoteServer(ric.getName(), oldEntry);
			}
		}
	}
	
	/**
	 * Remove entries relating to the realm given. This is called
	 * when the remote realm is removed
	 * @param realm the realm
	 */
	public void removeRemoteEntries(String realm)
	{
		if(fLogger.canLog(fLogger.sAudit))
		{
			fLogger.log.report(fLogger.sAudit, String.format("nRemoteInterestDelegate: realm %s removed, removing joins",realm));
		}
		nRemoteInterestCollection ric = interestStore.getRemoteEntry(realm);
		if(ric != null)
		{
			// Joins are removed before the collection is cleared because this loop reads the
			// entries that are about to be dropped.
			for(nRemoteInterestEntry entry : ric.getEntries())
			{
				removeDynamicJoinsFromRemoteServer(realm, entry);
			}
			interestStore.clearRemoteEntry(realm);
		}
	}
	
	/**
	 * Remove the given join.
	 * @param realmName the realm the join refers too
	 * @param entry the entry whose join should be removed
	 */
	public void removeDynamicJoinsFromRemoteServer(String realmName, nRemoteInterestEntry entry)
	{
		// A join is only added for an entry whose remote side can receive, so there is nothing to
		// remove otherwise.
		if(!entry.canReceive()) return;
		String channelName = entry.getChannelName();
		// This mirrors the condition for adding a join: the channel must also be a local entry
		// that can send.
		if(interestStore.getLocalEntries().contains(channelName) && interestStore.getLocalEntries().getEntry(channelName).canSend())
		{
		    try
			{
		        if(fLogger.canLog(fLogger.sAudit))
		        {
		            fLogger.log.report(fLogger.sAudit, String.format("nRemoteInterestDelegate: removing join to %s on channel %s",realmName,channelName));
		        }
	        	removeDynamicJoin(channelName, realmName);
			}
			catch (nRemoteInterestException e)
			{
				if(fLogger.canLog(fLogger.sFatal)){
					fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestDelegate: failed to remove join for channel %s", channelName));
					fLogger.log.report(fLogger.sFatal, e);
				}
			}
		}
	}
	
	/**
	 * Update the dynamic joins for a changed remote entry
	 * @param realm the remote realm
	 * @param newEntry the new entry
	 * @param oldEntry the entry it replaced, or null if none existed
	 */
	public void updateDynamicJoinsFromRemoteServer(String realm, nServerRemoteInterestEntry newEntry,nServerRemoteInterestEntry oldEntry)
	{
		
		// If no receiving entry existed before, a join is added only when the new entry can
		// receive and the local entry for the channel can send. Otherwise the join is removed if
		// the remote side stops receiving, or only its interest flag is updated.
		if((oldEntry == null || !oldEntry.canReceive()))
		{
			if(!newEntry.canReceive()) return;
			String channelName2 = newEntry.getChannelName();
			synchronized (interestStore) 
			{
				if((interestStore.containsLocalEntry(channelName2) && interestStore.getLocalEntry(channelName2).canSend()))
				{
					try
					{
						addDynamicJoin(channelName2, realm);
					}
					catch (nRemoteInterestException e)
					{
						if(fLogger.canLog(fLogger.sFatal)){
							fLogger.log.report(fLogger.sFatal, String.format("nRemoteInterestDelegate: failed to remove join for channel %s", channelName2));
							fLogger.log.report(fLogger.sFatal, e);
						}
					}
				}
			}	
		}
		else
		{
			if(!newEntry.canReceive())
			{
				removeDynamicJoinsFromRemoteServer(realm, oldEntry);
			}
			else
			{
				String joinKey = joinStore.getJoinKey(realm, newEntry.getChannelName());
				nJoinHandler joinHandler = joinStore.get(joinKey);
				if(joinHandler != null)
				{
					// The handler's own flag is also compared, so a handler out of step with the
					// entry is corrected even when the entry's flag did not change.
					if((newEntry.hasInterest() != oldEntry.hasInterest()) || joinHandler.hasInterest() != newEntry.hasInterest())
					{
						joinHandler.setHasInterest(newEntry.hasInterest());
						// Marks the join store as changed so the new interest flag is saved.
						joinStore.setHasChanged(true);
						if(fLogger.canLog(fLogger.sSuccess))
							fLogger.log.report(fLogger.sSuccess, "nRemoteInterestDelegate: setting interest to " + newEntry.hasInterest() + " for : " + joinKey);
						cChannelList channel = tlr.getInstance().get_nChannel(newEntry.getChannelName());
						if(channel != null)
						{
							// The channel may not exist locally, in which case there is nothing to
							// re-test.
							channel.testForInterest(false);
						}
					}
				}
				else
				{
					if(fLogger.canLog(fLogger.sFailure))
						fLogger.log.report(fLogger.sFailure, "nRemoteInterestDelegate: Join not found : " + joinKey);
				}
			}
		}
	}
}
