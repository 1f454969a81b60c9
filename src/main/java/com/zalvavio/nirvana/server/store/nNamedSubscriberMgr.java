package com.zalvavio.nirvana.server.store;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.config.cConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one channel's named subscribers, indexed by id and by name. Persistent subscribers are
 * written to a file, and each last ack is later overwritten in place through a memory-mapped
 * buffer.
 */
public class nNamedSubscriberMgr implements nCommitManager
{
	/**
	 * Every manager is listed here from construction until destroy(). Copy-on-write lets callers
	 * of getIteratorOfAllManagers iterate while managers are added or removed.
	 */
	private final static CopyOnWriteArrayList<nNamedSubscriberMgr> sCompleteManagerList = new CopyOnWriteArrayList<nNamedSubscriberMgr>();
	
	/**
	 * Bit 62 is added to the ids of cluster-wide subscribers. For example, generator value 5
	 * becomes id 0x4000000000000005.
	 */
	private final static long sClusterFlag = 0x4000000000000000L;

	public static Iterator<nNamedSubscriberMgr> getIteratorOfAllManagers()
	{
		return sCompleteManagerList.listIterator();
	}
	
	/**
	 * Shared by all managers. create and reload move it past every id they see, with the cluster
	 * flag removed, so new ids do not reuse loaded ones.
	 */
	protected static long sMyUniqueGen = 0;
	
	private final Long2ObjectOpenAddressingHashMap<nNamedSubscriber> myNamedSubscribers;
	private final String2ObjectOpenAddressingHashMap<nNamedSubscriber> myNamedSubscribersLookup;
	private final ArrayList<cNamedObjectListener> myListeners;
	private final cChannelList ownerChannel;

	private final String myFileName;
	private RandomAccessFile myRas;

	private MappedByteBuffer myMap;
	private int myUsageCount = 0;
	private final boolean isPersistent;
	
	private Object saveStateLock = new Object();

	/**
	 * Constructor
	 * 
	 * @param fileName
	 *            where the index of named subscribers is stored.
	 * @param currentEid
	 *            the current event id of the owning channel
	 * @param persistent
	 *            whether the subscriber positions are written to disk
	 * @param channelList
	 *            the owning channel
	 */
	public nNamedSubscriberMgr(String fileName, long currentEid, boolean persistent, cChannelList channelList)
	{
		sCompleteManagerList.add(this);
		myListeners = new ArrayList<cNamedObjectListener>();
		ownerChannel = channelList;
		isPersistent = persistent;

		myNamedSubscribers = new Long2ObjectOpenAddressingHashMap<nNamedSubscriber>();
		myNamedSubscribersLookup = new String2ObjectOpenAddressingHashMap<nNamedSubscriber>();

		myFileName = fileName;

		// Must run before the loop below, which corrects the entries it loads.
		reload();
		// if channel has been unclean shutdown, reset last ack to current eid.
		for (nNamedSubscriber sub : myNamedSubscribers.values())
		{
			// Only non-persistent managers pull the last ack back, but every subscriber's current
			// EID is capped. For example, a loaded value of 120 on a channel at EID 100 becomes
			// 100.
			if (!persistent && sub.getLastAck() > currentEid)
			{
				fLogger.println(fLogger.sWarning, "Named Subscriber Manager : Reseting EID's for " + sub.getName());

				try
				{
					sub.setLastAck(currentEid);
				}
				catch (IOException e)
				{
				}
			}
			if (sub.getCurrentEID() > currentEid)
			{
				sub.setCurrentEID(currentEid);
			}
		}
	}

	/**
	 * Close the files that are associated with this named subscriber manager
	 */
	public void destroy()
	{
		// Also deletes the index file, so the subscribers are not reloaded later.
		sCompleteManagerList.remove(this);

		myNamedSubscribers.clear();
		myNamedSubscribersLookup.clear();

		try
		{
			closeFile();
			File file = new File(myFileName);
			file.delete();
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sFailure, e);
		}

	}

	/**
	 * Add a listener
	 * 
	 * @param listener
	 *            The listener object
	 */
	public void addListener(cNamedObjectListener listener)
	{
		myListeners.add(listener);
	}

	/**
	 * Remove a listener
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void delListener(cNamedObjectListener listener)
	{
		myListeners.remove(listener);
	}

	/**
	 * Create a new named subscriber
	 * 
	 * @param name
	 *            The subscriber name
	 * @param persistent
	 *            is this subscriber to be persistent ?
	 * @return The subscriber
	 * @throws Exception
	 */
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, boolean supportsPriority) throws Exception
	{
		return create(name, persistent, startingPos, isClusterWide, supportsPriority, false, null);
	}
	
	public nNamedSubscriber createPersistentOnly(String name, cChannelList channelList) throws Exception
	{
		return create(name, true, -1, false, false, false, channelList);
	}

	/**
	 * Create a new named subscriber
	 * 
	 * @param name
	 *            The subscriber name
	 * @param persistent
	 *            is this subscriber to be persistent ?
	 * @return The subscriber
	 * @throws Exception
	 */
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, boolean supportsPriority, boolean isShared, cChannelList channelList) throws Exception
	{
		long id = 0;
		synchronized (nNamedSubscriberMgr.class)
		{
			// The flag is added after the increment, so the generator itself never holds the flag
			// bit.
			id = sMyUniqueGen++;

			if (isClusterWide)
			{
				id += sClusterFlag;
			}
		}
		return create(name, persistent, startingPos, isClusterWide, id, supportsPriority, isShared, channelList, null);
	}

	/**
	 * Create a new named subscriber (remote)
	 * 
	 * @param name
	 *            The subscriber name
	 * @param persistent
	 *            is this subscriber to be persistent ?
	 * @param id
	 *            the id of the subscriber
	 * @return The subscriber
	 * @throws Exception
	 */
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, long id, boolean priority) throws Exception
	{
		return create(name, persistent, startingPos, isClusterWide, id, priority, false, null, null);
	}
	
	/**
	 * Create a new named subscriber
	 * 
	 * @param sub
	 *            the subscriber to copy
	 * @throws Exception
	 */
	public nNamedSubscriber create(nNamedSubscriber sub) throws Exception
	{
		return create(sub, true);
	}

	public nNamedSubscriber create(nNamedSubscriber sub, boolean notify) throws Exception
	{
		// The copy keeps the original id and uses its last ack as the starting position. No
		// channel list is passed, so no initJoin happens.
		return create(sub.getName(), sub.isPersistent(), sub.getLastAck(), sub.isClusterWide(), sub.getUniqueId(), sub.isPriorityEnabled(), sub.isShared(), null, sub.getSharedQueueName(), notify);
	}

	/**
	 * Create a new named subscriber with the given id
	 * 
	 * @param name
	 * @param persistent
	 * @param startingPos
	 * @param id
	 * @throws Exception
	 */
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, long id, boolean useLogging, boolean isShared, cChannelList channelList) throws Exception
	{
		return create(name, persistent, startingPos, isClusterWide, id, useLogging, isShared, channelList, null, true);
	}
	
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, long id, boolean useLogging, boolean isShared, cChannelList channelList, String sharedQueueName)
			throws Exception
	{
		return create(name, persistent, startingPos, isClusterWide, id, useLogging, isShared, channelList, sharedQueueName, true);
	}
	
	
	/**
	 * Create a new named subscriber with the given id
	 * 
	 * @param name
	 * @param persistent
	 * @param startingPos
	 * @param id
	 * @throws Exception
	 */
	public nNamedSubscriber create(String name, boolean persistent, long startingPos, boolean isClusterWide, long id, boolean useLogging, boolean isShared, cChannelList channelList, String sharedQueueName, boolean notify)
			throws Exception
	{
		nNamedSubscriber ns = null;
		synchronized (this)
		{
			Collection<nNamedSubscriber> subscribers = myNamedSubscribers.values();
			Iterator<nNamedSubscriber> it = subscribers.iterator();
			while (it.hasNext())
			{
				nNamedSubscriber sub = it.next();
				// A linear scan by name. A duplicate name throws before any id or generator
				// change.
				if (sub.getName().equals(name))
				{
					throw new Exception("Duplicates not allowed");
				}
			}

			// For example, id 0x4000000000000007 compares as 7 and moves the generator to at least
			// 8.
			long tempId = id;
			if (tempId >= sClusterFlag)
			{
				tempId = tempId - sClusterFlag;
			}

			synchronized (nNamedSubscriberMgr.class)
			{
				if (tempId >= sMyUniqueGen)
				{
					sMyUniqueGen = tempId + 1;
				}
			}

			nNamedSubscriber ns1 = find(id);
			if (ns1 != null)
			{
				fLogger.println("NamedObjects: Removing entry <" + ns1.getName() + "> due to ID collision");
				// The old entry is removed first. That saves state and fires deleted() before the
				// new entry is added.
				remove(id);
			}

			ns = allocatePos(name, startingPos, persistent, isClusterWide, id, useLogging, isShared, channelList);		
			ns.setSharedQueueName(sharedQueueName);

		}
		// Runs outside the monitor. The subscriber is already visible through find() at this
		// point.
		if(isShared && channelList != null)
			ns.initJoin(channelList.getAttributes());
		synchronized (this)
		{
			if(persistent && notify)
			{
				// Rewriting the file also assigns the file positions that commitSubscriber writes
				// to.
				saveState();
			}
		}

		for (cNamedObjectListener listener : myListeners)
		{
			listener.added(ns);
		}
		return ns;
	}

	/**
	 * Locate a subscriber from its id
	 * 
	 * @param id
	 *            the id of the subscriber
	 * @return The subscriber
	 */
	public nNamedSubscriber find(long id)
	{
		return myNamedSubscribers.get(id);
	}

	/**
	 * Locate a subscriber from its name
	 * 
	 * @param name
	 *            The subscriber name
	 * @return The subscriber
	 */
	public nNamedSubscriber find(String name)
	{
		return this.myNamedSubscribersLookup.get(name);
	}

	/**
	 * Remove a subscriber from memory
	 * 
	 * @param id
	 */
	public synchronized void remove(long id)
	{
		remove(id, true);
	}
	
	/**
	 * Remove a subscriber from memory
	 * 
	 * @param id
	 */
	public synchronized void remove(long id, boolean notify)
	{
		nNamedSubscriber ns = myNamedSubscribers.get(id);
		if (ns != null)
		{
			myNamedSubscribers.remove(id);
			this.myNamedSubscribersLookup.remove(ns.getName());
			if (ns.isBound())
			{
				ns.unBind();
			}
			if (notify)
			{
				try
				{
					saveState();
				}
				catch (Exception e)
				{
					fLogger.println(fLogger.sFailure, e);
				}
			}
			for (cNamedObjectListener listener : myListeners)
			{
				listener.deleted(ns);
			}
		}
	}

	/**
	 * Unbind the specified connection
	 * 
	 * @param con
	 *            con
	 */
	public synchronized void unbind(fBaseConnection con)
	{
		Collection<nNamedSubscriber> subs = myNamedSubscribers.values();
		Iterator<nNamedSubscriber> it = subs.iterator();
		while (it.hasNext())
		{
			nNamedSubscriber sub = it.next();
			if (sub.getConnection() == con)
			{
				sub.unBind();
			}
		}
	}

	/**
	 * Return a collection of all the named subscribers
	 * 
	 * @return a collection of all the named subscribers
	 */
	public Collection<nNamedSubscriber> get()
	{
		return myNamedSubscribers.values();
	}

	/**
	 * Removes all of the named subscribers and notifies listeners of their
	 * deletion.
	 */
	public synchronized void clear()
	{
		// Each subscriber is closed and removed through the iterator. The state is saved even when
		// nothing was removed.
		Iterator<nNamedSubscriber> subs = myNamedSubscribers.iterator();
		while (subs.hasNext())
		{
			nNamedSubscriber sub = subs.next();
			sub.close();
			subs.remove();
			this.myNamedSubscribersLookup.remove(sub.getName());
			if (sub.isBound())
			{
				sub.unBind();
			}
			for (cNamedObjectListener listener : myListeners)
			{
				listener.deleted(sub);
			}
		}
		try
		{
			saveState();
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sFailure, e);
		}
	}

	/**
	 * Can the SharedDurable store a message on the specified channel if the
	 * honourCapacity flag is set.
	 * 
	 * @return false if any shared durable queue cannot store the message.
	 */
	public synchronized boolean canSharedDurableStore(boolean isTransacted)
	{
		if (cChannelList.isSharedDurableHonourCapacity())
		{
			Collection<nNamedSubscriber> subs = myNamedSubscribers.values();
			Iterator<nNamedSubscriber> it = subs.iterator();
			while (it.hasNext())
			{
				nNamedSubscriber sub = it.next();
				cChannelList sq = sub.getSharedQueue();
				if (sq != null)
				{
					if (sq.canStore(isTransacted) == false)
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Dumps the contents of the subscriber manager to stdout
	 */
	public synchronized void dump()
	{
		Collection<nNamedSubscriber> subs = myNamedSubscribers.values();
		Collection<nNamedSubscriber> subsLookup = myNamedSubscribersLookup.values();
		System.out.println("### Named Subscribers");
		Iterator<nNamedSubscriber> it = subs.iterator();
		while (it.hasNext())
		{
			nNamedSubscriber ns = it.next();
			System.out.println("### " + ns.getName() + " name id " + ns.getUniqueId());
		}
		System.out.println("### Named Subscribers Lookup");
		it = subsLookup.iterator();
		while (it.hasNext())
		{
			nNamedSubscriber ns = it.next();
			System.out.println("### " + ns.getName() + " name id " + ns.getUniqueId());
		}
	}

	/**
	 * Retrieve the channel that this list belongs to
	 * 
	 * @return the ID of the channel that this list belongs to
	 */
	public long getOwningChannelID()
	{
		return ownerChannel.getAttributes().getUniqueId();
	}

	public cChannelList getOwnerChannel()
	{
		return ownerChannel;
	}

	/**
	 * pos is the byte offset of a subscriber's last-ack long in the index file. The first commit
	 * opens the file and holds a usage count that this method never releases. The int cast limits
	 * offsets to 2 GB.
	 */
	public synchronized void commitSubscriber(long pos, long val) throws IOException
	{
		if(myUsageCount == 0)
		{
			incrementUsage();
		}
		if (isPersistent)
		{
			myMap.putLong((int) pos, val);
		}
	}

	/**
	 * Reference count: the file is mapped while the count is above zero, and only the 0 to 1 step
	 * opens it.
	 */
	public synchronized void incrementUsage()
	{
		if (myUsageCount == 0)
		{
			try
			{
				if(isPersistent)
					openFile();
			}
			catch (Exception e1)
			{
				fLogger.log.report(fLogger.sFatal, e1);
			}
		}
		myUsageCount++;
	}

	public synchronized void decrementUsage()
	{
		// An extra decrement at zero is ignored, so the count never goes negative.
		if(myUsageCount == 0) 
			return;
		myUsageCount--;
		if (myUsageCount == 0)
		{
			try
			{
				if(isPersistent)
					closeFile();
			}
			catch (Exception e)
			{
				fLogger.log.report(fLogger.sFatal, e);
			}
			myRas = null;
			myMap = null;
		}
	}

	private nNamedSubscriber allocatePos(String name, long startingPos, boolean persistent, boolean isClusterWide, long id, boolean supportsPriority, boolean isShared,
			cChannelList channelList) throws Exception
	{
		
		// The file position stays 0 until saveState assigns the real offset.
		nNamedSubscriber ns = new nNamedSubscriber(name, 0L, id, this, persistent, startingPos,isClusterWide, supportsPriority, isShared);
		
		myNamedSubscribers.put(id, ns);
		nNamedSubscriber ns2 = myNamedSubscribersLookup.put(name, ns);
		if (ns2 != null)
		{
			fLogger.println("NMDSUB possible collision: key " + name + ", old value " + ns2.getName());
		}
		return ns;
	}


	/**
	 * Save our current state to the disk in reloadable form
	 */
	public void saveState() throws IOException
	{
		synchronized (saveStateLock)
		{
			if (!isPersistent)
			{
				return;
			}
	
			// An open mapping covers the old file length, so it is closed before the rewrite and
			// reopened afterwards to map the new length.
			boolean nakfile = false;
			if (myRas != null)
			{
				closeFile();
				nakfile = true;
			}
	
			File oldFile = new File(myFileName);
			File newFile = new File(myFileName + "-old");
			// The previous file is kept as "-old" until the new one is fully written.
			fFile.rename(oldFile, newFile);
	
			// With no subscribers, no file is written, and the rename leaves none behind.
			if (myNamedSubscribers.size() > 0)
			{
				fEventOutputStream out = new fEventOutputStream(fFile.openFileOutputStream(myFileName, true));
	
				Collection<nNamedSubscriber> subs = myNamedSubscribers.values();
				Iterator<nNamedSubscriber> it = subs.iterator();
				while (it.hasNext())
				{
					nNamedSubscriber ns = it.next();
	
					// Non-persistent subscribers are left out of the file and are not reloaded.
					if (ns.isPersistent())
					{
						out.writeString(ns.getName());
						// The count before the last ack is that field's offset, which
						// commitSubscriber later overwrites in place.
						ns.setFilePosition(out.getByteCount());
						out.writeLong(ns.getLastAck());
						out.writeLong(ns.getUniqueId());
						byte flags = 0;
						if(ns.isClusterWide())
							flags = 1;
						
						if(ns.isPriorityEnabled())
							flags = (byte) (flags + 2);
						
						if(ns.isShared())
							flags = (byte) (flags + 4);
							
						// Always set, so files written here always carry the queue name for shared
						// entries.
						flags = (byte) (flags + 8); //this flag indicates whether or not a shared queue string will follow or not
						
						out.writeByte(flags);
						
						if(ns.isShared())
						{
							out.writeLong(ns.getSharedQueueID());
							out.writeString(ns.getSharedQueueName());
						}
					}
				}
				out.flush();
				out.close();
			}
			newFile.delete();
			if (nakfile)
			{
				openFile();
			}
		}
	}

	/**
	 * Reads records until the stream is empty. A failure part way through is logged, and the
	 * entries read so far are kept.
	 */
	private void reload()
	{
		try
		{
			File file = new File(myFileName);
			if (fFile.exists(file))
			{
				FileInputStream fis = fFile.openFileInputStream(myFileName);
				fEventInputStream in = new fEventInputStream(fis);

				try
				{
					while (fis.available() != 0)
					{
						String name = in.readString();
						// The offset of the last-ack long, matching what saveState records with
						// setFilePosition.
						long pos = in.getByteCount();
						long lastAck = in.readLong();
						long id = in.readLong();
						byte flags = in.readByte();
						boolean isClusterWide = (flags & 0x1) != 0;
						boolean hasPriority = (flags & 0x2) != 0;
						boolean isShared = (flags & 0x4) != 0;
						boolean hasQueueName = (flags & 0x8) != 0;
						
						long tempId = id;
						if (tempId >= sClusterFlag)
						{
							tempId = tempId - sClusterFlag;
						}
			
						// The generator moves past every id in the file, including entries skipped
						// below.
						if (tempId >= sMyUniqueGen)
						{
							sMyUniqueGen = tempId + 1;
						}
						
						long id2 = 0;
						String queueName = null;
						if(isShared)
						{
							id2 = in.readLong();
							if(hasQueueName)
								queueName = in.readString();
						}
						
						// entries with a last ack of -2 are not reloaded
						if(lastAck != -2)
						{
							nNamedSubscriber ns = new nNamedSubscriber(name, pos, id, this, true, lastAck, isClusterWide, hasPriority, isShared);
							if(isShared)
							{
								if(cConstants.sNamedPriorityDebug)
									fLogger.println(fLogger.sLog, "NMDSUB> MGRRELOAD" + id2);
								ns.setSharedQueueID(id2);
								
								// The queue name is present only when flag 8 is set.
								if(hasQueueName)
									ns.setSharedQueueName(queueName);
								
								ns.getSharedQueueName();
							}
							myNamedSubscribers.put(id, ns);
							myNamedSubscribersLookup.put(name, ns);
						}
					}
				}
				catch (Exception e)
				{
					fLogger.log.report(fLogger.sFatal, e);
				}
	
				in.close();
				fis.close();
			}
		}
		catch (Exception e)
		{
			fLogger.println(fLogger.sFailure, e);
		}
	}

	private void openFile() throws IOException
	{
		myRas = fFile.openRandomAccessFile(myFileName, "rw");
		// Maps the whole current file length. Offsets beyond it cannot be committed until the next
		// saveState and reopen.
		myMap = fMemoryManager.getInstance().map(myRas, (int) myRas.length());		
	}

	private void closeFile() throws IOException
	{
		if (myRas != null)
		{
			fMemoryManager.getInstance().unmap(myRas, myMap);
			myRas.close();
			myMap = null;
		}
	}
}
