/*
 * Keeps the named durable subscribers of one channel. At construction it reloads their records
 * from a file; afterwards it creates, finds and removes them under one lock and rewrites the whole
 * file through saveState after each change. Each durable is built with this manager as its commit
 * manager, so its commits arrive at commitSubscriber and go to the file mapping, which stays open
 * while the usage count is above zero. Persistent managers use a real file mapping; non-persistent
 * ones use a mapping that does nothing, so saving and committing become no-ops. Every created
 * manager joins a static list; destroy removes it from that list, close does not.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.filters.MessageFilter;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nBaseNameAlreadyBoundException;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.cNamedObjectListener;
import com.zalvavio.nirvana.server.store.durable.indexed.serial.nSerialDurableImpl;
import com.zalvavio.nirvana.server.store.durable.indexed.shared.nSharedDurableImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class nDurableNameManager implements nCommitManager {
	private final nDurableCollection myDurableNameLookup;
	/**
	 * Bit 62 set in a unique id marks a durable created with shouldForward; the local counter only
	 * tracks ids with this bit stripped.
	 */
	private static final long sClusterFlag = 0x4000000000000000L;
	private final nFileMapping fileMapping;
	private final long myChannelId;
	private final ArrayList<cNamedObjectListener> myListeners;
	/**
	 * Copy-on-write list, so the iterator handed out by getIteratorOfAllManagers walks a snapshot
	 * and is not disturbed by managers being added or destroyed meanwhile.
	 */
	private static final CopyOnWriteArrayList<nDurableNameManager> sCompleteManagerList = new CopyOnWriteArrayList<nDurableNameManager>();
	private final cChannelList myTopic;
	/**
	 * Number of current users of the file mapping: the file is opened when the count goes from 0
	 * to 1 and closed when it goes from 1 to 0.
	 */
	private int myUsageCount = 0;
	/**
	 * Set to this in the constructor, so code that locks on the manager object itself shares this
	 * lock.
	 */
	private final Object myLock;
	/**
	 * Set by close; once it is true, create refuses new durables with IllegalStateException.
	 */
	private boolean isClosed = false;

	public static Iterator<nDurableNameManager> getIteratorOfAllManagers()
	{
		return sCompleteManagerList.listIterator();
	}
	
	/**
	 * Next id handed out when create gets uniqueId 0; guarded by the class lock and kept above
	 * every id passed through reserveUniqueId.
	 */
	private static long sMyUniqueGen = 1;

	/**
	 * Raises sMyUniqueGen above the flag-stripped form of id, under the class lock.
	 */
	private static synchronized void reserveUniqueId(long id)
	{
		// Example: id = sClusterFlag + 5 is stripped to 5, and a counter at 3 moves to 6, so the
		// next generated id starts past 5 whether or not it gets the cluster flag.
		if (id >= sClusterFlag)
			id -= sClusterFlag;
		if (id >= sMyUniqueGen)
			sMyUniqueGen = id + 1;
	}

	/**
	 * Bit flags of the extras byte that writeDurable writes and readDurable tests; they are
	 * distinct powers of two, so adding them gives the same result as OR-ing them.
	 */
	private static final int sClusterWide = 1;
	private static final int sPriority = 2;
	private static final int sJoinedQueue = 4;
	private static final int sQueueLength = 8;
	private static final int sShared = 16;
	private static final int sSelector = 32;
	private static final int sPersistent = 64;
	private static final int sExtended = 128;
	/**
	 * The only bit used in the extension long that follows the optional fields of a record.
	 */
	private static final int sSerial = 1;

	/**
	 * Picks the file mapping, loads stored records through reload, then clamps every loaded
	 * durable to eid: the current EID always, the last acknowledgement only for non-persistent
	 * managers. Example: with eid = 100, a durable reloaded at current EID 150 is moved back to
	 * 100.
	 */
	private nDurableNameManager(String appName, long eid, boolean persistent, long channelId, cChannelList topic) {
		myListeners = new ArrayList<>();
		myChannelId = channelId;
		myTopic = topic;
		myLock = this;
		if (persistent)
		{
			fileMapping = new nDurableManagerFileMapping(appName);
		} else
		{
			fileMapping = new nNonPersistentFileMapping(appName);
		}
		myDurableNameLookup = new nDurableCollection();
		reload();
		for (nDurableImpl dur : myDurableNameLookup.iterator())
		{
			if (!persistent)
			{
				// An IOException from setLastAck is ignored and the loop goes on to the next
				// durable.
				if (dur.getLastAck() > eid) 
				{
					nDurableConstants.log(fLogLevel.WARN, "DurableManager> Resetting EID's for " + dur.getName());
					try
					{
						dur.setLastAck(eid);
					} catch (IOException e)
					{
					}
				}
			}
			if (dur.getCurrentEID() > eid)
				dur.setCurrentEID(eid);
		
		}
	}

	/**
	 * Builds the manager and registers it in the static list, so getIteratorOfAllManagers can find
	 * it.
	 */
	public static nDurableNameManager createInstance(String appName, long eid, boolean persistent, long channelId,
	        cChannelList topic)
	{
		nDurableNameManager m = new nDurableNameManager(appName, eid, persistent, channelId, topic);
		sCompleteManagerList.add(m);
		return m;
	}

	/**
	 * Marks the manager closed and closes each durable while holding the lock, then closes the
	 * mapping file outside the lock; a failure there is only logged.
	 */
	public void close()
	{
		synchronized (myLock)
		{
			isClosed = true;
			for (nDurableImpl dur : myDurableNameLookup.iterator())
			{
				dur.close();
			}
		}
		try
		{
			fileMapping.closeFile();
		} catch (IOException e)
		{
			nConstants.logger.warn(e);
		}
	}

	/**
	 * Removes the manager from the static list first, deletes every durable and closes the lookup,
	 * then closes and destroys the mapping; the index directory is removed only when it is already
	 * empty, otherwise an error is logged.
	 */
	public void destroy()
	{
		sCompleteManagerList.remove(this);
		synchronized (myLock)
		{
			for (nDurableImpl dur : myDurableNameLookup.iterator())
			{
				dur.delete();
			}
			myDurableNameLookup.close();
		}

		try
		{
			fileMapping.closeFile();
			fileMapping.destroy();
		} catch (Exception e)
		{
			nDurableConstants.log(fLogLevel.ERROR, e);
		}

		// The same directory that create makes for shared non-joined durables and serial durables.
		File fx = new File(fEnvironment.getDataDir() + File.separator + myTopic.getName() + "_durable");
		if (fx.exists() && fx.isDirectory())
		{
			String[] files = fx.list();
			if (files != null && files.length > 0)
			{
				nDurableConstants.log(fLogLevel.ERROR, "Unable to delete the index directory for " + myTopic.getName()
				        + " files still present in directory");
			} else
			{
				if (!fx.delete())
					nDurableConstants.log(fLogLevel.ERROR, "Unable to delete the index directory for " + myTopic.getName()
					        + " the delete call failed");
			}
		}
	}
	
	public void addListener(cNamedObjectListener listener) {
		myListeners.add(listener);
	}
	
	public void delListener(cNamedObjectListener listener) {
		myListeners.remove(listener);
	}
	
	/**
	 * Takes the minimum current EID over index-based durables only; returns Long.MAX_VALUE when
	 * there are none.
	 */
	public long getLowestEID()
	{
		long eid = Long.MAX_VALUE;
		for (nDurableImpl dure : myDurableNameLookup.iterator())
		{
			if (dure.isIndexBased())
			{
				eid = Math.min(eid, dure.getCurrentEID());
			} 
		}
		return eid;
	}
	
	public int size() {
		return myDurableNameLookup.size();
	}
	
	/**
	 * Create a persistent Durable object registered against this channel using defaults
	 * except for name.
	 * 
	 * @param name
	 *            name
	 * @return a Durable object instance
	 * @throws Exception
	 *             if there is an error creating the indexed store
	 */
	public nDurableImpl createPersistentOnly(String name) throws Exception
	{
		// Arguments: persistent, lastACK -1, not forwarded, id 0 so one is generated, and no
		// priority, sharing, joined queue, serial mode or selector.
		return create(name, true, -1, false, 0, false, false, false, false, null);
	}

	/**
	 * Creates a durable object using the details supplied by the durable.
	 * 
	 * @param impl
	 *            the durable whose details are copied
	 * @return the new durable
	 * @throws Exception
	 *             if the durable cannot be created
	 */
	public nDurableImpl create(nDurableImpl impl) throws Exception {
		// Copies every creation attribute, the unique id included, so the new durable keeps the
		// source's id; create still rejects it if the name is already registered.
		return create(impl.getName(), impl.isPersistent(), impl.getLastAck(), impl.isClusterWide(), impl.getUniqueId(), 
				impl.isPriorityEnabled(), impl.isShared(), impl.isJoinedQueue(), impl.isSerial(), impl.getSelector());
	}

	/**
	 * Construct and return a new nDurable.
	 * 
	 * @param name
	 *            to assign
	 * @param persistent
	 *            whether this is persistent
	 * @param lastACK
	 *            last ACK value for the subscription
	 * @param shouldForward
	 *            whether this should be forwarded to the global cluster
	 * @param uniqueId
	 *            the unique ID to use or 0 to generate one
	 * @param priority
	 *            if the priority extension shall be enabled
	 * @param shared
	 *            if the subscriber shall be shared
	 * @param joinedQueue
	 *            if the subscriber joins a shared queue
	 * @param isSerial
	 *            if the subscriber shall be serial
	 * @param selector
	 *            the optional selector, or null
	 * @return a new instance for registration
	 * @throws Exception
	 *             in the event of any error
	 */
	public nDurableImpl create(String name, boolean persistent, long lastACK, boolean shouldForward, long uniqueId,
			boolean priority, boolean shared, boolean joinedQueue, boolean isSerial, String selector) throws Exception{
		synchronized (myLock)
		{
			
			// The closed check runs first, on its own, so a closed manager throws before any
			// selector parsing or directory creation.
			if (isClosed)
			{
				throw new IllegalStateException("DurableManager> Attempted to create new durable object after manager was closed");
			}
		}
		
		// The selector is compiled before the lookup lock is taken, so a bad selector throws
		// without changing any state.
		fFilter f = null;
		if (selector != null)
		{
			f = new MessageFilter(selector).createFilter();
		}
		
		// Only shared durables that are not joined queues, and serial durables, get the on-disk
		// index directory; failure to create it is logged and reported to the application but does
		// not stop creation.
		if ((shared && !joinedQueue) || isSerial)
		{

			File fx = new File(fEnvironment.getDataDir() + File.separator + myTopic.getName() + "_durable");
			if (!fx.exists())
			{
				if (!fx.mkdirs())
				{
					nDurableConstants.log(fLogLevel.WARN,
					        "DurableManager> Unable to create the Index directory for " + myTopic.getName());
					fBaseApplication.getApplication().fileOperationFailure("Unable to create the Index directory for "
					        + myTopic.getName());
				} else
				{
					nDurableConstants.log(fLogLevel.DEBUG,
					        "DurableManager> Create the Index directory for " + myTopic.getName());
				}
			}
			
		}

		
		nDurableImpl dur = null;
		synchronized (myLock)
		{
			// Names are unique per manager; a duplicate raises nBaseNameAlreadyBoundException
			// before any id is consumed.
			if (myDurableNameLookup.get(name) != null)
			{
				throw new nBaseNameAlreadyBoundException("Duplicates not allowed");
			}
	
			long id = uniqueId;
			
			// An id of 0 means one is generated from the counter, with the cluster flag added when
			// shouldForward; a supplied id only pushes the counter forward. Example: with the
			// counter at 7 and shouldForward, the id becomes sClusterFlag + 7 and the counter ends
			// at 8.
			synchronized (nDurableNameManager.class)
			{
				if (id ==0)
				{
					id = sMyUniqueGen++;
					if (shouldForward) 
					{
						id |= sClusterFlag;
					}

				}
				reserveUniqueId(id);
			}
			
			// An id that is already registered under another name causes that older entry to be
			// removed, with listeners told, before the new one is added.
			if (find(id) != null) 
			{
				nDurableConstants.log("DurableManager> Removing entry <" + find(id).getName() + "> due to ID collision");
				remove(id);
			}

			dur = allocatePos(name, lastACK, persistent, shouldForward, id, priority, shared, joinedQueue, isSerial);
			// The selector is attached only to index-based or joined-queue durables; for any other
			// type the compiled filter is dropped.
			if (selector != null)
			{
				if (dur.isIndexBased() || dur.isJoinedQueue())
				{
					dur.setFilter(f, selector, myTopic, null);
				} 
			}
			// The file is rewritten before listeners hear of the new durable; if saveState throws,
			// the durable stays in the lookup and no listener is called.
			saveState();
			for (cNamedObjectListener listener : myListeners) 
			{
				listener.added(dur);
			}
		}
		return dur;
	}

	/**
	 * Unbinds the durable if it is bound, rewrites the file and notifies listeners; an unknown id
	 * does nothing, and a save failure is only logged, so listeners still get the deletion.
	 */
	public void remove(long uniqueId)
	{
		synchronized (myLock)
		{
			nDurableImpl findDurable = myDurableNameLookup.get(uniqueId);
			if (findDurable != null)
			{
				myDurableNameLookup.remove(findDurable);
				if (findDurable.isBound())
				{
					findDurable.unBind();
				}
				try
				{
					saveState();
				} catch (Exception e)
				{
					nDurableConstants.log(fLogLevel.ERROR, e);
				}
				for (cNamedObjectListener listener : myListeners) 
				{
					listener.deleted(findDurable);
				}
			}
		}
	}

	public nDurableImpl find(long uniqueId)
	{
		synchronized (myLock)
		{
			return myDurableNameLookup.get(uniqueId);
		}
	}

	public nDurableImpl find(String name)
	{
		synchronized (myLock)
		{
			return myDurableNameLookup.get(name);
		}
	}

	/**
	 * Matches connections by reference and unbinds every durable bound to c.
	 */
	public void unbind(fBaseConnection c)
	{
		synchronized (myLock)
		{
			for (nDurableImpl dure : myDurableNameLookup.iterator())
			{
				if (dure.getConnection() == c)
					dure.unBind();
			}
		}
	}

	public Collection<nDurableImpl> get()
	{
		return myDurableNameLookup.iterator();

	}

	/**
	 * Writes data at the offset given by key through the mapping; if nobody holds the file open,
	 * it is opened via incrementUsage, which leaves the count at 1 until a matching
	 * decrementUsage.
	 */
	@Override
	public void commitSubscriber(long key, long data) throws IOException
	{
		synchronized (myLock)
		{
			if (myUsageCount == 0)
				incrementUsage();
			fileMapping.putLong((int) key, data);
		}
	}

	@Override
	public void incrementUsage()
	{
		synchronized (myLock)
		{
			if (myUsageCount == 0)
			{
				try
				{
					fileMapping.openFile();
				} catch (Exception e)
				{
					nConstants.logger.fatal(e);
				}
			}
			myUsageCount++;
		}
	}

	/**
	 * A call at zero is ignored, so the count never goes negative; open and close failures are
	 * logged as fatal and not thrown.
	 */
	@Override
	public void decrementUsage()
	{
		synchronized (myLock)
		{
			if (myUsageCount == 0)
				return;
			myUsageCount--;
			if (myUsageCount == 0)
			{
				try
				{
					fileMapping.closeFile();
				} catch (Exception e)
				{
					nConstants.logger.fatal(e);
				}
			}
		}
	}

	/**
	 * Create the durable of the requested type and register it in the lookup.
	 * 
	 * @param key
	 *            name to assign to entry
	 * @return the new durable
	 */
	private nDurableImpl allocatePos(String key, long eid, boolean isPersistent, boolean shouldForward, long uniqueId,
			boolean priority, boolean shared, boolean joinedQueue, boolean isSerial)
	{
		// Every type is built with position 0. Priority takes precedence over shared, shared over
		// joined queue, joined queue over serial, and exclusive is the default.
		long pos = 0;
		nDurableImpl dur; 
		if (priority) 
		{
			dur = new nPriorityDurableImpl(key, pos, uniqueId, this, isPersistent, eid, shouldForward, myChannelId);
		}else 
		{
			if (shared)
			{
				dur = new nSharedDurableImpl(key, pos, uniqueId, this, isPersistent, eid, shouldForward, myChannelId, myTopic);
			} else if (joinedQueue)
			{
				dur = new nSharedDurableQueueImpl(key,pos, uniqueId, this, isPersistent, eid, shouldForward, myChannelId);
			} else if (isSerial)
			{
				dur = new nSerialDurableImpl(key, pos, uniqueId, this, isPersistent, eid, shouldForward, myChannelId, myTopic);
			}
			else
			{
				dur = new nExclusiveDurableImpl(key, pos, uniqueId, this, isPersistent, eid, shouldForward, myChannelId);
			}
		}
		
		// put returns any entry it displaced; that is only logged, because create has already
		// rejected duplicate names and removed id collisions.
		nDurableImpl removed = myDurableNameLookup.put(dur);
		if (removed != null)
			nDurableConstants.log("DurableManager> Possible collision: key " + key + ", old value "
					+ removed.getName());
		return dur;
	}

	/**
	 * Glom all durables into a file.
	 * 
	 * @throws IOException
	 *             if there is an error
	 */
	public void saveState() throws IOException
	{
		if (!fileMapping.isPersistent())
			return;
		// Replaces the file by rename: close the mapping, move the current file to the name plus
		// -old, write a new file, delete the old copy, reopen. If writing fails, the stream is
		// closed, the mapping reopened and the error rethrown, and the -old copy stays on disk.
		fileMapping.closeFile();
		File f = new File(fileMapping.getFileName());
		
		File dest = new File(fileMapping.getFileName() + "-old");
		
		fFile.rename(f, dest);
		
		// With no durables no new file is written, so once the old copy is deleted no file exists
		// and reload returns early on the next start.
		if (myDurableNameLookup.size() > 0)
		{
			fEventOutputStream o = new fEventOutputStream(fFile.openFileOutputStream(fileMapping.getFileName(), true));
			try
			{
				for (nDurableImpl dure : myDurableNameLookup.iterator())
				{
					// Only persistent, shared or serial durables are written; any other durable
					// has no record in the file.
					if (dure.isPersistent() || dure.isShared() || dure.isSerial())
					{
						writeDurable(dure, o);
					}
				}
				o.flush();
			} catch (IOException e)
			{
				try
				{
					o.close();
				} finally
				{
					fileMapping.openFile();
				}
				throw e;
			}
			o.close();
		}
		
		if (!fFile.delete(dest))
		{
			nDurableConstants.log(fLogLevel.LOG, "DurableManager> Unable to delete old file " + dest.getName());
		}
		fileMapping.openFile();
	}

	/**
	 * Read all entries and create unbound Durable entites.
	 */
	private void reload()
	{
		try
		{
			// A missing file means there are no stored durables, not an error.
			if (!fFile.exists(new File(fileMapping.getFileName())))
			{
				return;
			}
			FileInputStream fin = fFile.openFileInputStream(fileMapping.getFileName());
			fEventInputStream oin = new fEventInputStream(fin);
			try
			{
				// Reads records until the file stream reports nothing available; a null result is
				// skipped. An exception stops the loop, is logged as fatal, and the durables read
				// before it stay in the lookup.
				while (fin.available() != 0)
				{
					nDurableImpl dur = readDurable(oin, this, myChannelId, myTopic);
					if (dur != null)
					{
						myDurableNameLookup.put(dur);
					}
				}
			} catch (Exception e)
			{
				nConstants.logger.fatal(e);
			}
			oin.close();
			fin.close();
		} catch (Exception e)
		{
			nDurableConstants.log(fLogLevel.ERROR, e);
		}
	}

	/**
	 * Record layout: name, last acknowledgement, unique id, extras byte, then the shared queue id
	 * and name for a joined queue, the selector for a shared or serial durable that has one, and
	 * finally the extension long.
	 */
	public static void writeDurable(nDurableImpl Durable, fEventOutputStream o) throws IOException
	{
		byte extras = 0;
		if (Durable.isClusterWide())
			extras = sClusterWide;
		if (Durable.isPriorityEnabled())
			extras += sPriority;
		if (Durable.isJoinedQueue())
			extras += sJoinedQueue;
		// The queue-length bit is set on every record, telling readDurable that a joined queue's
		// name is present.
		extras += sQueueLength;
		if (Durable.isShared())
			extras += sShared;
		if (Durable.getSelector() != null && (Durable.isShared()||Durable.isSerial()))
			extras += sSelector;
		if (Durable.isPersistent)
			extras += sPersistent;
		// Adding 128 wraps the byte negative, but bit 7 stays set, so the & sExtended test in
		// readDurable still sees it. Example: a cluster-wide persistent exclusive durable gives 1
		// + 8 + 64 + 128 = 201, stored as -55, and -55 & 128 is nonzero.
		extras += sExtended;
		o.writeString(Durable.getName());
		// The position is taken after the name, where the last-ack long starts; readDurable takes
		// pos at the same point, so both sides agree on the offset.
		Durable.setFilePosition(o.getByteCount());
		o.writeLong(Durable.getLastAck());
		o.writeLong(Durable.getUniqueId());
		o.writeByte(extras);
		if (Durable.isJoinedQueue())
		{
			o.writeLong(Durable.getSharedQueueID());
			o.writeString(((nSharedDurableQueueImpl)Durable).getSharedQueueName());
		}
		if (Durable.getSelector() != null && (Durable.isShared()||Durable.isSerial()))
		{
			o.writeString(Durable.getSelector());
		}
		long extFlags=0;
		if (Durable.isSerial())
		{
			extFlags+=sSerial;
		}
		o.writeLong(extFlags);
		
	}

	/**
	 * Sequentially read a Durable from a file. Extension support are added in octet positions moving up.
	 * 
	 * @param oin
	 *            the file
	 * @param nMgr
	 *            the document this durable belongs to
	 * @param myChannelId 
	 *            the id of the owning channel
	 * @param topic
	 *            the owning channel
	 * @return a nDurable instance
	 * @throws IOException
	 *             if an error occurs
	 */
	public static nDurableImpl readDurable(fEventInputStream oin, nDurableNameManager nMgr, long myChannelId,
	        cChannelList topic) throws IOException, ClassNotFoundException
	{
		// Reads fields in writeDurable's order; the flags in the extras byte decide which optional
		// fields follow, so they must be consumed in this sequence or every later field is
		// misread.
		String name = oin.readString();
		long pos = oin.getByteCount();
		long eid = oin.readLong();
		long uniqueId = oin.readLong();
		byte extras = oin.readByte();
		boolean shouldForward = (extras & sClusterWide) != 0;
		boolean isPriority = (extras & sPriority) != 0;
		boolean isJoinedQueue = (extras & sJoinedQueue) != 0;
		boolean hasQlength = (extras & sQueueLength) != 0;
		boolean isShared = (extras & sShared) != 0;
		boolean hasSelector = (extras & sSelector) != 0;
		boolean isPersistent = (extras & sPersistent) != 0;
		boolean hasExtension = (extras & sExtended) != 0;

		// Pushes the class counter past each stored id, so ids generated after a reload cannot
		// repeat one already on disk.
		reserveUniqueId(uniqueId);
		
		long sharedQueueID = -1;
		String sharedQueueName = null;
		if (isJoinedQueue)
		{
			sharedQueueID = oin.readLong();
			sharedQueueName = oin.readString();
		}
		
		String selector = null;
		if (hasSelector)
		{
			selector = oin.readString();
		}
		
		long extFlags = 0;
		if (hasExtension)
		{
			extFlags = oin.readLong();
		}
		
		boolean serial = (extFlags & sSerial) != 0;
		nDurableImpl rc = null;
		// A last-ack value of -2 builds no durable, but all of the record's fields have already
		// been read, so the next record still starts in the right place.
		if (eid != -2)
		{
			if (nConstants.logger.canLog(fLogLevel.INFO))
			{
				nConstants.logger
				.info("Named Subscriber Manager: Reloading Named Subscriber "
						+ name + " with pos=" + pos + ", id=" + uniqueId
						+ ", eid=" + eid + ", cluster=" + shouldForward
						+ ", priority=" + isPriority + ", shared=" + isShared);
			}
			// Joined-queue, priority and exclusive durables are rebuilt as persistent whatever the
			// stored flag says; shared and serial durables use the stored flag.
			if (isShared)
			{
				if (nConstants.logger.canLog(fLogLevel.DEBUG))
				{
					nConstants.logger
					.debug("Named Subscriber Manager: Reloading Shared Durable Subscriber "
							+ name);
				}
				rc = new nSharedDurableImpl(name, pos, uniqueId, nMgr, isPersistent, eid, shouldForward,
						myChannelId, topic);
			} else if (isJoinedQueue)
			{
				if (nConstants.logger.canLog(fLogLevel.DEBUG))
				{
					nConstants.logger
					.debug("Named Subscriber Manager: Reloading Shared-Queued Durable Subscriber "
							+ name + " with shared queue ID of " + sharedQueueID);
				}
				rc = new nSharedDurableQueueImpl(name, pos, uniqueId, nMgr, true, eid, shouldForward, myChannelId);
				if (cConstants.sNamedPriorityDebug) nDurableConstants.log(fLogLevel.LOG, "DurableManager> > Reload" + sharedQueueID);
				((nSharedDurableQueueImpl)rc).setSharedQueueID(sharedQueueID);
				// Without the queue-length bit only the queue id is set and a warning is logged;
				// writeDurable sets that bit on every record.
				if (hasQlength)
				{
					((nSharedDurableQueueImpl)rc).setSharedQueueName(sharedQueueName);
					if (nConstants.logger.canLog(fLogLevel.DEBUG))
					{
						nConstants.logger
						.debug("Named Subscriber Manager: Reloading Named Subscriber "
								+ name + ", setting shared queue name to " + sharedQueueName);
						}
				} else
				{
					if (nConstants.logger.canLog(fLogLevel.WARN)) 
					{
						nConstants.logger.warn("Named Subscriber Manager: Reloading Named Subscriber " + name + ", unable to read queue name from disk - attempting to load queue using ID instead");
					}
				}
			} else if (isPriority)
			{
				rc = new nPriorityDurableImpl(name, pos, uniqueId, nMgr, true, eid, shouldForward, myChannelId);
			} else
			{
				if (serial)
				{
					rc = new nSerialDurableImpl(name, pos, uniqueId, nMgr, isPersistent, eid, shouldForward, myChannelId, topic);
				}
				else
				{
					rc = new nExclusiveDurableImpl(name, pos, uniqueId, nMgr, true, eid, shouldForward, myChannelId);
				}
			}
		}
		
		// Filters are re-attached only for shared or serial durables, the same cases in which
		// writeDurable stores a selector; a filter that fails to compile is logged and the durable
		// is returned without it.
		if (hasSelector)
		{
			if (isShared || serial)
			{
				MessageFilter mFilter = new MessageFilter(selector);
				try
				{
					rc.setFilter(mFilter.createFilter(), selector, null, null);
				}catch (Exception e)
				{
					nConstants.logger.log("Unable to reload the filter for "  + name);
					nConstants.logger.log(e);
				}
			}
		
		}		
		return rc;
	}

	/**
	 * @return the owner channel
	 */
	public cChannelList getOwnerChannel()
	{
		return myTopic;
	}

	/**
	 * @return owning channel id
	 */
	public long getOwningChannelID()
	{
		// Read from the channel's attributes on each call, not from the channel id given at
		// construction.
		return myTopic.getAttributes().getUniqueId();
	}

	public void clear() 
	{
		// Closes, drops, unbinds and announces each durable while holding the lock, then saves
		// once; with the lookup empty, saveState leaves no file behind.
		synchronized (myLock)
		{
			Iterator<nDurableImpl> iter = myDurableNameLookup.iterator().iterator();
			while (iter.hasNext())
			{
				nDurableImpl dur = iter.next();
				dur.close();
				iter.remove();
				if (dur.isBound())
				{
					dur.unBind();
				}
				for (cNamedObjectListener listener : myListeners) 
				{
					listener.deleted(dur);
				}
			}
			try
			{
				saveState();
			} catch (Exception e)
			{
				nConstants.logger.report(fLogLevel.ERROR, e);
			}
		}
	}
}
