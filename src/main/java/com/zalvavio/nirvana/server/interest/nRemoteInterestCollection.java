package com.zalvavio.nirvana.server.interest;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the per-channel interest entries for one realm, keyed by channel name: either the local
 * collection or one remote realm's. hasChanged records changes not yet written by saveState.
 */
public class nRemoteInterestCollection
{
	/**
	 * One entry per channel name; adding an entry for a channel already present replaces the
	 * earlier one.
	 */
	private final Map<String,nServerRemoteInterestEntry> entries = new HashMap<String,nServerRemoteInterestEntry>();
	private static final String localName = "local";
	private String name;
	private boolean remote;
	private boolean hasChanged = false;
	/**
	 * Create a collection for local joins
	 */
	public nRemoteInterestCollection()
	{
		name = localName;
		remote = false;
	}
	
	/**
	 * Create a collection for a remote server
	 * @param remoteRealmName the name of the remote realm
	 */
	public nRemoteInterestCollection(String remoteRealmName)
	{
		name = remoteRealmName;
		remote = true;
	}
	
	/**
	 * Is this collection for a remote realm
	 * @return true if this is for a remote realm
	 */
	public boolean isRemote()
	{
		return remote;
	}

	/**
	 * Gets the name
	 * @return the local name if its for local entries
	 * or the name of the realm if it represents remote entries
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Add the entry to the map. If one exists for the key it will be returned
	 * @param entry the new interest entry
	 * @return the old interest entry or null if non previously existed
	 */
	public synchronized nServerRemoteInterestEntry addEntry(nServerRemoteInterestEntry entry)
	{
		// Set on every call, even when the same entry is put again.
		hasChanged = true;
		return entries.put(entry.getChannelName(),entry);
	}
	
	/**
	 * Remove the entry
	 * @param channelName the channel to remove
	 * @return the entry removed, null if nothing removed
	 */
	public synchronized nServerRemoteInterestEntry removeEntry(String channelName)
	{
		hasChanged = true;
		return entries.remove(channelName);
	}
	
	/**
	 * Return the entry that represents this channel.
	 * @param channelName the name of channel
	 * @return the entry if found, null otherwise
	 */
	public synchronized nServerRemoteInterestEntry getEntry(String channelName)
	{
		return entries.get(channelName);
	}
	
	/**
	 * Get the collection of the entries
	 * @return the collection of entries
	 */
	public Collection<nServerRemoteInterestEntry> getEntries()
	{
		// This is the map's live view. Callers that remove entries while iterating must iterate
		// over a copy.
		return entries.values();
	}
	
	/**
	 * Does the given channel exist in this collection
	 * @param name the name of the channel
	 * @return true if it exists, false otherwise
	 */
	public synchronized boolean contains(String name)
	{
		return entries.containsKey(name);
	}
	
	/**
	 * Remove all entries
	 */
	public synchronized void clearEntries()
	{
		hasChanged = true;
		entries.clear();
	}
	
	public boolean hasChanged()
	{
		return hasChanged;
	}
	/**
	 * Save the state of the collection
	 * @param out the output stream to save too
	 * @throws IOException if any problem occur writing to the stream
	 */
	public void saveState (fEventOutputStream out) throws IOException
	{
		synchronized (this)
		{
			// This field order is the stream format: remote flag, name, count, then each entry.
			// loadState reads them back in the same order.
			out.writeBoolean(remote);
			out.writeString(name);
			out.writeInt(entries.size());
			for(nServerRemoteInterestEntry entry : entries.values())
			{
				entry.writeExternal(out);
			}
			// Cleared only after every write succeeds, so an IOException leaves the collection
			// marked as changed.
			hasChanged = false;
		}
	}
	
	/**
	 * Load the state of the collection
	 * @param in the input stream to load from 
	 * @throws IOException if any problem occur reading from the stream
	 */
	public void loadState(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		remote = in.readBoolean();
		name = in.readString();
		// The count fixes how many entries follow. A count of zero or less reads no entries.
		int count = in.readInt();
		
		for(int i = 0; i<count; i++)
		{
			nServerRemoteInterestEntry entry = nServerRemoteInterestEntry.readEntry(in);
			// Loaded entries are merged into the map without clearing it first, and a later entry
			// for the same channel overwrites an earlier one.
			entries.put(entry.getChannelName(),entry);
		}
		hasChanged = false;
	}
}
