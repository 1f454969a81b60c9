/*
 * Carries the commit or rollback status of queue events for a channel attribute id. It holds a
 * single event id, an optional array of ids, an optional named object id and several flags. It is
 * serialised after the parent's fields as the event id, one flags byte, then the id array and the
 * named object id, each only when its flag bit is set.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class nQueueTransactionStatus extends nCachedChannelAttributes 
{
	/**
	* CVS Version Info
	*/
	public static String sClassVersion =  "$Name: not supported by cvs2svn $ - $Revision: 1.11 $";
	
	private boolean wait = false;
	/**
	 * Default priority is 4; getPriority returns this field instead of the parent's value.
	 */
	private int priority = 4;
	

	public boolean isWait() 
	{
		return wait;
	}

	public void setWait(boolean wait) 
	{
		this.wait = wait;
	}

	private long myEid;
	private long[] myEIDs;
	private boolean isCommitted;
	private boolean commitEidSeq = false;
	/**
	 * -1 means no named object: performWrite then writes neither bit 16 nor the id, and
	 * performRead leaves the field at -1.
	 */
	private long namedObjectID = -1;
	protected String myConnectionId;
	private boolean isAckIndividual = false;

	public nEvent createInstance()
	{
		return new nQueueTransactionStatus();
	}

	public nQueueTransactionStatus()
	{
		
	}

	/**
	 * @param uniqueId
	 * @param eid
	 * @param status
	 */
	public nQueueTransactionStatus(long uniqueId, long eid, boolean status)
	{
		super(nEventFactory.QUEUE_TRANSACTION, uniqueId);
		myEid = eid;
		isCommitted = status;		
	}

	/**
	 * @param uniqueId
	 * @param eid
	 * @param status
	 */
	public nQueueTransactionStatus(long uniqueId, long eid[], boolean status, boolean commitEIDs, boolean ackIndividual)
	{
		super(nEventFactory.QUEUE_TRANSACTION, uniqueId);
		myEIDs = eid;
		if (myEIDs != null && myEIDs.length > 0)
		{
			// The single id is the last element of the array, so {5, 9, 12} gives 12; a null or
			// empty array leaves it at 0.
			myEid = myEIDs[myEIDs.length-1];
		}
		isCommitted = status;
		commitEidSeq = commitEIDs;
		isAckIndividual = ackIndividual;
	}
	
	/**
	 * Commits or rolls back the given events of a shared queue.
	 */
	public nQueueTransactionStatus(long uniqueId, long eid[], boolean commit, boolean ackIndividual)
	{
		// Delegates with commitEIDs true, so the array is marked as a commit sequence.
		this(uniqueId, eid, commit, true, ackIndividual);
	}

	public nQueueTransactionStatus(long uniqueId, long eidSeq[], long namedObjectId)
	{
		super(nEventFactory.QUEUE_TRANSACTION, uniqueId);
		myEIDs = eidSeq;
		if (myEIDs != null && myEIDs.length > 0)
		{
			myEid = myEIDs[myEIDs.length-1];
		}
		// This constructor and the next one mark a rollback (isCommitted false) and set
		// commitEidSeq to true.
		isCommitted = false;
		namedObjectID = namedObjectId;
		commitEidSeq = true;
	}
	
	public nQueueTransactionStatus(long uniqueId, long eidSeq[], long namedObjectId, boolean ackIndividual)
	{
		super(nEventFactory.QUEUE_TRANSACTION, uniqueId);
		myEIDs = eidSeq;
		if (myEIDs != null && myEIDs.length > 0)
		{
			myEid = myEIDs[myEIDs.length-1];
		}
		isAckIndividual = ackIndividual;
		isCommitted = false;
		namedObjectID = namedObjectId;
		commitEidSeq = true;
	}
	
	public void setConnectionId(String connectionId)
	{
		myConnectionId = connectionId;
	}
	
	public String getConnectionId()
	{
		return myConnectionId;
	}
	
	public boolean isAckIndividual()
	{
		return isAckIndividual;
	}

	public long getEid()
	{
		return myEid;
	}
	
	public boolean isCommitted()
	{
		return isCommitted;
	}
	
	public boolean commitEidSeq()
	{
		return commitEidSeq;
	}
	
	public long[] getEIDSequence()
	{
		return myEIDs;
	}

	
	public void setEIDSequence(long[] eidSeq)
	{
		// Replaces only the array; myEid keeps the value it was given at construction.
		myEIDs = eidSeq;
	}

	/**
	 * @return the priority
	 */
	@Override
	public int getPriority() 
	{
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

    public void setSync(boolean val)
    {
        // The stored value is the argument: setSync(true) makes isSync true.
        isSync = val;
    }
    
    protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
    {
    	super.performRead(eis);
        myEid = eis.readLong();
        // Flag bits are 1 committed, 2 not synchronous, 4 id array follows, 8 commitEidSeq, 16
        // named object id follows, 32 ack individual; they must match performWrite.
        byte flags = eis.readByte();
        isCommitted = ((flags & 1) != 0);
        // Bit 2 is written for asynchronous events, so a clear bit means synchronous.
        isSync = ((flags & 2) == 0);
        
        if ((flags & 4) != 0)
        {
        	int eidsCount = eis.readInt();
        	if (eidsCount < 0)
        	{
        		throw new IOException("Invalid event id count: " + eidsCount);
        	}
        	// The array starts at no more than 1024 slots and doubles as ids arrive, capped at the
        	// declared count, so a large count is not allocated up front; a count of 3000 grows
        	// 1024, 2048, 3000.
        	long[] eids = new long[Math.min(eidsCount, 1024)];
        	for (int i = 0; i < eidsCount; i++)
        	{
        		if (i == eids.length)
        		{
        			eids = Arrays.copyOf(eids, (int) Math.min((long) eids.length * 2, (long) eidsCount));
        		}
        		eids[i] = eis.readLong();
        	}
        	myEIDs = eids;
        }
        
        commitEidSeq = ((flags & 8) != 0);
        
        if ((flags & 16) != 0)
        {
        	namedObjectID = eis.readLong();
        }
        
        if ((flags & 32) != 0)
        {
        	isAckIndividual = true;
        }
        
    }

    protected void performWrite(fEventOutputStream eos) throws IOException
    {
    	super.performWrite(eos);
        eos.writeLong(myEid);
        byte flags = 0;
        if (isCommitted)
        {
            flags += 1;
        }
        if (!isSync)
        {
            flags += 2;
        }
        
        // A null array writes no count, while an empty array sets bit 4 and writes a count of 0,
        // which reads back as an empty array.
        if (myEIDs != null)
        {
        	flags += 4;
        }
        
        if (commitEidSeq)
        {
        	flags += 8;
        }
        
        if (namedObjectID != -1)
        {
        	flags += 16;
        }
        
        if (isAckIndividual)
        {
        	flags += 32;
        }
        
        
        // The flags byte comes before the optional array and named object id because performRead
        // decides from it what follows.
        eos.writeByte(flags);
        
        
        if (myEIDs != null)
        {
        	eos.writeInt(myEIDs.length);
        	for (int i = 0; i < myEIDs.length; i++)
        	{
        		eos.writeLong(myEIDs[i]);
        	}
        }
        
        if (namedObjectID != -1)
        {
        	eos.writeLong(namedObjectID);
        }
    }

	public long getNameId() 
	{
		return namedObjectID;
	}


}
