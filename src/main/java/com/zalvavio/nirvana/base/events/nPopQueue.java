/*
 * Holds a queue pop request or reply: selector, timeout, window and batch settings, delivery id,
 * and either one event or an array of events, on top of the parent's channel attribute fields.
 * performWrite appends its fields after the parent's, and performRead must read them in that same
 * order. The single event uses the stream's generic event codec, while array entries are written
 * and read as raw nPublished bodies. The connection, filter, absolute time and priority flag are
 * never serialized.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nPopQueue extends nCachedChannelAttributes
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.21 $";
	
	protected long myDeliveryId;
	
	protected long myTimeout;
	protected nPublished evt;
	protected nPublished[] evts;
	protected long myAbsoluteTime;
	protected fBaseConnection myCon;
	protected String mySelector;
	
	
	protected Object myFilter = null;
	/**
	 * The sign carries the infinite-window flag: a negative size means infinite, as set by
	 * setIsInfiniteWindow and decoded in performRead.
	 */
	protected int myWindowSize = 0;
	
	
	protected boolean maintainPriority;
	protected boolean infiniteWindow = false;
	
	protected int myBatchSize = 1;

	
	
	public nEvent createInstance() {return new nPopQueue();}
	
		
	public nPopQueue()
	{}
	
	
	public nPopQueue(nChannelAttributes aAtts, String aFilter)
	{
		super(nEventFactory.QUEUE_POP, aAtts.getUniqueId());
		mySelector = aFilter;
		evt = null;
	}
	
	public nPopQueue(long id, String aFilter)
	{
		super(nEventFactory.QUEUE_POP, id);
		mySelector = aFilter;
		evt = null;
	}
	
	
	public fBaseConnection getConnection()
	{
		return myCon;
	}
	
	
	public void setConnection(fBaseConnection aCon)
	{
		myCon = aCon;
	}
	
	
	public long getTimeout()
	{
		return myTimeout;
	}
	
	
	public String getSelector()
	{
		return mySelector;
	}
	
	
	public void setFilter( Object a) {
		myFilter = a;
	}
	
	
	public Object getFilter() {
		return myFilter;
	}
	
	
	public void setTimeout(long aTimeVal)
	{
		myTimeout = aTimeVal;
	}
	
	
	public void setAbsoluteTime(long aTimeSent)
	{
		myAbsoluteTime = aTimeSent;
	}
	
	
	public long getAbsoluteTime()
	{
		return myAbsoluteTime;
	}
	
	
	
	public long getDeliveryId()
	{
		return myDeliveryId;
	}
	public void setDeliveryId(long myDeliveryId) {
		this.myDeliveryId = myDeliveryId;
	}
	
	
	public void setEvent(nPublished aArray)
	{
		evt = aArray;
	}
	
	
	public nPublished[] getEvents()
	{
		return evts;
	}
	
	
	public void setEvents(nPublished[] aArray)
	{
		evts = aArray;
	}
	
	
	
	public nPublished getEvent()
	{
		return evt;
	}
	
	
	
	public int getWindowSize() {
		return myWindowSize;
	}
	public void setWindowSize(int windowSize) {
		this.myWindowSize = windowSize;
	}
	
	
	/**
	 * Flips the sign of myWindowSize only when the flag actually changes, so repeating a call with
	 * the same value does nothing. For example, size 10 becomes -10 when set to true and 10 again
	 * when set back to false. A size of 0 stays 0, so performRead decodes infiniteWindow as false.
	 */
	public void setIsInfiniteWindow(boolean iiw)
	{
		if(infiniteWindow != iiw) {
			infiniteWindow = iiw;
			myWindowSize = -myWindowSize;
		}
	}
	
	
	public boolean isInfiniteWindow()
	{
		return  infiniteWindow;
	}
	
	
	public boolean isMaintainPriority() {
		return maintainPriority;
	}


	public void setMaintainPriority(boolean maintainPriority) {
		this.maintainPriority = maintainPriority;
	}
	
	
	public int getBatchSize() {
		return myBatchSize;
	}


	public void setBatchSize(int batchSize) {
		this.myBatchSize = batchSize;
	}


	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		myTimeout = aStream.readLong();
		// Flag telling whether a single event follows; when it is false, evt keeps whatever value
		// it already had.
		boolean old = aStream.readBoolean();
		if (old)
			evt = (nPublished) aStream.readEvent();
		mySelector = aStream.readString();
		myWindowSize = aStream.readInt();
		// The flag is not sent on its own; it is rebuilt from the sign that setIsInfiniteWindow
		// gave the size.
		infiniteWindow = (myWindowSize < 0);
		myDeliveryId = aStream.readLong();
		myBatchSize = aStream.readInt();

		int array = aStream.readInt();
		// A negative count is rejected before anything is allocated. Zero leaves evts untouched,
		// matching performWrite, which writes 0 for a null array.
		if (array < 0)
		{
			throw new IOException("Invalid event count: " + array);
		}
		if (array != 0)
		{
			List<nPublished> list = new ArrayList<nPublished>();
			for (int i = 0; i < array; i++)
			{
				// Entries are read with readExternal into fresh nPublished objects whose id is set
				// to PUBLISHED first. This mirrors the writeExternal calls in performWrite instead
				// of going through readEvent.
				nPublished published = new nPublished();
				published.setId(nEventFactory.PUBLISHED);
				published.readExternal(aStream);
				list.add(published);
			}
			evts = list.toArray(new nPublished[list.size()]);
		}
	}
	
	
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeLong(myTimeout);
		if (evt == null)
		{
			aStream.writeBoolean(false);
		}
		else
		{
			aStream.writeBoolean(true);
			aStream.writeEvent(evt);
		}
		aStream.writeString(mySelector);
		aStream.writeInt(myWindowSize);
		aStream.writeLong(myDeliveryId);
		aStream.writeInt(myBatchSize);
		if (evts == null)
		{
			aStream.writeInt(0);
		}
		else
		{
			aStream.writeInt(evts.length);
			for (int i = 0; i < evts.length; i++)
			{
				evts[i].writeExternal(aStream);
			}
		}
	}
	
}
