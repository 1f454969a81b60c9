/*
 * Keeps an ordered queue of subscriber entries for a shared durable, where the head entry is the
 * one the durable binds to. Entries join at the tail unless already present. They leave by
 * matching text form, and removed non-proxy entries are recorded in a second list. The whole queue
 * can also be replaced or merged from another durable. For a cluster-wide durable the queue is
 * written to and read from event streams, each read entry becoming a proxy connection, and the
 * head is rebound after a merge or a read.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.events.nUserSubscribe;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.nAdmin.nCommitManager;
import com.zalvavio.nirvana.server.cluster.io.nProxyConnection;
import com.zalvavio.nirvana.server.cluster.nClusterEventHandler;
import com.zalvavio.nirvana.server.handler.channelIterator.PriorityDurableHandler;
import com.zalvavio.nirvana.server.store.helper.nNamedQueueEntry;
import com.zalvavio.nirvana.server.tlr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements named priority subscribers
 */
public class nPriorityDurableImpl extends nDurableImpl
{
    /**
     * Live arrival-order queue; index 0 is the entry the durable gets bound to, and the list
     * object can be swapped out by setPriorityQueue or readExternal.
     */
    private List<nNamedQueueEntry> myPriorityQueue = new ArrayList<nNamedQueueEntry>();
    /**
     * Entries taken out by delPriority whose connection was not a proxy; readExternal resets it to
     * empty.
     */
    private List<nNamedQueueEntry> myPriorityQueueRemoved = new ArrayList<nNamedQueueEntry>();
    
    /**
     * Constructors
     */
    public nPriorityDurableImpl(String a_name, long id, long lastEvent, 
                                nCommitManager f, boolean persistent, long lastCommitToken, boolean committed, long realTime) 
    {
        // The base constructor takes the commit manager before lastEvent, so the argument order
        // differs from this constructor's own parameters.
        super(a_name, id, f, lastEvent, persistent, lastCommitToken, committed, realTime);
        myIteratorHandler = new PriorityDurableHandler(this);
    }

    /**
     * Leaves the handler and queues at their defaults, for instances filled in later by
     * readExternal.
     */
    public nPriorityDurableImpl()
    {
    }


    /**
     * Returns the priority queue
     */
    public synchronized List<nNamedQueueEntry> getPriorityQueue()
    {
    	// Hands out the live list, not a copy, so callers see and can change the same object this
    	// durable uses.
    	return myPriorityQueue;
    }
    
    public List getPriorityQueueRemoved()
    {
    	return myPriorityQueueRemoved;
    }


	/**
	 * Nothing to clean up for this durable.
	 */
	public void close()
	{		
	}

    /**
     * Updates the data of this durable
     * @param updatedDurable
     */
    public void update(nDurableImpl updatedDurable)
    {
        // Each entry of this durable is appended to the incoming one; addPriority skips any it
        // already holds, so the incoming order stays first.
        nPriorityDurableImpl dur = (nPriorityDurableImpl)updatedDurable;
        Iterator<nNamedQueueEntry> it = getPriorityQueueIterator();
        while(it.hasNext())
        {
        	dur.addPriority(it.next());
        }
        // Adopts the incoming durable's list object itself, so both durables then share one queue.
        setPriorityQueue(dur.getPriorityQueue());
        // Drops the old binding before rebinding to the new head; with an empty queue the durable
        // stays unbound.
        unBind();
        if ( getPriorityQueue().size() > 0 )
        {
            nNamedQueueEntry entry = getPriorityQueue().get(0);
            bind(entry.getEvent().getSessionId(), entry.getFilter(), entry.getRequestHandler()
                    .getConnection());
        }
    }
	
    
	public String getTypeString()
	{
		return "Priority Durable";
	}
	
	/**
	 * Gets an iterator for the priority queue
	 * 
	 * @return iterator
	 */
	public synchronized Iterator<nNamedQueueEntry> getPriorityQueueIterator()
	{
		// Copies under the lock so callers can iterate while other threads add or remove entries.
		ArrayList<nNamedQueueEntry> temp = new ArrayList<nNamedQueueEntry>();
		temp.addAll(myPriorityQueue);
		return temp.iterator();
	}
	
	
	public synchronized Iterator getPriorityQueueRemovedIterator()
	{
		ArrayList temp = new ArrayList();
		temp.addAll(myPriorityQueueRemoved);
		return temp.iterator();
	}
    
	
	/**
	 * Override the equals method
	 *
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof nPriorityDurableImpl)
		{
			// Only another priority durable can be equal; the base class decides the rest, and
			// hashCode delegates too so equal objects hash alike.
			return super.equals(obj);
		}
		else
		{
			return false;
		}		
	}
	
	/**
	 * Override the hashcode
	 */
	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Is priority enabled on this durable
	 */
	public boolean isPriorityEnabled()
	{
		return true;
	}

    /**
     * Returns the amount of unacknowledged data
     * 
     * @return long
     */
    public long getUnAcknowledgeDepth()
    {
        // we do not support unacknowledged queue
        return 0;
    }

	/**
	 * Returns the head entry; on an empty queue get(0) fails instead of returning null.
	 */
	public synchronized Object getPriority()
	{
		return myPriorityQueue.get(0);
	}
	
	/**
	 * Explicitly adds a connection to the priority queue.
	 */
	
	public synchronized void addPriority(nNamedQueueEntry connection)
	{
        // Duplicate check uses the entries' equals, whereas delPriority matches by toString.
        if(myPriorityQueue.contains(connection))
        {
        	if(nConstants.sNamedPriorityDebug)
        		nDurableConstants.log("SharedPriority> ("+getName()+") Priority queue already contains "+connection+" ignoring request");
        	return;
        }
		// Add it at the end
        if(nConstants.sNamedPriorityDebug)
        	nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Adding "+connection+" at position "+myPriorityQueue.size());
        
		myPriorityQueue.add(connection);
	}
	
	/**
	 * Overrides the priority queue
	 * @param queue - new queue
	 */
	public synchronized void setPriorityQueue(List<nNamedQueueEntry> queue)
	{
		if(nConstants.sNamedPriorityDebug){
			nDurableConstants.log("SharedPriority> ("+getName()+") Overriding priority queue from: ");
			dumpPriorityQueue();
		}
		// The given list is kept by reference, not copied.
		myPriorityQueue = queue;
		if(nConstants.sNamedPriorityDebug){
			nDurableConstants.log("SharedPriority> ("+getName()+") Overridden priority queue to :");
			dumpPriorityQueue();
		}
	}

	public synchronized void delPriority(nNamedQueueEntry connection)
	{
		// Found by equals and used only for the log message; removal below matches by toString and
		// may remove several entries.
		int pos = myPriorityQueue.indexOf(connection);

        if(nConstants.sNamedPriorityDebug)
        	nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Removing "+connection+" at position "+pos);

        
        int foundItem = 0;
		for (int i = 0; i < myPriorityQueue.size(); i++)
		{
			if (myPriorityQueue.get(i).toString().equals(connection.toString()))
			{
				// Entries from proxy connections are dropped without being remembered in the
				// removed list.
				if(!(connection.getRequestHandler().getConnection() instanceof nProxyConnection))
					myPriorityQueueRemoved.add(myPriorityQueue.get(i));
				// Example: for a queue [A, B, A] and a target matching A, removing at 0 shifts B
				// down, the loop steps back, then the A at 1 is removed, leaving [B] with
				// foundItem 2.
				myPriorityQueue.remove(i); 
				// stay on this index, the next entry has shifted into it
				i--;
				foundItem ++;
			}			
		}
		if(foundItem > 0){
			if(nConstants.sNamedPriorityDebug)
        		nDurableConstants.log(fLogLevel.LOG, "SharedPriority> Found the connection "+foundItem+" times.");
			return;
		}
        if(nConstants.sNamedPriorityDebug){
        	nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Request removal of "+connection+" but not in list.");
        	nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") dumping priority queue:");
			dumpPriorityQueue();
		}
	}
	
	/**
	 * Prints the priority queue to the log file 
	 *
	 */
	public synchronized void dumpPriorityQueue()
	{
		// Takes an array snapshot, so the log loop walks a fixed copy of the queue.
		Object objects[] = myPriorityQueue.toArray();
		for(Object obj:objects){
			nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") "+obj.toString());
		}
	}

	/**
	 * Write to a stream
	 * @param oos
	 * @throws IOException
	 */
	public synchronized void writeExternal(fEventOutputStream oos) throws IOException
	{
		writeCommon(oos);
		int t = 0;
		if (isClusterWide)
		{
			t = 1;
		} 

		// The flag byte is 2 or 3; readExternal only tests bit 0, which carries the cluster-wide
		// flag.
		oos.writeByte((byte) (t + 2));
		if (isClusterWide)
		{
			// The queue is written only for cluster-wide durables; the count lets the reader know
			// how many entries follow.
			oos.writeInt(myPriorityQueue.size());
			for(nNamedQueueEntry arrivalOrderEntry:myPriorityQueue){
				boolean isProxy = arrivalOrderEntry.getRequestHandler().getConnection() instanceof nProxyConnection;
				if(nConstants.sNamedPriorityDebug){
					if(isProxy){
						nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Sending proxy connection " +
								arrivalOrderEntry.getRequestHandler().getConnection().getID());
					}else{
						nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Sending non proxy connection " +
								arrivalOrderEntry.getRequestHandler().getConnection().getID());
					}					
				}
				arrivalOrderEntry.getEvent().writeExternal(oos);
				// The order here (event, proxy flag, realm for non-proxy only, subject, id, filter
				// flag, filter text) must match readExternal field for field.
				oos.writeBoolean(isProxy);
				if(!isProxy){
					// A non-proxy entry is local, so the local realm name is sent for the receiver
					// to place it.
					oos.writeString(tlr.getInstance().getLocalRealm());
				}
				arrivalOrderEntry.getRequestHandler().getConnection().getSubject().writeExternal(oos);
				oos.writeString(arrivalOrderEntry.getRequestHandler().getConnection().getID());
				oos.writeBoolean(arrivalOrderEntry.getFilter() != null);
				if(arrivalOrderEntry.getFilter() != null)
					oos.writeString(arrivalOrderEntry.getFilter().toString());
			}
		}
	}

	/**
	 * read from a stream
	 * @param ois
	 * @throws IOException
	 */
	public synchronized void readExternal(fEventInputStream ois) throws IOException, ClassNotFoundException
	{
		readCommon(ois);

		byte b = ois.readByte();		
		// Only bit 0 matters, so both 2 and 3 from writeExternal decode correctly.
		isClusterWide = (b & ((byte) 1)) != 0;
		if (isClusterWide)
		{
			int itemsOnQueue = ois.readInt();
			// Both lists are replaced, so entries held before the read, including removed-list
			// history, are discarded.
			myPriorityQueueRemoved = new ArrayList<nNamedQueueEntry>();
			myPriorityQueue = new ArrayList<nNamedQueueEntry>();
			for (int i = 0; i < itemsOnQueue; i++)
			{
				nUserSubscribe  subscribe = new nUserSubscribe();
				subscribe.readExternal(ois);
				nClusterEventHandler con;
				// False means the writer saw a local connection and sent its realm ahead of the
				// subject.
				if(!ois.readBoolean()){
					String realm = ois.readString();
					fSubject subject = new fSubject();
					subject.readExternal(ois);
					String id = ois.readString();
					nProxyConnection connection = new nProxyConnection(realm, subject, id, subscribe);
					con = new nClusterEventHandler(realm, connection.getRequest());
				}else{
					fSubject subject = new fSubject();
					subject.readExternal(ois);
					String trueIDA = ois.readString();
					// A proxy id is split on colons: the first field is the realm and the third
					// and fourth form the id, so "r:x:a:b" gives realm "r" and id "a:b".
					String[] trueID = trueIDA.split(":");
					String realm =  trueID[0];
					String id = trueID[2]+":"+trueID[3];
					nProxyConnection connection = new nProxyConnection(realm, subject, id, subscribe);
					con = new nClusterEventHandler(realm, connection.getRequest());
				}
				nNamedQueueEntry entry;
				if(ois.readBoolean())
				{
					entry = new nNamedQueueEntry(con, subscribe, new fFilter(ois.readString()));
				}
				else
				{
					// An absent filter is stored as an empty fFilter, not null.
					entry = new nNamedQueueEntry(con, subscribe, new fFilter());					
				}

		        if(nConstants.sNamedPriorityDebug)
		        	nDurableConstants.log(fLogLevel.LOG, "SharedPriority> ("+getName()+") Read: Adding to priority queue "+entry.getRequestHandler().getConnection().getID());
				myPriorityQueue.add(entry);
			}
			// The durable binds to the head entry, the same as update does after a merge.
			if ( myPriorityQueue.size() > 0 ){
				nNamedQueueEntry entry = myPriorityQueue.get(0);
				bind(entry.getEvent().getSessionId(), entry.getFilter(), entry.getRequestHandler().getConnection());
			}
		}		
	}
	
	public String toString()
	{
        // Built outside the lock; only the per-entry loop below holds it.
        StringBuilder builder = new StringBuilder("Priority>" + super.toString() + " Priority Enabled:"
                + myPriorityQueue.size());
        nNamedQueueEntry entry;
        synchronized(this)
        {
	        for (int i = 0; i < myPriorityQueue.size(); i++)
	        {
				entry = myPriorityQueue.get(i);
	        	// The isAlive value comes from the durable's own bound connection, so each line
	        	// repeats the same flag.
	        	if(this.getConnection() != null){
	        		builder.append("\t\t").append(i).append(" ").append(entry.getRequestHandler().getConnection().getID()).append(" isAlive:").append(this.getConnection().isAlive()).append("\n");
	        	}else{
	        		builder.append("\t\t").append(i).append(" ").append(entry.getRequestHandler().getConnection().getID()).append("\n");
	        	}
	           
	        }
        }
        return (builder.toString());
	}
}
