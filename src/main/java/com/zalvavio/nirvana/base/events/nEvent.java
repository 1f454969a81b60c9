package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;

/**
 * Base of all events. A serialised event is the subclass body from performWrite, then an int 0
 * frame that readExternal checks.
 */
public abstract class nEvent implements fBaseEvent
{
	private nRequestCallback myCallback;
	
	private static int sMyTraceCount = 0;
	private static int sMyEventCount = 0;
	private byte[] myCache;
	/**
	 * Outstanding references on myCache. Integer.MAX_VALUE marks a permanent cache that is never
	 * counted or released.
	 */
	private int myCacheCount;
	private boolean marked;
	protected int myId;
	protected fEventDictionary myDictionary;
	private boolean sendReply = true;
	private boolean ignoreACL = false;
	/**
	 * Volatile so a deletion flag set on one thread is seen by others without locking.
	 */
	private volatile boolean isDeleted;
	private nSource mySource;
	protected boolean sendOrFail = false;
	private boolean producerEvent = false;
	
	/**
	 * Default constructor
	 */
	public nEvent()
	{
	}

	/**
	 * Constructor taking the event id
	 * 
	 * @param aId
	 *            the event id
	 */
	public nEvent(int aId)
	{
		myId = aId;
		if (sMyTraceCount > 0)
		{
			sMyEventCount++;
			if (sMyEventCount == sMyTraceCount)
			{
				sMyEventCount = 0;
				marked = true;
			}
		}
	}

	public nRequestCallback getCallback()
	{
		return this.myCallback;
	}
	
	public void setCallback(nRequestCallback cb)
	{
		this.myCallback = cb;
	}
	
	/**
	 * @return true if the event came from a producer (a publishing client)
	 */
	public boolean isProducerEvent()
	{
		return producerEvent;
	}

	protected void setAsProducerEvent()
	{
		producerEvent = true;
	}

	public boolean isMarked()
	{
		return marked;
	}

	/**
	 * Mark this object as having come a specified path
	 */
	public void setMarked()
	{
		this.marked = true;
	}

	/**
	 * Returns if this event actually represents event from an old format
	 * 
	 * @return true if the event is an old formant event
	 */
	public boolean isOldVersion()
	{
		return false;
	}

	/**
	 * Returns if this event has been deleted from disk already and is actually an empty entry
	 * 
	 * @return true if the event is now a place holder
	 */
	public boolean isDeleted()
	{
		return isDeleted;
	}

	/**
	 * Sets this event as actually being deleted on disk
	 * 
	 * @param aFlag
	 *            set if this event is now a place holder
	 */
	public void setDeleted(boolean aFlag)
	{
		isDeleted = aFlag;
	}

	public boolean sendOrFail()
	{
		return sendOrFail;
	}

	/**
	 * Returns the source of this event
	 * 
	 * @return the source of this event
	 */
	public nSource getEventSource()
	{
		return mySource;
	}

	/**
	 * Sets the source of this event
	 * 
	 * @param source
	 *            the source of this event
	 */
	public void setEventSource(nSource source)
	{
		mySource = source;
	}

	/**
	 * Returns the events data
	 * 
	 * @return the events data
	 */
	public byte[] getData()
	{
		return null;
	}

	/**
	 * Returns the size of the data content in the message
	 */
	public int getSize()
	{
		return 0;
	}

	/**
	 * Whether this event needs some response from the events target
	 * 
	 * @return true, if the event is synchronous
	 */
	public boolean isSynchronous()
	{
		return false;
	}

	public fEventDictionary getDictionary()
	{
		return myDictionary;
	}

	public fEventDictionary getHeaderDictionary()
	{
		return null;
	}

	public int getId()
	{
		return myId;
	}

	public void setId(int id)
	{
		myId = id;
	}

	public long getKey()
	{
		return 0;
	}

	public void setKey(long tKey)
	{
	}

	public long getTTL()
	{
		return 0;
	}

	public void setTTL(long tTtl)
	{
	}

	public boolean isPersistant()
	{
		return true;
	}

	public String getIndentifier()
	{
		return null;
	}

	public void setReply(boolean flag)
	{
		sendReply = flag;
	}

	public boolean sendReply()
	{
		return sendReply;
	}

	public void readExternal(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
		// The subclass body is read first, then the frame int that must follow it.
		performRead(aEventStream);

		// A non-zero frame means reader and writer disagree on the layout. Up to 100 following
		// bytes are logged and the read fails with IOException.
		int frame = aEventStream.readInt();
		if (frame != 0)
		{
			// Negative values are folded for the message only, e.g. -1 becomes 128.
			if (frame < 0)
				frame = frame * -1 + 127;
			StringBuilder s = new StringBuilder();
			s.append("Stream corruption detected. Expected frame byte 0x00 received but received " + Integer.toHexString(frame) + " while processing " + this.getClass().toString() + "\n");

			byte[] b2 = new byte[100];
			int read = 0;
			try
			{
				// If even the diagnostic read fails, the error is still reported, with only the
				// header text.
				read = aEventStream.read(b2, 0, b2.length);
			}
			catch (Throwable t)
			{
				fLogger.println(s.toString());
				throw new IOException(s.toString());
			}
			s.append("*************************" + "\n" + fStringByteConverter.convert(b2, 0, read) + "\n\n" + "HEX" + "\n");
			for (int i = 0; i < read; i++)
			{
				int u = (int) b2[i];
				if (u < 0)
					u = u * -1 + 127;
				s.append(", 0x" + Integer.toHexString(u));

			}
			s.append("\n*************************");

			fLogger.println(s.toString());

			throw new IOException(s.toString());
		}
	}

	public void writeExternal(fEventOutputStream aEventStream) throws IOException
	{
		byte[] b = releaseCache();
		// Factories below version 5 always get a fresh performWrite even when cached bytes exist.
		// The release above still consumes one cache reference.
		if (b != null && aEventStream.getFactory() != null && aEventStream.getFactory().getVersion() < 5)
		{
			performWrite(aEventStream);
			aEventStream.writeInt(0);
		}
		else
		{
			if (b != null && aEventStream.canCompressBinary())
			{
				// Cached bytes are written as they are. No performWrite runs and no zero frame is
				// appended here.
				aEventStream.write(b);
			}
			else
			{
				performWrite(aEventStream);
				aEventStream.writeInt(0);
			}
		}
	}

	public void setCache(byte[] lCache)
	{
		setCache(lCache, false);
	}

	/**
	 * Caches the events byte array for packing over network
	 * 
	 * @param lCache
	 *            cache events byte array
	 * @param aCachePermenant
	 *            keep cache for the whole event lifetime
	 */
	public void setCache(byte[] lCache, boolean aCachePermenant)
	{
		myCache = lCache;
		if (aCachePermenant)
			myCacheCount = Integer.MAX_VALUE; // marks the cache as permanent, never released
		else
			myCacheCount = 0;
	}

	/**
	 * Allocate cache for this event i.e increment its ref count
	 */
	public void allocateCache()
	{
		// A permanent cache is never counted, so no lock is taken.
		if (myCacheCount == Integer.MAX_VALUE)
			return;
		synchronized (this)
		{
			myCacheCount++;
		}
	}

	/**
	 * Returns the cached events data byte array, and reduces the ref count from an allocateCache call, if caching is not fixed. This is used for return case where events are already in cached form.
	 * Returns null if nothing cached
	 * 
	 * @return the events data byte array if using the cache, else null
	 */
	public byte[] releaseCache()
	{
		byte[] retval = myCache;
		// After setCache(b) and one allocateCache the count is 1. The next release returns b and
		// clears the cache, and a later release returns null.
		if (retval != null && myCacheCount != Integer.MAX_VALUE)
		{
			synchronized (this)
			{
				myCacheCount--;
				if (myCacheCount == 0)
				{
					resetCache();
				}
			}
		}
		return retval;
	}

	public fBaseEvent getClone()
	{
		try
		{
			// Any exception from clone, including CloneNotSupportedException, gives null instead
			// of propagating.
			return (fBaseEvent) clone();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void setDictionary(fEventDictionary aDict)
	{
		myDictionary = aDict;
	}

	public void resetCache()
	{
		myCache = null;
		myCacheCount = 0;
	}

	protected int getCacheCount()
	{
		return myCacheCount;
	}

	public void processLoopback()
	{
	}

	public int getPriority()
	{
		return 4;
	}
	
	public void setIgnoreACL(boolean aIgnoreACL)
	{
		ignoreACL  = aIgnoreACL;
	}
	
	public boolean getIgnoreACL()
	{
		return ignoreACL;
	}
	/**
	 * Performs the actual write within the event
	 * 
	 * @param aEventStream
	 *            the stream to write to
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 */
	protected abstract void performWrite(fEventOutputStream aEventStream) throws IOException;

	/**
	 * Performs the actual read within the event
	 * 
	 * @param aEventStream
	 *            the stream to read from
	 * @exception IOException
	 *                Thrown if an IO exception occurs.
	 * @exception ClassNotFoundException
	 *                Thrown if a class resolution problem occurs.
	 */
	protected abstract void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException;

	public abstract nEvent createInstance();

}
