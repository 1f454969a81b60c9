/*
 * Tracks one connection's counters: last read and ack times, unacknowledged depth, acked and
 * rolled counts, window size and sync mode. All of them are slots of a single long array, so they
 * serialize and compare as a block. writeExternal and readExternal move the connection id, then
 * the slot count, then the slots; update copies the slots from another status, and changes tells
 * whether any slot differs. Observers are notified when setChanged moves the changed flag from
 * true to false.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Date;
import java.util.Observable;

/**
 * This class is used to abstract 
 * out the details and status about a 
 * connection within a {@link fStoreIndexStatus}
 *
 */
public class fStoreIndexConnectionStatus extends Observable implements fExternalable
{
	/**
	 * The array is sized 7 to hold slots 0 to 6, and serialization writes all of them in this
	 * index order.
	 */
	private static final byte sLastRead=0;
	private static final byte sLastAck=1;
	private static final byte sTranSize=2;
	private static final byte sEventsAck=3;
	private static final byte sEventsRolled=4;
	private static final byte sWindowSize=5;
	private static final byte sSyncOrAsync=6;
	private String myConId;
	
	private final long[] myLongData = new long[7];
	private boolean hasChanged=true;

	public fStoreIndexConnectionStatus()
	{
		super();
	}
	public fStoreIndexConnectionStatus(String conid)
	{
		myConId=conid;
		// The id constructor stamps both times with the current time. The no-arg form, used by
		// fStoreIndexStatus before readExternal, leaves them at 0 and the id null.
		myLongData[sLastRead]=fTimer.currentTimeMillis();
		myLongData[sLastAck]=fTimer.currentTimeMillis();
	}
	/**
	 * {@inheritDoc}
	 */
	public String toString() 
	{
		StringBuffer string = new StringBuffer();
		string.append("Connection:");
		string.append(myConId);
		string.append(" LastRead:");
		string.append(new Date(myLongData[sLastRead]));
		string.append(" LastAck:");
		string.append(new Date(myLongData[sLastAck]));
		string.append(" UnAcked:");
		string.append(myLongData[sTranSize]);
		string.append(" Acked:");
		string.append(myLongData[sEventsAck]);
		string.append(" Rolled:");
		string.append(myLongData[sEventsRolled]);
		string.append(" WindowSize:");
		string.append(myLongData[sWindowSize]);
		string.append(" Async:");
		string.append((myLongData[sSyncOrAsync]==1));
		return string.toString();
	}

	public String getUniqueID()
	{
		return this.myConId;
	}
	
	public long getLastRead()
	{
		return this.myLongData[sLastRead];
	}

	public long getLastAck()
	{
		return this.myLongData[sLastAck];
	}

	public long getTransactionDepth()
	{
		return this.myLongData[sTranSize];
	}

	public long getEventsAcked()
	{
		return this.myLongData[sEventsAck];
	}	

	public long getEventsRolled()
	{
		return this.myLongData[sEventsRolled];
	}	

	public int getWindowSize()
	{
		return (int) this.myLongData[sWindowSize];
	}

	public boolean isAsync() 
	{
		return this.myLongData[sSyncOrAsync]==1;
	}	
	
	public void setAsync(boolean async) 
	{
		// Stored as 1 or 0 so the flag fits the long array; isAsync treats any value other than 1
		// as sync.
		this.myLongData[sSyncOrAsync]=(async)?1:0;
	}	
	
	public void setLastRead(long date) 
	{
		this.myLongData[sLastRead]=date;
	}
	
	public void setLastAck(long date) 
	{
		this.myLongData[sLastAck]=date;
	}
	
	public void setTransactionDepth(long size) 
	{
		this.myLongData[sTranSize]=size;
	}
	
	public void setEventsAcked(long size) 
	{
		this.myLongData[sEventsAck]=size;
	}
	
	public void setEventsRolled(long size) 
	{
		this.myLongData[sEventsRolled]=size;
	}	
	

	public void setWindowSize(int size) 
	{
		this.myLongData[sWindowSize]=size;
	}	
	
	public void incrementEventsRolled() 
	{
		this.myLongData[sEventsRolled]++;
	}	
	
	public void incrementEventsAcked() 
	{
		this.myLongData[sEventsAck]++;
	}		
	
	public void readExternal(fEventInputStream dais) throws IOException, ClassNotFoundException
	{
		myConId=dais.readString();
		// Reads as many slots as the stream states. Fewer than 7 leaves the remaining slots at
		// their current values, and more than 7 throws ArrayIndexOutOfBoundsException.
		byte size=dais.readByte();
		for (int i=0;i<(int)size;i++)
		{
			myLongData[i]=dais.readLong();
		}
		
	}

	public void writeExternal(fEventOutputStream daos) throws IOException 
	{
		daos.writeString(myConId);
		daos.writeByte((byte) myLongData.length);
		for (long i : myLongData)
		{
			daos.writeLong(i);
		}
	}
	
	public boolean hasChanged() 
	{
		return this.hasChanged;
	}
	public void setChanged(boolean value) 
	{
		// Notifies only on the true-to-false transition. Since hasChanged starts true, the first
		// setChanged(false) notifies, and later calls do nothing until setChanged(true) is called
		// again.
		if(hasChanged && !value)
		{
			super.setChanged();
			super.notifyObservers();
		}
		this.hasChanged=value;
	}
	public void update(fStoreIndexConnectionStatus status)
	{
	    // Copies the counters but not the connection id, so this status keeps its own identity.
	    System.arraycopy(status.myLongData, 0, myLongData, 0, myLongData.length);
	}
	/**
	 * Compares slot by slot and stops at the first difference; the connection ids are not
	 * compared.
	 */
	public boolean changes(fStoreIndexConnectionStatus status)
	{
		for(int i =0;i<myLongData.length;i++ )
		{
			if(myLongData[i]!=status.myLongData[i])
			{
				return true;
			}
		}
		return false;
	}
}
