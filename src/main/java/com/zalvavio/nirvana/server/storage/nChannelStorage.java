/*
 * Keeps the server's channels in memory, indexed both by name and by numeric unique ID through the
 * inner nChannelMapping, and persists the durable ones under the name formed from the constructor
 * argument plus channels.nst. Adds and removes take myChannelLock for writing and then call every
 * registered cDeleteListener after the lock is released. ACL updates and prefix matching
 * synchronize on the mapping object instead. saveState copies the durable channels under the read
 * lock and streams them afterwards. loadState rebuilds each channel from the stream, recomputes
 * its unique ID and marks the store changed if any ID moved.
 */
package com.zalvavio.nirvana.server.storage;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.concurrent.locks.fReadWriteAccessControl;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fAclEntry;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cDeleteListener;
import com.zalvavio.nirvana.server.store.cStoreHelper;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class nChannelStorage extends nStorage
{
	
	private static final String sFile = "channels.nst";
	
	/**
	 * Both indexes live in this one object, and it is also the monitor used by the ACL and
	 * prefix-matching methods, a separate guard from myChannelLock.
	 */
	private final nChannelMapping channels = new nChannelMapping();
	
	/**
	 * Handed out by getChannelLock so callers can hold the same read/write lock used by
	 * add_nChannel, remove_nChannel, getChannelsIterator and saveState.
	 */
	private final fReadWriteAccessControl myChannelLock;
	
	/**
	 * Listeners are called in registration order, after the write lock has been released.
	 */
	private final ArrayList<cDeleteListener> myStoreListener;
	
	public nChannelStorage(String rn)
	{
		// The storage name is a plain concatenation, e.g. "data/" gives "data/channels.nst".
		super(rn+sFile);
		myChannelLock = new fReadWriteAccessControl();
		myStoreListener = new ArrayList<cDeleteListener>();
	}
	
	public fReadWriteAccessControl getChannelLock()
	{
		return myChannelLock;
	}

	@Override
	public void close()
	{
	}
	
	@Override
	public void reset()
	{
		channels.clear();
	}
	
	public void addDeleteListener(cDeleteListener st)
	{
		myStoreListener.add(st);		
	}
	
	public void removeDeleteListener(cDeleteListener st)
	{
		myStoreListener.remove(st);		
	}
	
	@Override
	public void clear()
	{

		channels.clear();
	}
	
	@Override
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		ret.append("\t\tSTORE Configuration\n\n");
		@SuppressWarnings("unchecked")
        Iterator<nChannelList> it = channels.iterator();
		while(it.hasNext())
		{
			nChannelList c = it.next();
			ret.append(c.toString());
		}
		return(ret.toString());
	}
	

	private nChannelList lookupName(String n)
	{
		return channels.get(n);
	}
	
	/**
	 * Copies newACL's entries into the channel under the mapping monitor and then under newACL's
	 * own monitor. Group subjects are re-resolved by name through the security group manager, so
	 * the channel holds the server's group object rather than the one carried in newACL.
	 */
	public void updateChannelAcl(cChannelList n, fAclList newACL)
	{
		synchronized(channels)
		{
			if(n == null)
				return;
			
			// When the channel already holds this exact list instance, only the changed flag is
			// set.
			if (n.getACL()==newACL)
			{
				setHasChanged();
				return;
			}
			synchronized(newACL)
			{
				// The old entries are cleared first, so an exception part way through leaves only
				// the entries copied so far; it is logged and the store is still marked changed.
				n.clear();
				Iterator<fAclEntry> entries = newACL.getIterator();
				try
				{
					while(entries.hasNext())
					{
						fAclEntry theEntry = entries.next();
						if (theEntry.getSubject().isGroup())
						{
							theEntry = new fAclEntry(tlr.getInstance().getSecurityGroupManager().getGroup(theEntry.getSubject().getName()), theEntry.getPriv());
						}
						n.add(theEntry);
					}
				}catch(Exception ex)
				{
					fLogger.log.report(fLogger.sWarning,ex);
				}
			}
			setHasChanged();
		}
	}


	public boolean contains_nChannel(String n)
	{
		return lookupName(n) != null;
	}
	
	public cChannelList get_nChannel(String n)
	{
		return (cChannelList) lookupName(n);
	}
	/**
	 * Marks the store changed under the mapping monitor without touching any ACL.
	 */
	public void updateChannelAcl()
	{
		synchronized(channels)
		{
			setHasChanged();
		}
	}
	
	/**
	 * Matching is a plain prefix test on the full name: "/" becomes the empty prefix and matches
	 * every channel, and "/a" matches both "/a/b" and "/ab". Any exception during the scan is
	 * swallowed, and the channels collected so far are returned.
	 */
	public ArrayList<nChannelList> get_MatchingChannels(String n)
	{
		if(n.equals("/"))
			n="";
		ArrayList<nChannelList> ret = new ArrayList<nChannelList>();
		synchronized(channels)
		{
			try
			{
				Iterator<nChannelList> it = channels.iterator();
				while(it.hasNext())
				{
					nChannelList c = it.next();
					if(c.getAttributes().getFullName().startsWith(n))
					{
						ret.add(c);
					}
				}
			}catch(Exception ex){}
		}
	
		return ret;
	}
	
	public int size()
	{
		return channels.size();
	}
	public int getNumHiddenChannels()
	{
		return channels.getNumHiddenChannels();
	}
	
	public cChannelList get_nChannel(long c)
	{
		return (cChannelList)channels.get(c);
	}
	
	/**
	 * A failing put is logged rather than rethrown; the store is still marked changed and
	 * listeners still receive storeAdded for the channel.
	 */
	public void add_nChannel(cChannelList n)
	{
			try
			{
				myChannelLock.allocateWriteAccess();
				try
				{
					channels.put(n);
				}catch(Exception ex)
				{
					fLogger.log.report(fLogger.sFailure,ex);
				}
				setHasChanged();
			}finally
			{
				myChannelLock.deallocateWriteAccess();
			}
			if(n != null)
			{
				Iterator<cDeleteListener> it = myStoreListener.iterator();
				while(it.hasNext())
				{
					cDeleteListener e = it.next();
					e.storeAdded(n);
				}
			}
	}
	/**
	 * Listeners receive storeDeleted only when a channel with that name existed, but the changed
	 * flag is set either way.
	 */
	public void remove_nChannel(String n)
	{
		nChannelList cl = null;
		try
		{
			myChannelLock.allocateWriteAccess();
			cl = channels.remove(n);
			setHasChanged();
		}finally
		{
			myChannelLock.deallocateWriteAccess();
		}
		if(cl != null)
		{
			Iterator<cDeleteListener> it = myStoreListener.iterator();
			while(it.hasNext())
			{
				cDeleteListener e = it.next();
				e.storeDeleted((cChannelList)cl);
			}
		}
	}

	/**
	 * Iterates the name index directly with no lock taken, unlike getChannelsIterator, which
	 * copies under the read lock.
	 */
	public Iterator<nChannelList> getChannels()
	{
		return channels.iterator();
	}

	/**
	 * Returns an Iterator over a snapshot of the channels, copied under the read lock
	 * @return An Iterator over a snapshot of the channels
	 */
	public Iterator<nChannelList> getChannelsIterator()
	{
		try
		{
			myChannelLock.allocateReadAccess();
			return new nChannelIterator(channels);
		}finally
		{
			myChannelLock.deallocateReadAccess();
		}
	}
	
	public int get_channelSize(boolean hidden)
	{
		if(hidden)
			return channels.size();
		else
			return channels.size()-channels.getNumHiddenChannels();
	}
	
	/**
	 * Holds two indexes over the same channel objects. put and remove update both, lookups by name
	 * and iteration use the name index, and size comes from the ID index.
	 */
	private static final class nChannelMapping
	{
		private final Long2ObjectOpenAddressingHashMap<nChannelList> channels;
		private final String2ObjectOpenAddressingHashMap<nChannelList> channelNames;
		private int numHiddenChannels = 0;
		public nChannelMapping()
		{
			channelNames = new String2ObjectOpenAddressingHashMap<nChannelList>();
			channels = new Long2ObjectOpenAddressingHashMap<nChannelList>();
		}

		public nChannelList get(String n)
		{
			return channelNames.get(n);
		}
		public void clear()
		{
			channelNames.clear();
			channels.clear();
		}
		public nChannelList get(long c)
		{
			return channels.get(c);
		}
		/**
		 * The ID key comes from the channel's attributes and the name key from the channel itself;
		 * a hidden channel increments the hidden counter.
		 */
		public void put(nChannelList n)
		{
			channels.put(n.getAttributes().getUniqueId(), n);
			channelNames.put(n.getName(), n);
			if (n.isHidden())
			{
				numHiddenChannels++;
			}
		}
		public int getNumHiddenChannels()
		{
			return numHiddenChannels+1;
		}
		public Iterator<nChannelList> iterator()
		{
			return channelNames.values().iterator();
		}
		/**
		 * Removes by name first, then uses the removed channel's unique ID to drop it from the ID
		 * index.
		 */
		public nChannelList remove(String n)
		{
			nChannelList ret = channelNames.remove(n);
			if(ret != null)
			{
				channels.remove(ret.getAttributes().getUniqueId());
			}
			return ret;
		}
		public int size()
		{
			return channels.size();
		}
	}
	
	/**
	 * Copies every channel into a list at construction, so callers can iterate after the read lock
	 * is released and see the set as it was; remove does nothing.
	 */
	public static class nChannelIterator implements Iterator<nChannelList>
	{
		private ArrayList<nChannelList> myIteratorList;
		private Iterator<nChannelList> myIterator;
		
		public nChannelIterator(nChannelMapping theChannels)
		{
			myIteratorList = new ArrayList<>(theChannels.size());
			Iterator<nChannelList> it = theChannels.iterator(); 
			while(it.hasNext())
			{
				myIteratorList.add(it.next());
			}
			myIterator = myIteratorList.iterator();
		}
		
		@Override
		public boolean hasNext()
		{
			return myIterator.hasNext();
		}

		@Override
		public nChannelList next()
		{
			return myIterator.next();
		}

		@Override
		public void remove()
		{
		}
		
	}
	
	/**
	 * Only durable channels are written, as an int count followed by each channel's static form.
	 * The list is gathered under the read lock, and each channel is then streamed while holding
	 * that channel's own monitor, so the store lock is not held during I/O.
	 */
	public void saveState(fEventOutputStream outs) throws IOException
	{
		ArrayList<cChannelList> channelsArr = null;
		try
		{
			myChannelLock.allocateReadAccess();
			channelsArr = new ArrayList<cChannelList>(channels.size());
			Iterator<nChannelList> it = channels.iterator();
			while(it.hasNext())
			{
				nChannelList ach = it.next();
				if(ach.getAttributes().isDurable())
				{
					channelsArr.add((cChannelList)ach);
				}
			}
		}finally
		{
			myChannelLock.deallocateReadAccess();
		}
		
		outs.writeInt(channelsArr.size());
		int c=0;
		while ((c < channelsArr.size()))
		{
			cChannelList ach = channelsArr.get(c);
			synchronized (ach)
			{
				ach.streamStatic(outs);
				c++;
			}
		}
	}

	/**
	 * Reads the count written by saveState and then that many channels. Each one goes straight
	 * into the mapping, with no lock taken and no listener notified.
	 */
	public void loadState(fEventInputStream ins) throws IOException, ClassNotFoundException
	{
		int c=0;
		int size;
		cChannelList ach;
		size = ins.readInt();
		boolean updatedChannel = false;
		while (c < size)
		{
			ach = new cChannelList(ins);
			ach.updateGroupReferences();
			// When names are not case-sensitive, channels under /-p2p/ are lowercased; if the new
			// name is rejected, the original name is kept.
			if(ach.getName().startsWith("/-p2p/") && !cConstants.isCaseSensitive())
			{
				try
				{
					ach.getAttributes().setName(ach.getAttributes().getName().toLowerCase());
				}catch(nIllegalArgumentException ignore){}
			}
			// The unique ID is recomputed from the attributes on every load. If it differs from
			// the stored one, the change is audited and the store is later marked changed, so the
			// new ID gets saved.
			long oldUniqueID = ach.getAttributes().getUniqueId();
			long newUniqueID = cStoreHelper.generateUniqueId(ach.getAttributes());
			ach.getAttributes().setUniqueId(newUniqueID);
			
			if(oldUniqueID != newUniqueID)
			{
				fLogger.println(fLogger.sAudit, "Configuration Manager: Unique ID has changed for "+ach.getName()+" from "+oldUniqueID+ " to "+newUniqueID);
				updatedChannel = true;
			}
			channels.put(ach);
			c++;
		}
		if(updatedChannel)
		{
			setHasChanged();
		}
	}
	
	/**
	 * Loads a store using args[0] as the root prefix and prints each channel's name and
	 * attributes; a load failure is printed, and whatever loaded is still listed.
	 */
	public static void main(String[] args)
	{
		nChannelStorage sts = new nChannelStorage(args[0]);
		try
		{
			sts.loadFromFile();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		Iterator<nChannelList> lst = sts.getChannels();
		while(lst.hasNext())
		{
			System.out.println("----------");
			nChannelList c = lst.next();
			System.out.println("Name: "+c.getName());
			System.out.println(c.getAttributes().toString());
		}
	}
}
