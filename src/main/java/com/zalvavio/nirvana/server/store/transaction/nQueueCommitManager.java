/*
 * Tracks the events delivered to one consumer of a queue channel until they are committed or
 * rolled back, keyed by the connection id or a given key. addEvent registers each delivery with
 * the shared cUnCommittedEventManager and records it in two index-aligned vectors. The commit
 * methods release held events, and the rollback methods hand them back to the manager for
 * redelivery. After each commit or rollback, checkStatus restarts recovery or queue delivery once
 * the outstanding count is back under the window. atWindow and exceededWindow let callers check
 * the window limit before delivering more.
 */
package com.zalvavio.nirvana.server.store.transaction;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.server.cluster.io.nQueueRequestConnection;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.cluster.stateEngine.nState;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.fanout.nQueueDelivery;
import com.zalvavio.nirvana.server.fanout.nQueueEngine;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.ArrayList;
import java.util.Vector;

public final class nQueueCommitManager
{
	/**
	 * Without auto-ack this holds the ids returned by holdEvent, aligned by index with
	 * myReverseStore; with auto-ack it holds the delivered EIDs themselves and myReverseStore
	 * stays empty.
	 */
	private final Vector<Long> myStore = new Vector<Long>();
	/**
	 * Every removal must take the same index from both vectors, or later lookups pair an EID with
	 * the wrong held id.
	 */
	private final Vector<Long> myReverseStore = new Vector<Long>();
	private final cChannelList myChannel;
	private final cUnCommittedEventManager myManager;
	private final String key;
	private final int myWindowSize;
	private final fBaseConnection myConnection;
	private final nQueueDelivery myDelivery;
	private final boolean isClusterWide;
	private final boolean isAutoAck;
	private final boolean infiniteWindow;
	private boolean isClosed = false;
	/**
	 * True only while a rollback is handing events back to the manager; read by callers through
	 * isRepublishing().
	 */
	private boolean isRepublishing = false;
	/* Statistics for the store status: last acknowledged EID and events acked / rolled back */
	private long myLastAck = -1;
	private long myTotalAcks = 0;
	private long myTotalRollback = 0;
	
	/**
	 * Synchronous consumer on a connection: no queue delivery, never auto-ack.
	 */
	public nQueueCommitManager(cChannelList myChannel, fBaseConnection myConnection, int windowSize, boolean infiniteWindow)
	{
		this.myChannel = myChannel;
		this.myConnection = myConnection;
		this.myWindowSize = windowSize;
		this.isClusterWide = myChannel.getAttributes().isClusterWide();
		myManager = cUnCommittedEventManager.getInstance(isClusterWide);
		this.key = myConnection.getID();
		this.infiniteWindow = infiniteWindow;
		this.myDelivery = null;
		this.isAutoAck = false;
	}
	
	/**
	 * Asynchronous consumer; the connection and its id come from the queue delivery.
	 */
	public nQueueCommitManager(cChannelList myChannel, nQueueDelivery queueDelivery, int windowSize, boolean isAutoAck, boolean infiniteWindow)
	{
		this.myChannel = myChannel;
		this.myDelivery = queueDelivery;
		this.myConnection = queueDelivery.getConnection();
		this.myWindowSize = windowSize;
		this.isClusterWide = myChannel.getAttributes().isClusterWide();
		myManager = cUnCommittedEventManager.getInstance(isClusterWide);
		this.key = myConnection.getID();
		this.isAutoAck = isAutoAck;
		this.infiniteWindow = infiniteWindow;
	}

	/**
	 * Without a connection checkStatus does nothing, and a window of 0 makes exceededWindow true
	 * unless the cluster branch applies.
	 */
	public nQueueCommitManager(cChannelList myChannel, String key)
	{
		this.myChannel = myChannel;
		myManager = cUnCommittedEventManager.getInstance(myChannel.getAttributes().isClusterWide());
		this.key = key;
		this.myWindowSize = 0;
		this.myDelivery = null;
		this.myConnection = null;
		this.isClusterWide = false;
		this.isAutoAck = false;
		this.infiniteWindow = false;
	}
	
	public void close()
	{
		isClosed = true;
		
		// x stays at 0 because each remove shifts the remaining entries down; in auto-ack mode
		// myReverseStore is empty, so the loop does not run.
		int x=0;
		while(x<myReverseStore.size())
		{
			long eid = myReverseStore.elementAt(x);
			long hid = myStore.elementAt(x);
			if (cConstants.debug)
			{
				fLogger.println( fLogger.sAudit, "Removing EID:"+eid+" Store:"+myChannel.getName()+" Key:"+getId()+" Store deleted");
			}
			myManager.releaseEvent(hid);
			myStore.remove(x);
			myReverseStore.remove(x);
		}
	}
	
	public nQueueDelivery getQueueDelivery()
	{
		return myDelivery;
	}
	
	public fBaseConnection getConnection()
	{
		return myConnection;
	}
	
	public String getId()
	{
		return key;
	}
	
	public boolean atWindow()
	{
		// Signals one entry before the limit: with a window of 10 this turns true once 9 events
		// are outstanding.
		return !infiniteWindow && myStore.size() >= myWindowSize-1;
	}
	
	public boolean exceededWindow()
    {
        if (infiniteWindow) return false;

        // On a running cluster a node in the slave state never reports the window as exceeded;
        // other states compare the outstanding count with the window.
        if (myChannel.getAttributes().isClusterWide()){
            if (nClusterManager.isStarted()){
                if (myStore.size() >= myWindowSize && nClusterManager.getInstance().getEngine().getState() != nState.sSlaveState)
                {
                    return true;
                }
                else
                {
                    return false;
                }

            }
        }
        return myStore.size() >= myWindowSize;
    }
	
	public cChannelList getCommitStore()
	{
		return myManager.getStorageChannel();
	}
	
	public synchronized void addEvent(nPublished evt)
	{
		if(!isAutoAck)
		{
			// The manager keeps the event until it is released or rolled back; the held id it
			// returns is paired with the EID at the same index.
			long hid = myManager.holdEvent(evt, myChannel,myConnection);
			myStore.addElement(hid);
			myReverseStore.addElement(evt.getEID());
		}
		else
		{
			myStore.addElement(evt.getEID());
		}
	}
	
	
	public synchronized void commit(long[] eids, boolean individual)
	{
		int before = myStore.size();
		if(isAutoAck)
		{			
			for(long eid:eids)
			{
				// The long is boxed, so Vector.remove(Object) removes the matching EID by value,
				// not by position.
				myStore.remove(eid);
			}			
		}
		else if(!individual)
		{			
			// Despite its name, low ends as the highest EID, and committing up to it is
			// cumulative: [5, 9, 7] becomes commit(9). An empty array leaves -1, which
			// commit(long) turns into Long.MAX_VALUE, committing everything.
			long low = -1;
			for(long eid:eids)
			{
				if(eid>low)low=eid;
			}
			commit(low);
			return;
		}
		else
		{
			ArrayList<Long> commits = new ArrayList<Long>(eids.length);
			ArrayList<Long> hids = new ArrayList<Long>(eids.length);
			for(long eid:eids)
			{
				if (cConstants.debug) fLogger.println( "DEBUG>> Commit EID:"+eid+" Store:"+myChannel.getName()+" Key:"+getId());
				
				int index = myReverseStore.indexOf((eid));				
				// EIDs not delivered through this manager are skipped and only logged in debug
				// mode.
				if(index<0)
				{
					if (cConstants.debug) fLogger.println( "DEBUG>> Commit Failed. Could not find EID:"+eid+" Store:"+myChannel.getName()+" Key:"+getId());
				}
				else
				{
					long hid = myStore.get(index);					
					hids.add(hid);
					myManager.releaseEvent(hid);
					commits.add(eid);
				}				
			}
			myReverseStore.removeAll(commits);
			myStore.removeAll(hids);
		}
		
		for(long eid:eids)
		{
			// The last ack rises to the highest EID passed, even for EIDs that were not found.
			if(eid>myLastAck)myLastAck=eid;
		}
		// Counts only the entries actually removed, so repeated or unknown EIDs add nothing.
		myTotalAcks += before - myStore.size();
		checkStatus();
		return;
	}
	
	public synchronized void commit(long eid)
	{
		int before = myStore.size();
		// Updated before the negative substitution, so a negative EID never moves the last ack.
		if (eid > myLastAck)
		{
			myLastAck = eid;
		}
		if (eid < 0 )
		{
			// A negative EID means commit every outstanding event.
			eid = Long.MAX_VALUE;
		}
		
    if (isAutoAck)
    {
      int x=0;
      // Removes every entry at or below eid; with EIDs [3, 5, 8] and eid 5, only 8 remains.
      while(x<myStore.size())
      {
        long xEid = myStore.elementAt(x);
        if(xEid<=eid)
        {
          myStore.remove(x);
        }
        else
        {
          x++;
        }
      }
    }
    else
    {
      int x=0;
      while(x<myReverseStore.size())
      {
        long xEid = myReverseStore.elementAt(x);
        long hid = myStore.elementAt(x);
        
        if(xEid<=eid)
        {
          if (cConstants.debug) fLogger.println( "DEBUG>> Commit EID:"+xEid+" Store:"+myChannel.getName()+" Key:"+getId());
          myManager.releaseEvent(hid);
          myStore.remove(x);
          myReverseStore.remove(x);
        }
        else
        {
          x++;
        }
      }
    }
		myTotalAcks += before - myStore.size();
		checkStatus();
		return;
	}

	public boolean rollback(long[] eids, boolean individual)
	{
		return rollback(eids, individual, null);
	}
	
	public synchronized boolean rollback(long[] eids, boolean individual, Runnable callback)
	{
		// Auto-ack keeps nothing to redeliver, so the list is simply cleared, false is returned,
		// and the callback is not run.
		if(isAutoAck)
		{
			myStore.removeAllElements();
			return false;
		}
		else if(!individual)
		{
			// Uses the lowest EID and rolls back everything from it upward: [5, 9, 7] becomes
			// rollback(5). An empty array leaves Long.MAX_VALUE.
			long low = Long.MAX_VALUE;
			for(long eid:eids)
			{
				if(eid<low)low=eid;
			}
			return rollback(low, callback);
		}
		isRepublishing=true;
			
			ArrayList<Long> commits = new ArrayList<Long>(eids.length);
			ArrayList<Long> hids = new ArrayList<Long>(eids.length);
			for(long eid:eids)
			{
				if (cConstants.debug) fLogger.println( "DEBUG>> Commit EID:"+eid+" Store:"+myChannel.getName()+" Key:"+getId());
				
				// Long.MIN_VALUE entries are ignored.
				if(eid==Long.MIN_VALUE)continue;
				
				if(myReverseStore.indexOf((eid))>=0)
				{
					long hid = myStore.get(myReverseStore.indexOf((eid)));					
					hids.add(hid);
					commits.add(eid);
				}				
			}
			if(hids.size()>0)
			{
				for(long hid:hids)
				{				
					myManager.rollbackEvent(hid, callback);
				}
			}
			else if (callback != null)
			{
				callback.run();
			}
			
			myStore.removeAll(hids);
			myReverseStore.removeAll(commits);
			myTotalRollback += hids.size();
			checkStatus();
			isRepublishing=false;
			return true;
		
	}

	public boolean rollback(long eid)
	{
		return rollback(eid, null);
	}

	public boolean rollback(long eid, Runnable callback)
	{
		// The channel lock is taken before this manager's lock, the order the queue handlers use
		// around addEvent, commit and rollback.
		synchronized (myChannel)
		{
			return rollbackHeld(eid, callback);
		}
	}

	private synchronized boolean rollbackHeld(long eid, Runnable callback)
	{
		if(isAutoAck)
		{
			myStore.removeAllElements();
			return false;
		}
		isRepublishing=true;
		int x=0;
		ArrayList<Long> commits = new ArrayList<Long>();
		synchronized (myChannel)
		{
			// First pass only collects the held ids at or above eid, so nothing is removed from
			// the vectors before the manager is called. Example: EIDs [3, 5, 8] with eid 5 collect
			// the ids for 5 and 8.
			while(x<myStore.size())
			{
				long xEid = myReverseStore.elementAt(x);
				long hid = myStore.elementAt(x);
				if(xEid>=eid)
				{
					commits.add(hid);
				}
				x++;
			}
			
			// Counted even when the fanout engine is not an nQueueEngine and the manager is not
			// called.
			myTotalRollback += commits.size();
			if(commits.size()>0)
			{
				for(long hid:commits)
				{				
					// The callback is passed on only through this call, so with matches on a
					// non-queue engine it is never run.
					if(myChannel.getFanoutEngine() instanceof nQueueEngine) myManager.rollbackEvent(hid, callback);
				}
			}
			else if (callback != null) 
			{
				callback.run();
			}
			x=0;
			// Second pass drops the same entries from both vectors, advancing only past kept ones.
			while(x<myStore.size())
			{
				long xEid = myReverseStore.elementAt(x);
				if(xEid>=eid)
				{
					try
					{
						myReverseStore.remove(x);
						myStore.remove(x);
					}
					catch (Exception e)
					{
						fLogger.println(e);
					}
				}
				else
				{
					x++;
				}
			}
		}
		checkStatus();
		isRepublishing=false;
		return true;
	}
	
	public boolean isRepublishing()
	{
		return isRepublishing;
	}
	
	public long getRepublisherStoreSize()
	{
		return 0L;
	}
	
	private void checkStatus()
	{
		// A closed delivery gets nothing resumed.
		if(myDelivery!=null && myDelivery.isClosed())return;
		if(myConnection!=null)
		{
		  // Non-cluster-wide channels always resume; cluster-wide ones resume only when this node
		  // is the active master and the manager is open.
		  boolean shouldResume = !isClusterWide;

		  if (nClusterManager.getInstance() != null && nClusterManager.isStarted() && nClusterManager.getInstance().isActive()
              && nClusterManager.getInstance().getEngine().getState() == nState.sMasterState && !isClosed)
      {
        shouldResume = true;
      }
		  
			if(shouldResume && (infiniteWindow || myStore.size() < myWindowSize))
			{
				// With events on the channel, recovery resumes if it is in progress for this
				// connection, or restarts from 0 for an async delivery still attached. On an empty
				// channel, a registered recovery connection is switched to a normal queue request.
				if(myChannel.getEventManager().getNoEvents()!=0)
				{
					if(cRecoveryDaemon.getDaemon().inRecovery(myConnection, myChannel)){
						cRecoveryDaemon.getDaemon().resumeRecovery(myConnection, myChannel);
					}else{
						if(myDelivery!=null && myChannel.containsConnection(myConnection)){
							cRecoveryDaemon.getDaemon().startRecovery(0, myDelivery, myChannel, null);	
						}
					}
				}
				else
				{
					if(myChannel.getRecoveryConnection(myConnection)!=null)
					{
						myChannel.removeRecoveryConnection(myDelivery);
						myChannel.addQueueRequest(myDelivery);
					}
				}
			}
		}
	}

	public void dump()
	{
		System.out.println(toString());
	}

	public String toString()
	{
		StringBuilder out = new StringBuilder();
		out.append("Key:"+key+"\n");
		out.append("Channel:"+myChannel.getName()+"\n");
		out.append("Delivered EIDs:"+myStore.size()+"\n");
		// Lists EIDs from myReverseStore, so in auto-ack mode only the count is shown.
		for(int x=0;x<myReverseStore.size();x++)
		{
			out.append("	"+myReverseStore.elementAt(x)+"\n");
		}
		
		if (getConnection() instanceof nQueueRequestConnection)
		{
			nQueueRequestConnection qrc = ((nQueueRequestConnection)getConnection());
			out.append("	"+"QRC ID:"+qrc.getDeliveryId()+"\n");
		}
		
		out.append("\n");

		return out.toString();
	}

	public boolean isAutoAck() {
		return isAutoAck;
	}

	/**
	 * @return true when events reach the consumer through an asynchronous queue delivery
	 */
	public boolean isAsync() {
		return myDelivery != null;
	}

	public int getWindowSize() {
		return myWindowSize;
	}

	/**
	 * @return the number of events delivered and not yet committed or rolled back
	 */
	public int size() {
		return myStore.size();
	}

	public long getLastAck() {
		return myLastAck;
	}

	public long getTotalAcks() {
		return myTotalAcks;
	}

	public long getTotalRollback() {
		return myTotalRollback;
	}
}
