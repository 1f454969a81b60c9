package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.xmlHelper;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Arrays;

import org.w3c.dom.Document;

/**
 * Stores an event at the consumer side.
 */
public class nConsumeEvent
{
    static public String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.47 $";
	
	private static final String sMatrixTag = "com.zalvavio.matrix.conduits.tag";
	
	
    private nHeader myHeader = null;
    private long eventID;
    private String eventTag = null;
    private byte[] eventTagBytes = null;
    private byte []  eventData = null;
    private Document dom = null;
    private nEventProperties myProperties = null;
    private boolean isDom = false;
    private long myTTL = 0;
    private boolean myPersist = true;
    private boolean hasAcked = false;
    
    private byte [] mySignature = null;
    private boolean isTransient = false;  

    private boolean hasCheckedForTag = false;
    
    private nUnAckedEventManager myUnackedEventManager = null;
    private boolean multicastDelivered;

    /**
     * -1 marks that no name id has been set, and named acks and rollbacks are skipped until
     * setNameId is called.
     */
    private long myId = -1;
    
    /**
     * Events count as the end of the channel unless setEndOfChannel says otherwise.
     */
    private boolean isEndOfChannel = true;

    private nChannelQueue myChannel = null;
    
    /**
     * The tag is kept as bytes and decoded only on the first getEventTag call.
     */
    public nConsumeEvent(byte []  eventTagBytes, byte []  eventData)
    {
    	
    	this.eventTagBytes = eventTagBytes;
        this.eventData = eventData;
    }
    
    /**
     * Constructor.
     *
     * @param eventTag The event tag.
     * @param eventData The event data.
     */
    public nConsumeEvent(String eventTag, byte []  eventData)
    {
        this(eventTag, eventData, false);
    }

    /**
     * Constructor for DOM events.
     *
     * @param eventTag The event tag.
     * @param eventData The event data.
     * @param isDom If it is a DOM event.
     */
    public nConsumeEvent(String eventTag, byte []  eventData, boolean isDom)
    {
        this.eventTag = eventTag;
        this.eventData = eventData;
        this.isDom = isDom;
        
    }

    
    public nConsumeEvent(String eventTag, nEventProperties property, byte [] eventData)
    {
        this.eventTag = eventTag;
        this.eventData = eventData;
        this.myProperties = property;
    }
    
    /**
     * Constructor for DOM type events.
     *
     * @param eventTag The event tag.
     * @param dom The DOM object.
     */
    public nConsumeEvent(String eventTag, Document dom)
    {
        this.eventTag = eventTag;
        this.dom = dom;
        this.isDom = true;
    }
    
    /**
     * Constructor for DOM type events.
     *
     * @param eventProperties nEventProperties
     * @param dom The DOM object.
     */
    public nConsumeEvent(nEventProperties eventProperties, Document dom)
    {
        this.myProperties = eventProperties;
        this.dom = dom;
        this.isDom = true;
    }

    public void setHeader(nHeader message)
    {
    	this.myHeader = message;
    }
    
    public nHeader getHeader()
    {
    	return myHeader;
    }
    
    /**
     * @return the isTransient
     */
    public boolean isTransient()
    {
        return isTransient;
    }

    /**
     * @param isTransient the isTransient to set
     */
    public void setTransient(boolean isTransient)
    {
        this.isTransient = isTransient;
    }

    /**
     * Returns true if it is a DOM event.
     *
     * @return true if it is a DOM event.
     */
    public boolean isDom()
    {
        return isDom;
    }
    
    public nEventProperties getProperties()
    {
    	return myProperties;
    }
    
    public void setProperties(nEventProperties properties)
    {
    	myProperties = properties;
    }
    /**
     * Returns the DOM <code>org.w3c.dom.Document</code> object.
     *
     * @return The DOM <code>org.w3c.dom.Document</code> object.
     */
    public Document getDocument()
    {
        return dom;
    }


    /**
     * Returns the event ID.
     *
     * @return The event ID.
     */
    public long getEventID()
    {
        return eventID;
    }

    /**
     * Returns the event tag.
     *
     * @return The event tag.
     */

    public String getEventTag()
    {
    	// The tag is resolved lazily and cached. Raw tag bytes take priority. Otherwise the matrix
    	// tag property is used, and if neither exists the result stays null.
    	if (!hasCheckedForTag)
    	{
	    	if (eventTag == null)
	    	{
	    		if (eventTagBytes != null )
	    		{
	        		eventTag = fStringByteConverter.convert(eventTagBytes);
	        		hasCheckedForTag = true;
	        		return eventTag;
	    		}
	    		
	    		// The property fallback runs under the object lock, and hasCheckedForTag is set
	    		// even when no tag is found, so the lookup runs once.
	    		synchronized (this)
	    		{
		    		if (this.getProperties() != null && (this.getProperties().getString(sMatrixTag) != null) && eventTagBytes==null)
		    		{
		    			eventTag = this.getProperties().getString(sMatrixTag);
		    		}
		    		
		    		hasCheckedForTag = true;
	    		}
	    		
	    		return eventTag; 
	    	}
    	}
    	return eventTag;
    }

    /**
     * Returns the event data.
     *
     * @return The event data.
     */
    public byte [] getEventData()
    {
        return eventData;
    }
    
    public long getTTL()
    {
    	return myTTL;
    }
    
    public void setTTL(long ttl)
    {
    	myTTL = ttl;
    }
    public boolean isPersistant()
    {
    	return myPersist;
    }
    
    public void setPersistant(boolean persist)
    {
    	myPersist = persist;
    }

   
	public void ack(boolean isSelectiveRollbackInclusive, boolean isSelectiveCommitInclusive) throws Exception
	{
		ack(0, isSelectiveRollbackInclusive, isSelectiveCommitInclusive);
	}
	
	public void ack(boolean isSelectiveRollbackInclusive) throws Exception
	{
		// The default timeout of 0 means a single attempt with no retry.
		ack(0, isSelectiveRollbackInclusive, true);
	}
	
	public void ack(long timeoutMillis, boolean isSelectiveRollbackInclusive, boolean isSelectiveCommitInclusive) throws Exception 
	{
		// A channel mode of 100 selects the named-object path in doCommitOrRollback. Any other
		// mode commits the single eid on the channel.
		doCommitOrRollback(getEventID(), true, myChannel.nca.getChannelMode() == nConstants.CHAN_MODE_NORMAL, timeoutMillis, isSelectiveRollbackInclusive, isSelectiveCommitInclusive);
	}

	public void ack(long timeoutMillis) throws Exception 
	{
		ack(timeoutMillis, true, true);
	}

	public void rollback(boolean isSelectiveCommitInclusive) throws Exception 
	{
		rollback(0, isSelectiveCommitInclusive, false);
	}
	
	public void rollback(boolean isSelectiveRollbackInclusive, boolean isSelectiveCommitInclusive) throws Exception 
	{
		rollback(0, isSelectiveRollbackInclusive, isSelectiveCommitInclusive);
	}

	public void rollback(long timeoutMillis, boolean isSelectiveRollbackInclusive, boolean isSelectiveCommitInclusive) throws Exception 
	{
		// The commit-inclusive flag is passed inverted to doCommitOrRollback for rollbacks.
		doCommitOrRollback(getEventID(), false, myChannel.nca.getChannelMode() == nConstants.CHAN_MODE_NORMAL, timeoutMillis, isSelectiveRollbackInclusive, !isSelectiveCommitInclusive);
	}

	private long[] getUnAckedEvents(long eid, boolean isInclusive)
	{
		long [] eids = null;
		// The IDs are read from the manager before it is told to commit them. Without a manager,
		// only the given eid is acked.
		if (myUnackedEventManager != null)
		{
			eids = myUnackedEventManager.getEIDs(eid, isInclusive);
			myUnackedEventManager.commit(eid, isInclusive);
		}
		else
		{
			eids = new long[1];
			eids[0] = eid;
		}
		
		return eids;
	}
	
	private long[] getEventsToRollback(long eid, boolean isInclusive)
	{
		long[] eids;
		if (myUnackedEventManager != null)
		{
			// The IDs are read before the manager applies the rollback. Without a manager, only
			// the given eid is rolled back.
			eids = myUnackedEventManager.getEIDsToRollback(eid, isInclusive);
			myUnackedEventManager.rollback(eid, isInclusive);
		}
		else
		{
			eids = new long[1];
			eids[0] = eid;
		}
		return eids;
	}

	/**
	 * Instructs the current named object to commit / rollback events up to the specified EID. For shared
	 * named objects the last joined EID is sent as well, so the events are removed from the correct channels.
	 * Retries while the session is disconnected, paused or timed out, until the timeout elapses.
	 * 
	 * @param eid the event id
	 * @param isCommit true to commit, false to rollback
	 * @param isTransactional true if the channel is in named-object mode
	 * @param timeoutMillis how long to keep retrying
	 * @param isSelectiveRollbackInclusive
	 * @param isSelectiveCommitInclusive
	 * @throws Exception
	 */
	protected void doCommitOrRollback(long eid, boolean isCommit, boolean isTransactional, long timeoutMillis, boolean isSelectiveRollbackInclusive, boolean isSelectiveCommitInclusive) throws Exception 
	{
		int retry = 1;
		boolean done = false;
		long elapsed = 0;
		// A negative timeout is shifted up by Long.MAX_VALUE, so -1 becomes MAX_VALUE - 1 and the
		// retry loop is effectively unbounded.
		if (timeoutMillis < 0 )
		{
			timeoutMillis += Long.MAX_VALUE;
		}
		// A timeout of 0 becomes 1, which means exactly one attempt: each catch block below
		// rethrows at once when timeoutMillis is 1. An explicit 1 behaves the same way.
		if (timeoutMillis == 0)
		{
			timeoutMillis = 1;
		}
		
		// Elapsed time grows only by the push wait limit per failed attempt, not by wall-clock
		// time. The 100 ms sleep and the time spent in the call itself are not counted.
		while( retry != 0 && (elapsed < timeoutMillis))
		{
			try
			{
                // Selective acking is reported as on whenever an unacked event manager is set, and
                // otherwise only when commit-inclusive is false.
                boolean isSelectiveAckingOn = myUnackedEventManager != null ||
                                             (myUnackedEventManager == null && !isSelectiveCommitInclusive);
				if (isCommit) 
				{
					// In the named-object path a commit is sent at most once: a later ack, or an
					// ack after a rollback, is skipped because hasAcked is already set.
					if (isTransactional && (myChannel != null) && !hasAcked )
					{
						// With no name id set (-1), nothing is sent, but the attempt still counts
						// as done and no timeout is raised.
						if (myId != -1)
						{
							// Shared named objects send the last joined EID so the server can
							// locate the event. Otherwise -1 is sent.
							if(myHeader != null && isSharedNamedObject())
							{
								myChannel.sendNamedAck(getLastJoinedEID(), getUnAckedEvents(getEventID(), isSelectiveCommitInclusive), myId, isSelectiveRollbackInclusive, isSelectiveAckingOn);
							}
							else
							{
								myChannel.sendNamedAck(-1, getUnAckedEvents(getEventID(), isSelectiveCommitInclusive), myId, isSelectiveRollbackInclusive, false);
							}
							hasAcked = true;
						}
					} 
					else if (!isTransactional)
					{
						myChannel.commit(eid);
					}
				} 
				else 
				{
					if (isTransactional && (myChannel != null))
					{
						if (myId != -1)
						{
							if(myHeader != null && isSharedNamedObject())
							{
								myChannel.sendNamedRollback(getLastJoinedEID(), getEventsToRollback(getEventID(),isSelectiveCommitInclusive), myId, isSelectiveRollbackInclusive, isSelectiveAckingOn);
							}
							else
							{
								myChannel.sendNamedRollback(-1, getEventsToRollback(getEventID(),isSelectiveCommitInclusive), myId, isSelectiveRollbackInclusive, isSelectiveAckingOn);
							}
							hasAcked = true;
						}
					} 
					else if (!isTransactional)
					{
						myChannel.rollback(eid);
					}
				}
				retry = 0;
				done = true;
			}
			catch (nSessionNotConnectedException nnce)
			{
				if ( timeoutMillis == 1 )
				{
					throw nnce;
				}
				try {Thread.sleep(100);} catch (InterruptedException ie) {}
				synchronized(this)
				{
					try { this.wait(nConstants.getPushWaitLimit()); elapsed += (long)nConstants.getPushWaitLimit();} catch (InterruptedException ie) {};
				}
			}
			catch (nSessionPausedException nspe)
			{
				if ( timeoutMillis == 1 )
				{
					throw nspe;
				}
				synchronized(this)
				{
					try { this.wait(nConstants.getPushWaitLimit()); elapsed += (long)nConstants.getPushWaitLimit();} catch (InterruptedException ie) {};
				}
			} 
			catch(nRequestTimedOutException nrto)
			{
				if ( timeoutMillis == 1 )
				{
					throw nrto;
				}
				synchronized(this)
				{
					try { this.wait(nConstants.getPushWaitLimit()); elapsed += (long)nConstants.getPushWaitLimit();} catch (InterruptedException ie) {};
				}
			}
		}
		if ( retry != 0 && elapsed >= timeoutMillis && !done)
		{
			if (isCommit)
			{
				throw new nRequestTimedOutException("Failed to commit eid " + eid + " before timeout " + timeoutMillis);
			}
			else
			{
				throw new nRequestTimedOutException("Failed to rollback eid " + eid + " before timeout " + timeoutMillis);
			}
		}
		
	}
	
    /**
	 * @return the mySignature
	 */
	public byte[] getSignature()
	{
		return mySignature;
	}

    public boolean isEndOfChannel()
    {
        return isEndOfChannel;
    }

	protected nChannelQueue getChannel()
	{
		return myChannel;
	}

	protected void setChannel(nChannelImpl nca)
	{
		// The channel is stored as an nChannelQueue, and ack and rollback read its mode through
		// nca.
		myChannel = nca;
		
	}
	
	protected void setNameId(long id)
	{
		myId  = id;
	}

	/**
	 * @return the id of the durable the event was delivered for, or -1 if none was set
	 */
	long getNameId()
	{
		return myId;
	}

    protected void setEndOfChannel(boolean isEndOfChannel)
    {
        this.isEndOfChannel = isEndOfChannel;
    }

	public void setEventID(long e)
	{
		eventID = e;
	}
	
	
	/**
	 * The DOM is serialised into eventData once and then dropped, so getDocument returns null
	 * afterwards and repeat calls do nothing.
	 */
	protected void encodeDOM(xmlHelper helper)
	{
		if (isDom() )
		{
			if (dom != null)
			{
				helper.setDoc(dom);
				eventData = helper.encode();
		
				dom = null;
			}
		}
	}

	/**
	 * @param signature the mySignature to set
	 */
	public void setSignature(byte[] signature)
	{
		mySignature = signature;
	}

	protected void setUnAckedEventManager(nUnAckedEventManager manager)
	{
		myUnackedEventManager = manager;
	}

	public boolean isMulticastDelivered()
	{
		return multicastDelivered;
	}

	public void multicastDelivered(boolean multicastDelivered)
	{
		this.multicastDelivered = multicastDelivered;
	}
	
	private boolean isSharedNamedObject()
	{
		return this.myChannel.isSharedNamedObject;
	}
	
	// A join path ending in "(eid)" carries the last joined EID; otherwise the header's join EID is used.
	private long getLastJoinedEID()
	{
		if ( myHeader.myJoinPath != null )
		{
			byte [] joinPath = myHeader.myJoinPath;
			if ( joinPath[joinPath.length-1] == ')' )
			{
				int j = 0;
				for ( int i = joinPath.length-1; i > -1; i--)
				{
					if ( joinPath[i] == '(')
					{
						// The digits between the last '(' and the closing ')' are parsed, for
						// example "chan(42)" gives 42. If no '(' exists, the header's join EID is
						// used instead.
						return Long.parseLong(fStringByteConverter.convert(Arrays.copyOfRange(joinPath, i+1, joinPath.length - 1)));
					}
				}
			}
		}
		return myHeader.myJoinEID;
	}	
}
