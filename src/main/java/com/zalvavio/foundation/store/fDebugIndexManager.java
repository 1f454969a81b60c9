/*
 * Wraps another fEventIndexManager and forwards calls made through it to that manager, writing
 * each call's arguments and result to fConstants.logger and watching for overlapping calls. A
 * forwarding method calls beginAccess, forwards, logs, and releases the in-use flag in a finally
 * block through completeAccess, so the flag is cleared even when the wrapped call throws. The flag
 * and the saved entry trace are shared by all these methods, so a call that enters before another
 * has finished prints both callers' stack traces. pause and resume do not forward.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.store.index.ConsumerDetails;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class fDebugIndexManager extends fEventIndexManager
{
	 /**
	  * The manager that receives the forwarded calls; it is also where the store handed to the
	  * superclass comes from.
	  */
	 final private fEventIndexManager myManager;
	 /**
	  * True while some call is between beginAccess and completeAccess; getAndSet makes the test
	  * and the set a single atomic step.
	  */
	 private final AtomicBoolean access = new AtomicBoolean(false);
	 /**
	  * Stack trace captured by the first caller to enter, printed when a second caller overlaps
	  * it; null when no call is inside.
	  */
	 private java.lang.Exception active;
	 
	 public fDebugIndexManager(fEventIndexManager manager)
	 {
		 // Reuses the wrapped manager's myStore so the wrapper refers to the same store as the
		 // manager it forwards to.
		 super(manager.myStore);
		 myManager=manager;
	 }
	 
	 
	public String getName()
	{
		try {
			beginAccess();
			debug("getName() -> "+myManager.getName());
			return myManager.getName();
		} finally {
			completeAccess();
		}
	}
	
	public long allocateEvent( String connection, long eid )
	{
		try {
			beginAccess();
			long result = myManager.allocateEvent(connection, eid);
			debug("allocateEvent("+connection+","+eid+") -> "+result);
			// A result of -1 is logged as a full window; otherwise the event should now be in the
			// connection's pending index, and its absence is logged as a failure.
			// myManager.getPendingIndex is called directly rather than this class's
			// getPendingIndex, which would run beginAccess again while the flag is set and print a
			// false overlap report.
			if (result == -1) {
				debug("Client has exhausted the window size, unable to allocate the event");
			} else if ( myManager.getPendingIndex(connection).contains(eid)==false) {
				debug("FAILED!!!!!  allocateEvent("+connection+","+eid+") -> "+result+" Failed to allocate event : "+eid);
			}
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public int acknowledgeEvent( String connection, long key )
	{
		try {
			beginAccess();
			int result = myManager.acknowledgeEvent(connection, key);
			debug("acknowledgeEvent("+connection+","+key+") -> "+result);
			// After an acknowledge the key should have left the pending index, so still finding it
			// is logged as a failure; the wrapped manager is again queried directly to avoid
			// re-entering beginAccess.
			if ( myManager.getPendingIndex(connection).contains(key)==true) {
				debug("FAILED!!!!!  acknowledgeEvent("+connection+","+key+") -> "+result+" Failed to acknowledge event : "+key);
			}
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public int acknowledgeEvents( String connection, long []keys )
	{
		try {
			beginAccess();
			int result = myManager.acknowledgeEvents(connection, keys);
			String debug;
			// The result is compared with the number of keys passed: three keys and a result of 2
			// switch the message to the not-allocated form. Each key is followed by a comma, so
			// keys 5, 6, 7 print as [5,6,7,].
			if (result != keys.length) {
				debug = "Events not allocated to connection acknowledgeEvents(" + connection+","+keys.length+" [";
			} else {
				debug = "acknowledgeEvent("+connection+",[";
			}
			
			for (int i=0;i<keys.length;i++) {
				debug += keys[i] +",";
			}
			
			debug("" + debug + "]) -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public boolean atMaxPending(String connection)
	{
		try {
			beginAccess();
			boolean result = myManager.atMaxPending(connection);
			debug("atMaxPending("+connection+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getEventDepth() 
	{
		try {
			beginAccess();
			long result = myManager.getEventDepth();
			debug("getEventDepth() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getUnAcknowledgeDepth() 
	{
		try {
			beginAccess();
			long result = myManager.getUnAcknowledgeDepth();
			debug("getUnAcknowledgeDepth() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getUnAcknowledgeDepth(String connection) 
	{
		try {
			beginAccess();
			long result = myManager.getUnAcknowledgeDepth(connection);
			debug("getUnAcknowledgeDepth("+connection+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getLastAck() 
	{
		try {
			beginAccess();
			long result = myManager.getLastAck();
			debug("getLastAck() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long get(String cid, long eid) 
	{
		try {
			beginAccess();
			long result = myManager.get(cid, eid);
			debug("get("+cid+","+eid+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getNextAvailable()
	{
		try {
			beginAccess();
			long result = myManager.getNextAvailable();
			debug("getNextAvailable() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public int rollback( String connection )
	{
		try {
			beginAccess();
			int result = myManager.rollback(connection);
			debug("rollback("+connection+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public int rollbackEvent( String connection, long key )
	{
		try {
			beginAccess();
			int result = myManager.rollbackEvent(connection, key);
			debug("rollbackEvent("+connection+","+key+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public int rollbackEvents( String connection, long []keys )
	{
		try {
			beginAccess();
			int result = myManager.rollbackEvents(connection, keys);
			String debug= "rollbackEvents("+connection+",[";
			for(long key:keys) {
				debug += key +",";
			}
			debug(""+debug+"]) -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long[] clearConsumer(String connection)
	{
		try {
			beginAccess();
			long []result = myManager.clearConsumer(connection);

			String debug= "clearConsumer("+connection+") -> [";
			// A null or empty result logs as an empty pair of brackets and is returned unchanged.
			if (result != null && result.length > 0)
			{
				for(int j =0; j< result.length; j++) {
					debug += result[j] +",";
				}
			}
			
			debug(""+debug+"]");
			return result;
		} finally {
			completeAccess();
		}
	}

	
	public long getLength()
	{
		try {
			beginAccess();
			long result = myManager.getLength();
			debug("getLength() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getRedeliveryCount( long eid )
	{
		try {
			beginAccess();
			long result = myManager.getRedeliveryCount(eid);
			debug("getRedeliveryCount("+eid+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public boolean hasEvent( long eid )
	{
		try {
			beginAccess();
			boolean result = myManager.hasEvent(eid);
			debug("hasEvent("+eid+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}

	public boolean isEmpty() 
	{
		try {
			beginAccess();
			boolean result = myManager.isEmpty();
			debug("isEmpty() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getFirstKey() 
	{
		try {
			beginAccess();
			long result = myManager.getFirstKey();
			debug("getFirstKey() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getLastKey() 
	{
		try {
			beginAccess();
			long result = myManager.getLastKey();
			debug("getLastKey() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}


	public void clearAll()
	{
		try {
			beginAccess();
			myManager.clearAll();
			debug("clearAll()");
		} finally {
			completeAccess();
		}
	}

	public boolean remove(long key)
	{
		try {
			beginAccess();
			boolean result = myManager.remove(key);
			debug("remove() -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}

	
	public fStoreIndexStatus getStatus() 
	{
		try {
			beginAccess();
			debug("getStatus()");
			return myManager.getStatus();
		} finally {
			completeAccess();
		}
	}

	public void register(String cid, boolean daemon, boolean existing, int windowSize)
	{
		
		try {
			beginAccess();
			// Logged before forwarding, so the registration request is recorded even if the
			// wrapped register throws.
			debug("register("+cid+","+daemon+","+existing+","+windowSize+")");
			myManager.register(cid, daemon, existing, windowSize);
		} finally {
			completeAccess();
		}
	}


	public void eventAdded( long key)
	{
		try {
			beginAccess();
			myManager.eventAdded(key);
			debug("eventAdded("+key+")");
		} finally {
			completeAccess();
		}
	}

	public void eventDeleted( long key)
	{
		try {
			beginAccess();
			myManager.eventDeleted(key);
			debug("eventDeleted("+key+")");
		} finally {
			completeAccess();
		}
	}

	public void pause() 
	{
	}

	public void resume() 
	{
	}
	
	public int getFreeEventSize(String connection)
	{
		try {
			beginAccess();
			int result = myManager.getFreeEventSize(connection);
			debug("getFreeEventSize("+connection+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public long getNextAfter(long key)
	{
		try {
			beginAccess();
			long result = myManager.getNextAfter(key);
			debug("getNextAfter("+key+") -> "+result);
			return result;
		} finally {
			completeAccess();
		}
	}
	
	public void clear(long key, long toKey)
	{
		try {
			beginAccess();
			myManager.clear(key,toKey);
			debug("clear("+key+","+toKey+")");
		} finally {
			completeAccess();
		}	
	}

	public ConsumerDetails getUnAcknowledged(String connection)
	{
		try {
			beginAccess();
			debug("getUnAcknowledged("+connection+")");
			return myManager.getUnAcknowledged(connection);
		} finally {
			completeAccess();
		}	
	}

	public void acknowledgeEvent(long key)
	{
		try {
			beginAccess();
			debug("acknowledgeEvent("+key+")");
			myManager.acknowledgeEvent(key);
		} finally {
			completeAccess();
		}	
	}

	public void rollbackEvent(long key)
	{
		try {
			beginAccess();
			debug("rollbackEvent("+key+")");
			myManager.rollbackEvent(key);
		} finally {
			completeAccess();
		}			
	}

	public fLongOrderedQueue getPendingIndex(String connection)
	{
		try {
			beginAccess();
			debug("getPendingIndex("+connection+")");
			return myManager.getPendingIndex(connection);
		} finally {
			completeAccess();
		}		
	}

	public void rollbackAllEvents()
	{
		try {
			beginAccess();
			debug("rollbackAllEvents()");
			myManager.rollbackAllEvents();
		} finally {
			completeAccess();
		}				
	}


	public void setFilter(fFilter filter)
	{
		try {
			beginAccess();
			// filter.toString() runs before forwarding, so a null filter throws
			// NullPointerException here and the wrapped manager never receives the call.
			debug("setFilter("+filter.toString()+")");
			myManager.setFilter(filter);
		} finally {
			completeAccess();
		}					
	}

	
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		try {
			beginAccess();
			myManager.writeExternal(out);
			// After serialising, the wrapped manager's toString is logged as a dump of the state
			// just written.
			debug(myManager.toString());
		} finally {
			completeAccess();
		}	
	}
	
	public void readExternal(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		try {
			beginAccess();
			myManager.readExternal(in);
			// Logs the state just read, the same way writeExternal logs what it wrote.
			debug(myManager.toString());
		} finally {
			completeAccess();
		}	
	}

	public void rebuildVolatileList(String connectionID)
	{
		try {
			beginAccess();
			myManager.rebuildVolatileList(connectionID);
			debug("rebuildVolatileList("+connectionID+")");
			debug(myManager.toString());
		} finally {
			completeAccess();
		}						
	}
	
	private void beginAccess()
	{
		// getAndSet returns the previous flag value: true means another call is still inside,
		// false means this caller is first and records where it entered.
		if (access.getAndSet(true) == true)
		{
			// active is copied to a local so that a concurrent completeAccess nulling the field
			// cannot change it between the null check and the prints; null here means the other
			// call has not yet recorded its trace or has already finished, and then nothing is
			// reported.
			final Exception e = active;
			if (e != null) {
				e.printStackTrace(System.err);
				Exception trace = new Exception("MultiThreaded access detected");
				trace.fillInStackTrace();
				trace.printStackTrace(System.err);
				
				fConstants.logger.log(e);
				fConstants.logger.log(trace);
			}
		}
		else
		{
			// The exception is never thrown; it only keeps this caller's stack so a later
			// overlapping caller can print it.
			active = new Exception("Initial Access");	
			active.fillInStackTrace();
		}
	}

	private void completeAccess()
	{
		// Resets both pieces of shared state so the next call is treated as a first entrant.
		access.set(false);
		active = null;
	}
	
	private void debug( String debug )
	{
		fConstants.logger.log(debug);
	}
}
