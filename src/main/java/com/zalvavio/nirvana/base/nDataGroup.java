package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nStreamStatusUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wire and server form of a data group: a named stream that holds streams (the sessions' data
 * streams) and other groups, with its id, conflation settings, multicast flag and priority.
 * <p>
 * On the server a group also keeps the connections listening for its changes, its owners and
 * publishers, its snoop streams, its conflation engine and snapshot events, and counters.
 * <p>
 * writeExternal sends the nDataStream fields, then the id, a flag byte (1 merge events,
 * 2 multicast, 4 default group, 8 delete expired events, 16 global, 32 hidden), the conflation
 * interval, the priority, the member count and each member preceded by a flag telling whether it
 * is a group. writeStructureExternal, which the server saves its groups with, writes the same and
 * then the owners and publishers.
 */
public class nDataGroup extends nDataStream implements Comparable<nDataGroup>
{
	/**
	 * How fanout walks the connections of a group: 0 in the order they joined, 1 round robin,
	 * 2 in reverse order (see setReverseSortOrder).
	 */
	public static int sFanoutTraversalType = 0;

	private long myID;
	private long myConflationInterval;
	private boolean isMergeEvents;
	private boolean isEnableMulticast;
	private boolean isDefault;
	private boolean isDeleteExpiredEvents;
	private boolean isGlobal;
	private boolean isHidden;
	private int myPriority;
	private nDataStreamArray myStreams = new nDataStreamArray(sFanoutTraversalType);
	private final nDataStreamArray mySnoopStreams = new nDataStreamArray(0);
	private final CopyOnWriteArrayList<fBaseConnection> myListeners = new CopyOnWriteArrayList<fBaseConnection>();
	private final CopyOnWriteArrayList<fBaseConnection> myStreamDeletedListeners = new CopyOnWriteArrayList<fBaseConnection>();
	private final LinkedHashSet<String> myOwners = new LinkedHashSet<String>();
	private final LinkedHashSet<String> myPublishers = new LinkedHashSet<String>();
	private final nPublished[] mySnapshot = new nPublished[2];
	private final AtomicLong myStreamCount = new AtomicLong();
	private final AtomicLong myPublished = new AtomicLong();
	private final AtomicLong mySubscribed = new AtomicLong();
	private volatile long myLastEid = -1;
	private volatile nConflation myConflationEngine;
	private volatile nMulticastStateListener myStateListener;

	public nDataGroup()
	{
	}

	/**
	 * @param isDefault true for the realm's default group, to which every stream belongs
	 */
	public nDataGroup(boolean isDefault)
	{
		this.isDefault = isDefault;
		if (isDefault)
		{
			myName = "DefaultGroup";
		}
	}

	/**
	 * @param aName the name of the group
	 * @param aSubject the subject that created it
	 */
	public nDataGroup(String aName, String aSubject)
	{
		super(aName, aSubject);
		myStreams.setName(aName);
	}

	/**
	 * Sets how fanout walks the connections of groups made from now on.
	 */
	public static void setReverseSortOrder(int aTraversalType)
	{
		sFanoutTraversalType = aTraversalType;
	}

	public long getID() { return myID; }
	public void setID(long anId) { myID = anId; }
	public boolean isDefault() { return isDefault; }
	public long getConflationInterval() { return myConflationInterval; }
	public void setConflationInterval(long anInterval) { myConflationInterval = anInterval; }
	public boolean isMergeEvents() { return isMergeEvents; }
	public void setMergeEvents(boolean merge) { isMergeEvents = merge; }
	public boolean isEnableMulticast() { return isEnableMulticast; }
	public void setEnableMulticast(boolean enable) { isEnableMulticast = enable; }
	public boolean isDeleteExpiredEvents() { return isDeleteExpiredEvents; }
	public void setDeleteExpiredEvents(boolean delete) { isDeleteExpiredEvents = delete; }
	public int getPriority() { return myPriority; }
	public void setPriority(int aPriority) { myPriority = aPriority; }

	/**
	 * @return true if anyone may publish to the group, not only its publishers: so it is for the
	 *         default group, the realm's global group
	 */
	public boolean isGlobal() { return isGlobal || isDefault; }
	public void setGlobal(boolean global) { isGlobal = global; }

	/**
	 * @return true if the group is left out of listings
	 */
	public boolean isHidden() { return isHidden; }
	public void setHidden(boolean hidden) { isHidden = hidden; }

	/**
	 * @return the short form of the group's name used in events published to it
	 */
	public byte[] getAlias()
	{
		return fStringByteConverter.convert(isDefault ? "0" : Long.toString(myID));
	}

	// ------------------------------------------------------------------ members

	/**
	 * @return the streams and groups held, in the order they were added
	 */
	public Iterator<nDataStream> values()
	{
		return myStreams.iterator();
	}

	public Iterator<nDataStream> snoopValues()
	{
		return mySnoopStreams.iterator();
	}

	/**
	 * @return true if the stream was not held before
	 */
	public boolean add(nDataStream aStream)
	{
		return addStream(aStream);
	}

	/**
	 * Adds a stream or a group; a multicast listener is told of a new stream.
	 *
	 * @return true if it was not held before
	 */
	public boolean addStream(nDataStream aStream)
	{
		boolean added = myStreams.add(aStream);
		nMulticastStateListener listener = myStateListener;
		if (added && listener != null && !(aStream instanceof nDataGroup))
		{
			listener.addClient(aStream, aStream.getUserObject());
		}
		return added;
	}

	public boolean addSnoopStream(nDataStream aStream)
	{
		return mySnoopStreams.add(aStream);
	}

	public boolean del(nDataStream aStream)
	{
		return delStream(aStream.getName()) != null;
	}

	/**
	 * @return the stream or group removed, or null if none of that name was held
	 */
	public nDataStream delStream(String aName)
	{
		nDataStream removed = myStreams.remove(aName);
		nMulticastStateListener listener = myStateListener;
		if (removed != null && listener != null && removed.getUserObject() != null)
		{
			listener.delClient(removed.getUserObject());
		}
		return removed;
	}

	public nDataStream delSnoopStream(String aName)
	{
		return mySnoopStreams.remove(aName);
	}

	public nDataStream remove(String aName)
	{
		return delStream(aName);
	}

	/**
	 * Puts the stream in place of the one of the same name held now, or adds it.
	 */
	public void replaceStream(nDataStream aStream)
	{
		myStreams.remove(aStream.getName());
		addStream(aStream);
	}

	/**
	 * Takes over the members of the given group (used when a stream rejoins the groups it was in).
	 */
	public void replaceDataGroupStructure(nDataGroup aGroup)
	{
		if (aGroup != this)
		{
			myStreams = new nDataStreamArray(aGroup.myStreams);
		}
	}

	public nDataStream get(String aName)
	{
		return myStreams.find(aName);
	}

	public nDataStream find(String aName)
	{
		return myStreams.find(aName);
	}

	public nDataStream getSnoop(String aName)
	{
		return mySnoopStreams.find(aName);
	}

	public boolean contains(String aName)
	{
		return myStreams.contains(aName);
	}

	public int size()
	{
		return myStreams.size();
	}

	public void clear()
	{
		myStreams.clear();
	}

	/**
	 * @return the streams and groups held directly
	 */
	public nDataStream[] getStreams()
	{
		List<nDataStream> list = new ArrayList<nDataStream>();
		for (Iterator<nDataStream> it = values(); it.hasNext();)
		{
			list.add(it.next());
		}
		return list.toArray(new nDataStream[list.size()]);
	}

	/**
	 * @return the streams held directly or through the groups held, and their snoop streams, each once
	 */
	public nDataStream[] getAllStreams()
	{
		LinkedHashSet<nDataStream> all = new LinkedHashSet<nDataStream>();
		collectStreams(all, new java.util.HashSet<nDataGroup>());
		return all.toArray(new nDataStream[all.size()]);
	}

	private void collectStreams(LinkedHashSet<nDataStream> anAll, java.util.Set<nDataGroup> aVisited)
	{
		if (!aVisited.add(this))
		{
			return;
		}
		for (Iterator<nDataStream> it = values(); it.hasNext();)
		{
			nDataStream s = it.next();
			if (s instanceof nDataGroup)
			{
				((nDataGroup) s).collectStreams(anAll, aVisited);
			}
			else
			{
				anAll.add(s);
			}
		}
		// Snoop streams (the admin sessions watching the group) take its events too
		for (Iterator<nDataStream> it = snoopValues(); it.hasNext();)
		{
			anAll.add(it.next());
		}
	}

	public int getAllStreamsLength()
	{
		return getAllStreams().length;
	}

	/**
	 * @return the number of streams and groups held directly
	 */
	public int totalChildren()
	{
		return myStreams.size();
	}

	// ------------------------------------------------------------------ counters

	public void incrementStreamCount() { myStreamCount.incrementAndGet(); }
	public void decrementStreamCount() { myStreamCount.decrementAndGet(); }

	/**
	 * @return the number of streams counted in with incrementStreamCount
	 */
	public long getTotalStreams() { return myStreamCount.get(); }
	public void incrementPublishedCount(int aCount) { myPublished.addAndGet(aCount); }
	public void incrementSubscribedCount(int aCount) { mySubscribed.addAndGet(aCount); }
	public void setLastEid(long anEid) { myLastEid = anEid; }

	public nDataGroupStatus getStatus(boolean full)
	{
		nDataGroupStatus status = new nDataGroupStatus(this, full);
		status.myLongData[nDataGroupStatus.sCurCon] = myStreams.size();
		status.myLongData[nDataGroupStatus.sTotCon] = myStreamCount.get();
		status.myLongData[nDataGroupStatus.sEvtPub] = myPublished.get();
		status.myLongData[nDataGroupStatus.sEvtCon] = mySubscribed.get();
		status.myLongData[nDataGroupStatus.sLastEID] = myLastEid;
		return status;
	}

	// ------------------------------------------------------------------ listeners and ACL

	public void addListener(fBaseConnection aConnection)
	{
		myListeners.addIfAbsent(aConnection);
	}

	public void delListener(fBaseConnection aConnection)
	{
		myListeners.remove(aConnection);
		myStreamDeletedListeners.remove(aConnection);
	}

	public boolean containsListener(String aConnectionId)
	{
		for (fBaseConnection c : myListeners)
		{
			if (aConnectionId != null && aConnectionId.equals(c.getID()))
			{
				return true;
			}
		}
		return false;
	}

	public fBaseConnection[] getListeners()
	{
		return myListeners.toArray(new fBaseConnection[0]);
	}

	public void addStreamDeletedListener(fBaseConnection aConnection)
	{
		myStreamDeletedListeners.addIfAbsent(aConnection);
	}

	public void removeStreamDeletedListener(fBaseConnection aConnection)
	{
		myStreamDeletedListeners.remove(aConnection);
	}

	/**
	 * Sends the update of a stream that left the realm to the connections that asked for it; a
	 * connection that fails to take it is skipped.
	 */
	public void streamDeleted(nStreamStatusUpdate anUpdate)
	{
		for (fBaseConnection c : myStreamDeletedListeners)
		{
			try
			{
				c.write(anUpdate);
			}
			catch (Exception e)
			{
				nConstants.logger.warn("DataGroup> Unable to send stream deleted update to " + c.getID(), e);
			}
		}
	}

	public void registerStateListener(nMulticastStateListener aListener)
	{
		myStateListener = aListener;
	}

	public synchronized void addOwner(fSubject aSubject) { myOwners.add(aSubject.toString()); }
	public synchronized boolean containsOwner(fSubject aSubject) { return aSubject != null && myOwners.contains(aSubject.toString()); }
	public synchronized void addPublisher(fSubject aSubject) { myPublishers.add(aSubject.toString()); }
	public synchronized boolean containsPublisher(fSubject aSubject) { return aSubject != null && myPublishers.contains(aSubject.toString()); }
	public synchronized void delPublisher(String aSubject) { myPublishers.remove(aSubject); }

	/**
	 * Takes over the owners, publishers and global flag of the given group.
	 */
	public void updateACL(nDataGroup aGroup)
	{
		List<String> owners;
		List<String> publishers;
		synchronized (aGroup)
		{
			owners = new ArrayList<String>(aGroup.myOwners);
			publishers = new ArrayList<String>(aGroup.myPublishers);
		}
		synchronized (this)
		{
			myOwners.clear();
			myOwners.addAll(owners);
			myPublishers.clear();
			myPublishers.addAll(publishers);
			isGlobal = aGroup.isGlobal;
		}
	}

	// ------------------------------------------------------------------ conflation

	public nConflation getConflationEngine()
	{
		return myConflationEngine;
	}

	/**
	 * Sets the engine conflating events published to the group; the engine replaced is closed.
	 */
	public void setConflationEngine(nConflation anEngine)
	{
		nConflation old = myConflationEngine;
		myConflationEngine = anEngine;
		if (old != null && old != anEngine)
		{
			old.close();
		}
	}

	/**
	 * @param anIndex 0 for the latest event, 1 for the merged base event
	 */
	public nPublished getSnapshotEvent(int anIndex)
	{
		synchronized (mySnapshot)
		{
			return mySnapshot[anIndex];
		}
	}

	public void replaceSnapshotEvent(int anIndex, nPublished anEvent)
	{
		synchronized (mySnapshot)
		{
			mySnapshot[anIndex] = anEvent;
		}
	}

	/**
	 * @return true if the group keeps snapshot events that a newly added stream must get
	 */
	public boolean hasEvents()
	{
		synchronized (mySnapshot)
		{
			return mySnapshot[0] != null || mySnapshot[1] != null;
		}
	}

	/**
	 * @return the snapshot events, the merged base first
	 */
	public nPublished[] getEvents()
	{
		synchronized (mySnapshot)
		{
			List<nPublished> list = new ArrayList<nPublished>(2);
			if (mySnapshot[1] != null) list.add(mySnapshot[1]);
			if (mySnapshot[0] != null) list.add(mySnapshot[0]);
			return list.toArray(new nPublished[list.size()]);
		}
	}

	// ------------------------------------------------------------------ copies and comparison

	/**
	 * @return a copy to send to clients: the same details and members, without the server state
	 */
	public nDataGroup getClone()
	{
		nDataGroup clone = new nDataGroup(getName(), getSubject());
		copyDetailsTo(clone);
		clone.myStreams = new nDataStreamArray(myStreams);
		return clone;
	}

	private void copyDetailsTo(nDataGroup aGroup)
	{
		aGroup.myID = myID;
		aGroup.isDefault = isDefault;
		aGroup.myConflationInterval = myConflationInterval;
		aGroup.isMergeEvents = isMergeEvents;
		aGroup.isEnableMulticast = isEnableMulticast;
		aGroup.isDeleteExpiredEvents = isDeleteExpiredEvents;
		aGroup.isGlobal = isGlobal;
		aGroup.isHidden = isHidden;
		aGroup.myPriority = myPriority;
	}

	/**
	 * Orders groups by name; groups of the same name that differ in id, settings or members are
	 * not equal.
	 */
	public int compareTo(nDataGroup anOther)
	{
		String a = (getName() == null) ? "" : getName();
		String b = (anOther.getName() == null) ? "" : anOther.getName();
		int c = a.compareTo(b);
		if (c != 0) return c;
		c = Long.compare(myID, anOther.myID);
		if (c != 0) return c;
		c = Long.compare(myConflationInterval, anOther.myConflationInterval);
		if (c != 0) return c;
		c = Boolean.compare(isMergeEvents, anOther.isMergeEvents);
		if (c != 0) return c;
		c = Boolean.compare(isEnableMulticast, anOther.isEnableMulticast);
		if (c != 0) return c;
		c = Integer.compare(myPriority, anOther.myPriority);
		if (c != 0) return c;
		return memberNames().compareTo(anOther.memberNames());
	}

	private String memberNames()
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<nDataStream> it = values(); it.hasNext();)
		{
			sb.append(it.next().getName()).append('\n');
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ serialisation

	public void writeExternal(fEventOutputStream aStream) throws IOException
	{
		super.writeExternal(aStream);
		aStream.writeLong(myID);
		byte bits = 0;
		if (isMergeEvents) bits |= 1;
		if (isEnableMulticast) bits |= 2;
		if (isDefault) bits |= 4;
		if (isDeleteExpiredEvents) bits |= 8;
		if (isGlobal) bits |= 16;
		if (isHidden) bits |= 32;
		aStream.writeByte(bits);
		aStream.writeLong(myConflationInterval);
		aStream.writeInt(myPriority);
		nMappedStream[] members = myStreams.getArray();
		aStream.writeInt(members.length);
		for (nMappedStream member : members)
		{
			aStream.writeBoolean(member.getStream() instanceof nDataGroup);
			member.writeExternal(aStream);
		}
	}

	public void readExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.readExternal(aStream);
		myStreams.setName(getName());
		myID = aStream.readLong();
		byte bits = aStream.readByte();
		isMergeEvents = (bits & 1) != 0;
		isEnableMulticast = (bits & 2) != 0;
		isDefault = (bits & 4) != 0;
		isDeleteExpiredEvents = (bits & 8) != 0;
		isGlobal = (bits & 16) != 0;
		isHidden = (bits & 32) != 0;
		myConflationInterval = aStream.readLong();
		myPriority = aStream.readInt();
		int count = aStream.readInt();
		if (count < 0)
		{
			throw new IOException("Invalid data group member count " + count);
		}
		myStreams.clear();
		for (int i = 0; i < count; i++)
		{
			nDataStream member = aStream.readBoolean() ? new nDataGroup() : new nDataStream();
			member.readExternal(aStream);
			myStreams.add(member);
		}
	}

	/**
	 * Writes the group as the server saves it: the wire form, then its owners and publishers.
	 */
	public synchronized void writeStructureExternal(fEventOutputStream aStream) throws IOException
	{
		writeExternal(aStream);
		aStream.writeInt(myOwners.size());
		for (String owner : myOwners) aStream.writeString(owner);
		aStream.writeInt(myPublishers.size());
		for (String publisher : myPublishers) aStream.writeString(publisher);
	}

	public synchronized void readStructureExternal(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		readExternal(aStream);
		myOwners.clear();
		int owners = aStream.readInt();
		for (int i = 0; i < owners; i++) myOwners.add(aStream.readString());
		myPublishers.clear();
		int publishers = aStream.readInt();
		for (int i = 0; i < publishers; i++) myPublishers.add(aStream.readString());
	}
}
