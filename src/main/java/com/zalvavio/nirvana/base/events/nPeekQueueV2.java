/*
 * Encodes and decodes a queue peek event in a fixed field order that begins with the request id
 * and channel attribute id, without calling the parent's read or write. After the scalar fields
 * and the filter string comes a count, then that many nested events. performRead and performWrite
 * must keep exactly the same order for the two sides to stay compatible.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nPeekQueueV2 extends nPeekQueue {
	
	@Override
	public nEvent createInstance()
	{
		return new nPeekQueueV2();
	}
	
	
	@Override
	protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException
	{
		myUniqueRequestId = stream.readInt();
		myChannelAttributeId = stream.readLong();
		this.myCurrentIdx = stream.readInt();
		this.myWindowSize = stream.readInt();
		this.hasMore = stream.readBoolean();
		myFilter = stream.readString();
		// A count of zero or less leaves myWindow as it was, so a window written as null comes
		// back unchanged rather than as an empty array.
		int readSize = stream.readInt();
		if(readSize > 0) {
			List<nPublished> window = new ArrayList<nPublished>();
			for(int i=0;i<readSize;i++) {
				window.add((nPublished)stream.readEvent());
			}
			myWindow = window.toArray(new nPublished[window.size()]);
		}
	}
	
	
	@Override
	protected void performWrite(fEventOutputStream stream) throws IOException
	{
		stream.writeInt(myUniqueRequestId);
		stream.writeLong(myChannelAttributeId);
		stream.writeInt(this.myCurrentIdx);
		stream.writeInt(this.myWindowSize);
		stream.writeBoolean(hasMore);
		stream.writeString(this.myFilter);
		if(myWindow == null) {
			stream.writeInt(0);
		} else {
			stream.writeInt(myWindow.length);
			for(int i=0;i<myWindow.length;i++) {
				stream.writeEvent(myWindow[i]);
			}
		}
	}
	
}
