/*
 * Shorter wire form of the queue pop event: only request id, channel attribute id, timeout, an
 * optional single event and the selector. It bypasses the parent's serialization entirely.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPopQueueV2 extends nPopQueue {
	
	@Override
	public nEvent createInstance()
	{
		return new nPopQueueV2();
	}
	
	
	@Override
	protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException
	{
		myUniqueRequestId = stream.readInt();
		myChannelAttributeId = stream.readLong();
		myTimeout = stream.readLong();
		boolean old = stream.readBoolean();
		if (old) evt = (nPublished) stream.readEvent();
		mySelector = stream.readString();
		// Fields this form does not carry are reset on read, to a window size of 0 and a delivery
		// id of -1.
		myWindowSize = 0;
		myDeliveryId = -1;
	}
	
	
	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		aStream.writeInt(myUniqueRequestId);
		aStream.writeLong(myChannelAttributeId);
		aStream.writeLong(myTimeout);
		if (evt == null) {
			aStream.writeBoolean(false);
		} else {
			aStream.writeBoolean(true);
			aStream.writeEvent(evt);
		}
		aStream.writeString(mySelector);
	}
	
}
