/*
 * Tracks a store index's counters in a long array: last read and write times, depth,
 * unacknowledged depth, event id and store size. Alongside them it keeps a map from connection id
 * to fStoreIndexConnectionStatus. writeExternal emits the slot count and slots, then the
 * connection count and each connection's own serialized form. readExternal reads the same layout
 * back and adds the connections to the map. As in the connection status, observers are notified
 * when setChanged moves the changed flag from true to false.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Iterator;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to abstract 
 * out the details and status about a 
 * store and its connections
 *
 */
public class fStoreIndexStatus extends Observable implements fExternalable
{
	private static final byte sLastRead=0;
	private static final byte sLastWrite=1;
	private static final byte sDepth=2;
	private static final byte sTranSize=3;
	private static final byte sEventId=4;
	private static final byte sStoreSize=5;
	
	private final long[] myLongData = new long[6];
	/**
	 * ConcurrentHashMap lets getConnection, removeConnection and iteration run without locking.
	 * clearConnections, addConnection and writeExternal also lock the map so they do not
	 * interleave with one another.
	 */
	private final AbstractMap<String, fStoreIndexConnectionStatus> myConnectionStatus=  new ConcurrentHashMap<String, fStoreIndexConnectionStatus>();
	private boolean hasChanged=true;

	public fStoreIndexStatus()
	{
		super();
		myLongData[sLastRead]=fTimer.currentTimeMillis();
		myLongData[sLastWrite]=fTimer.currentTimeMillis();
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() 
	{
		StringBuffer string = new StringBuffer(" LastRead:");
		string.append(new Date(myLongData[sLastRead]));
		string.append(" LastWrite:");
		string.append(new Date(myLongData[sLastWrite]));
		string.append(" Depth:");
		string.append(myLongData[sDepth]);
		string.append(" UnAcked:");
		string.append(myLongData[sTranSize]);
		string.append(" EventId:");
		string.append(myLongData[sEventId]);
		string.append(" Size:");
		string.append(myLongData[sStoreSize]);
		string.append("\n");
		Iterator<fStoreIndexConnectionStatus> values = myConnectionStatus.values().iterator();
		while(values.hasNext())
		{
			string.append("\t");
			string.append(values.next());
			string.append("\n");
		}
		return string.toString();
	}
	
	public void clearConnections()
	{
		synchronized(myConnectionStatus )
		{
			myConnectionStatus.clear();
		}
	}
	
	public fStoreIndexConnectionStatus addConnection(String conId, boolean async, int windowSize)
	{
		synchronized(myConnectionStatus )
		{
			// Always builds a fresh status, so re-adding an existing id replaces its counters with
			// zeros and current timestamps rather than keeping them.
			fStoreIndexConnectionStatus status = new fStoreIndexConnectionStatus(conId);
			status.setWindowSize(windowSize);
			status.setAsync(async);
			myConnectionStatus.put(conId, status);
			return status;
		}
	}
	public fStoreIndexConnectionStatus getConnection(String conId)
	{
		return myConnectionStatus.get(conId);
	}

	public fStoreIndexConnectionStatus removeConnection(String conId)
	{
		return myConnectionStatus.remove(conId);
	}
	public Iterator<fStoreIndexConnectionStatus> getConnectionIterator()
	{
		// The iterator is the map's weakly consistent view, so it does not throw if connections
		// are added or removed while it is in use.
		return myConnectionStatus.values().iterator();
	}
	public long getEventId()
	{
		return this.myLongData[sEventId];
	}
	
	public long getLastRead()
	{
		return this.myLongData[sLastRead];
	}

	public long getLastWrite()
	{
		return this.myLongData[sLastWrite];
	}

	public long getDepth()
	{
		return this.myLongData[sDepth];
	}

	public long getTransactionDepth()
	{
		return this.myLongData[sTranSize];
	}

	public long getStoreSize()
	{
		return this.myLongData[sStoreSize];
	}

	public void setLastRead(long date) 
	{
		this.myLongData[sLastRead]=date;
	}
	
	public void setLastWrite(long date) 
	{
		this.myLongData[sLastWrite]=date;
	}
	
	public void setDepth(long size) 
	{
		this.myLongData[sDepth]=size;
	}
	
	public void setTransactionDepth(long size) 
	{
		this.myLongData[sTranSize]=size;
	}
	
	public void setStoreSize(long value) 
	{
		this.myLongData[sStoreSize]=value;
	}
	public void setEventId(long eid) 
	{
		this.myLongData[sEventId]=eid;
	}
	public void readExternal(fEventInputStream dais) throws IOException, ClassNotFoundException
	{
		// The slot count is read from the stream, as in the connection status. Fewer than 6 keeps
		// the current values of the remaining slots, and more than 6 throws
		// ArrayIndexOutOfBoundsException.
		byte ln1= dais.readByte();
		for (int i=0;i<(int)ln1;i++)
		{
			myLongData[i]=dais.readLong();
		}
		int ln2=dais.readInt();
		for(int i =0;i<ln2;i++)
		{
			fStoreIndexConnectionStatus status = new fStoreIndexConnectionStatus();
			status.readExternal(dais);
			// Entries are added to whatever the map already holds, so ids absent from the stream
			// survive and a duplicate id ends with the last status read.
			this.myConnectionStatus.put(status.getUniqueID(), status);
		}
	}

	public void writeExternal(fEventOutputStream daos) throws IOException 
	{
		daos.writeByte((byte) myLongData.length);
		for (long i : myLongData)
		{
			daos.writeLong(i);
		}
		// The lock keeps addConnection and clearConnections from changing the map between writing
		// the count and writing the entries; removeConnection does not take this lock.
		synchronized(myConnectionStatus)
		{
			daos.writeInt(this.myConnectionStatus.size());
			Iterator<fStoreIndexConnectionStatus> values = myConnectionStatus.values().iterator();
			while (values.hasNext())
			{
				values.next().writeExternal(daos);
			}
		}
	}

	public int getSize() 
	{
		return 1;
	}
	
	
	public boolean hasChanged() 
	{
		return this.hasChanged;
	}
	public void setChanged(boolean value)
	{
		if(hasChanged && !value)
		{
			super.setChanged();
			super.notifyObservers();
		}
		this.hasChanged=value;
	}
}
