package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;

/**
 * This is the base class for all events in the nirvana protocol with header support.
 * <p>
 * Title: nEvent
 * </p>
 * <p>
 * Description: This is the base class for all events in the nirvana protocol with header support
 * </p>
 */
public abstract class nEvent implements fBaseEvent  {
	private nRequestCallback myCallback;

	/**
	 * Volatile so that a change is seen by nEventFactory.write, which reads it without a lock and
	 * skips deleted events.
	 */
	private volatile boolean isDeleted;

    /** Pre-serialised form of this event; when set it is written instead of calling performWrite */ 
    private byte[] myCache;
    
    /**
     * Number of pending writers sharing myCache; Integer.MAX_VALUE marks a static cache that is
     * never counted or cleared.
     */
    private int myCacheCount;
    
	/** If set to false then suppress the event sending from the server */
    private boolean sendReply = true;
    
    protected int myId;
    
    private boolean marked;

	/** Dictionary of header parameters */
    protected fEventDictionary myDictionary;

	private boolean ignoreACL = false;

	/**
	 * Default constructor
	 */
    public nEvent() {
    }
    
    public abstract nEvent createInstance();
    
	/**
	 * Constructor.
	 * @param Id the ID of the incoming event.
	 */
    public nEvent(int Id) {
        myId = Id;
    }

	/**
	 * Get this events callback (if there is one).
	 * @return an nRequestCallback if set, or null if no callback was registered.
	 */
	public nRequestCallback getCallback() {
		return myCallback;
	}

	/**
	 * Set this event callback.
	 * @param callback the callback to be registered to this event.
	 */
	public void setCallback(nRequestCallback callback) {
		this.myCallback = callback;
	}

	/**
	 * @return true if the event is deleted, false otherwise.
	 */
	public boolean isDeleted() {
		return isDeleted;
	}
	
	/**
	 * Sets the flag to indicate if the event is deleted.
	 * @param isDeleted true for setting the event as deleted.
	 */
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	private boolean producerEvent = false;
	
	/**
	 * Checks for identification that the event is a producer emitted event.
	 * @return true if this is a producer event, false otherwise.
	 */
	public boolean isProducerEvent() {
		return producerEvent;	
	}
	
	/**
	 * become a producer event
	 */
	protected void setAsProducerEvent() {
		this.producerEvent = true;	
	}
	
	public boolean isFilterableEvent() {
		return isProducerEvent();
	}
	
	private nSource mySource;
	
	/**
	 * @return source of this event
	 */
	public nSource getEventSource(){
		return this.mySource;
	}
	
	/**
	 * @param source - source of publishing
	 */
	public void setEventSource(nSource source){
		this.mySource = source;
	}

	/**
	 * @return byte array that represents the event - should return protocol version selected.
	 */
	public byte[] getData() {
		return null;
	}
	
	/**
	 * Get the size of this event 
	 */
	public int getSize(){
		return 0;
	}

	public long getHeapUsageEstimate()
	{
		return getSize();
	}
	
	/**
	 * @return if this event is synchronous
	 */
	public boolean isSynchronous() {
		return false;
	}

	/**
	 * Get the dictionary for this event
	 *
	 * @return The header dictioinary for this event
	 */
	public fEventDictionary getDictionary() {
		return this.myDictionary;
	}

	/**
	 * Get the dictionary for this event
	 *
	 * @return The header dictionary for this event
	 */
	public fEventDictionary getHeaderDictionary() {
		return null;
	}

	/** 
	 * Returns the ID of this event
	 *
	 * @return the ID associated with this event
	 */
	public int getId() {
		return myId;
	}

	/**
	 * Set the ID for this event.
	 * @param id
	 */
	public void setId(int id) {
		myId = id;
	}

	/**
	 * Returns the key of this event
	 *
	 * @return the key associated with this event
	 */
	public long getKey() {
		return 0;
	}

	public void setKey(long key)
    {
    }

	/** 
	 * Returns the TTL of this event
	 *
	 * @return the TTL associated with this event
	 */
	public long getTTL() {
		return 0;
	}

	public void setTTL(long ttl)
    {
    }

	/**
	 * Returns true if this event should be persistant
	 *
	 * @return returns true if this event is persistant
	 */
	public boolean isPersistant() {
	    return true;
	}

    /**
	 * The indentifier for this events owning object
	 *
	 * @return The identifier for this event
	 */
    public String getIndentifier() {
        return null;
    }

	/**
	 * Set the reply status of this event
	 *
	 * @param reply Set reply events
	 *  True  Send and acknowledgement back to client to say that the event has been sent to its destination
	 *  False     Do not reply  
	 */
    public void setReply(boolean reply) {
        sendReply = reply;
    }

    /**
	 * Returns the reply of this event
	 *
	 * @return Should reply events be sent 
	 *  True  Send and acknowledgement back to client to say that the event has been sent to its destination
	 *  False     Do not reply  
	 */
	public boolean sendReply() {
	    return sendReply;
	}
	
	/**
	 * Read the event from the input stream
	 *
	 * @param eventIn The stream for reading events off the network
	 */
    public void readExternal(fEventInputStream eventIn) throws IOException {
		performRead(eventIn);
		// Every event body is followed by a zero int written by writeExternal; any other value
		// means the reader is out of step with the stream.
		int frameByte = eventIn.readInt();
		if (frameByte!=0){
			
			if (frameByte < 0)
			{
				// Negative values are made positive only for the message, so -1 prints as 80.
				frameByte = (frameByte*-1 + 127);
			}
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("Stream corruption detected. Expected frame byte 0x00 received but received "+Integer.toHexString(frameByte)+" while processing " + this.getClass().toString() + "\n");
			
			byte[] remainder = new byte[100];
			int count = 0;
			try
            {
                // Up to 100 following bytes are captured for the log; if even that read fails,
                // only the header line is logged and thrown.
                count = eventIn.read(remainder, 0, remainder.length);
            }
            catch (Throwable t)
            {
                nConstants.logger.info(sb.toString());
				throw new IOException(sb.toString());
            }
			
			sb.append("*************************\n");
			
			sb.append(fStringByteConverter.convertSafe(remainder, count));

			sb.append("\n\nHEX\n");
			
			for (int i = 0; i<count; i++)
			{
				int val = remainder[i];
				if (val<0){
					val = (val*-1 + 127);
				}
				sb.append(", 0x"+Integer.toHexString(val));
			}
			
			sb.append("\n*************************");
			
			nConstants.logger.info(sb.toString());
			throw new IOException(sb.toString());
		}
    }

	/** 
	 *  Abstract Method : Read the event from the buffer which
     *  is implemented by concreate classes.
	 * 
	 * @param eventIn The buffer to read from
	 */
    protected abstract void performRead(fEventInputStream eventIn) throws IOException;

	
	/**
	 * Writes the event to the outputstream
	 *
	 * @param eventOut The buffer to write to 
	 */
    public void writeExternal(fEventOutputStream eventOut) throws IOException {
        // releaseCache is called even when the cache goes unused, so every write still consumes
        // one allocation.
        byte[] cache = releaseCache();

        if (cache == null || !eventOut.canCompressBinary())
        {
            performWrite(eventOut); 
            eventOut.writeInt(0);
        }
        else
        {
            // The cached bytes stand in for both the body and the trailing zero, so they must hold
            // both for readExternal at the far end.
            eventOut.write(cache);
        }
    }

	/**
	 * Set the buffer that represents this event
     * 
	 * @param bytes the buffer
	 */
    public void setCache(byte[] bytes)
    {
        setCache(bytes, false);
    }

    /**
     * With isStatic the count is pinned at Integer.MAX_VALUE, so allocateCache and releaseCache
     * leave it alone and the bytes stay until resetCache.
     */
    public void setCache(byte[] bytes, boolean isStatic)
    {
        myCache = bytes;

        if (isStatic)
        {
            myCacheCount = Integer.MAX_VALUE;
        }
        else
        {
            myCacheCount = 0;
        }
    }

    /**
     * Registers one more writer of the cache. Example: setCache(b), two allocateCache calls and
     * two releaseCache calls take the count 0, 1, 2, 1, 0; the second release clears the cache but
     * still returns b.
     */
    public void allocateCache()
    {
        if (myCache == null || myCacheCount == Integer.MAX_VALUE)
        {
            return;
        }

        synchronized (this)
        {
            myCacheCount++;
        }
    }

	/**
	 * Gets the buffer that represents this event 
     * 
     * This method may not necessarily return the cache if the count is not = 1
	 *
	 * @return byte[] return the current buffer
	 */
    public byte[] releaseCache()
    {
        // No cache, or a static one, is returned without touching the count.
        if (myCache == null || myCacheCount == Integer.MAX_VALUE)
        {
            return myCache;
        }

        // We get the cache reference
        byte[] cache = myCache;

        // Lock the object
        synchronized (this)
        {
            // We need this object back
            myCacheCount--;

            if (myCacheCount == 0)
            {
                // In this case we can reset the cache
                resetCache();
            }
        }

        return cache;
    }
	
	/**
	 * @return Returns a clone of this event.
	 */
	public fBaseEvent getClone(){ 
		try { 
			// Any exception from clone yields null, so callers must check for null.
			return (fBaseEvent)this.clone(); 
		}
		catch (Exception e) { 
			return null;
		}
	}
	
	/**
	 * @return return the protocol version
	 */
	public nEvent getClientVersion()
	{
	    return this;
	}

    /**
     * @return return the latest protocol instance
     */
    public nEvent getLatestProtocolInstance()
    {
        return this;
    }

	public void setDictionary(fEventDictionary dictionary)
    {
        myDictionary = dictionary;
    }

    public void resetCache()
    {
        myCache = null;
        myCacheCount = 0;
    }
    
    int getCacheCount()
    {
        return this.myCacheCount;
    }

	public void processLoopback() {
	}

	public int getPriority()
	{
		return 4;
	}
	
	public void setIgnoreACL(boolean flag)
	{
		this.ignoreACL=flag;
	}
	
	public boolean getIgnoreACL()
	{
		return this.ignoreACL;
	}
	
    abstract protected void performWrite(fEventOutputStream eventOut) throws IOException; 
    
}
