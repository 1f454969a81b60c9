/*
 * Browses a queue window without removing events, as event 35. It carries the current index, the
 * window size, a more-available flag, a filter string and an optional array of published events.
 * performWrite sends these in that order, with the array as a count followed by each event written
 * through writeEvent. mySubConnection is held only locally and is never serialized.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nPeekQueue extends nCachedChannelAttributes
{
	protected nPublished[] myWindow;
	protected int myCurrentIdx;
	protected int myWindowSize;
	protected boolean hasMore;
	protected String myFilter;
	protected fBaseConnection mySubConnection;

	public nPeekQueue()
	{
	}

	public nPeekQueue(nChannelAttributes myAttributes, int idx, int size, boolean more, String filter)
	{
		super(35, myAttributes.getUniqueId());

		myCurrentIdx = idx;
		myWindowSize = size;
		hasMore = more;
		myFilter = filter;
	}

	public nEvent createInstance()
	{
		return new nPeekQueue();
	}

	public boolean hasMore()
	{
		return hasMore;
	}

	public int getIndex()
	{
		return myCurrentIdx;
	}

	public void setIndex(int idx)
	{
		myCurrentIdx = idx;
	}

	public int getWindowSize()
	{
		return myWindowSize;
	}

	public void setWindowSize(int siz)
	{
		myWindowSize = siz;
	}

	public void setHasMore(boolean more)
	{
		hasMore = more;
	}

	public String getSelector()
	{
		return myFilter;
	}

	public nPublished[] getWindow()
	{
		return myWindow;
	}

	public void setWindow(nPublished[] d)
	{
		myWindow = d;
	}

	protected void performRead(fEventInputStream dis) throws IOException
	{
		super.performRead(dis);
		myCurrentIdx = dis.readInt();
		myWindowSize = dis.readInt();
		hasMore = dis.readBoolean();
		// Read as the filter; performWrite sends the same value through getSelector.
		myFilter = dis.readString();

		int size = dis.readInt();

		// A count of zero or less leaves myWindow untouched, which is null on an instance from
		// createInstance.
		if (size > 0)
		{
			List<nPublished> window = new ArrayList<nPublished>();

			for (int i = 0; i < size; i++)
			{
				// Each element is read as a full event and cast, so anything that is not an
				// nPublished raises ClassCastException.
				window.add((nPublished) dis.readEvent());
			}
			myWindow = window.toArray(new nPublished[window.size()]);
		}
	}

	protected void performWrite(fEventOutputStream dos) throws IOException
	{
		super.performWrite(dos);
		// The order here must match performRead: index, window size, more flag, filter, count,
		// then events.
		dos.writeInt(getIndex());
		dos.writeInt(getWindowSize());
		dos.writeBoolean(hasMore());
		dos.writeString(getSelector());
		if (myWindow == null)
		{
			dos.writeInt(0);
		}
		else
		{
			dos.writeInt(myWindow.length);

			for (int i = 0; i < myWindow.length; i++)
			{
				dos.writeEvent(myWindow[i]);
			}
		}
	}

	public fBaseConnection getSubConnection()
	{
		return mySubConnection;
	}

	public void setSubConnection(fBaseConnection subConnection)
	{
		mySubConnection = subConnection;
	}
}
