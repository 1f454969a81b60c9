/*
 * Serializes a durable as a one-byte type tag followed by the durable's own externalized form.
 * Reading takes the tag first, creates the matching empty subclass, and lets that object read the
 * rest of the stream.
 */
package com.zalvavio.nirvana.server.store.durable;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.server.store.durable.indexed.serial.nSerialDurableImpl;
import com.zalvavio.nirvana.server.store.durable.indexed.shared.nSharedDurableImpl;

import java.io.IOException;

public class nDurableFactory {
	private static final byte sShared = 1;
	private static final byte sSharedQueue = 2;
	private static final byte sPriority = 3;
	private static final byte sExclusive = 4;
	private static final byte sSerial = 5;
	
	public static void writeExternal(nDurableImpl aDurable,fEventOutputStream out) throws IOException
	{
		// The first instanceof test that matches chooses the tag, so the order of the checks
		// decides which tag an object of a subclass gets.
		if(aDurable instanceof nSharedDurableImpl) out.writeByte(sShared);
		else if (aDurable instanceof nSharedDurableQueueImpl) out.writeByte(sSharedQueue);
		else if (aDurable instanceof nExclusiveDurableImpl) out.writeByte(sExclusive);
		else if (aDurable instanceof nPriorityDurableImpl) out.writeByte(sPriority);
		else if (aDurable instanceof nSerialDurableImpl) out.writeByte(sSerial);
		aDurable.writeExternal(out);	
	}
	
	public static nDurableImpl readExternal(fEventInputStream in)  throws IOException, ClassNotFoundException
	{
		nDurableImpl aDurable = null;
		// The tag must be one of the constants written above; an unknown tag leaves aDurable null,
		// so nothing more is read and null is returned.
		switch(in.readByte())
		{
		case sShared:
			aDurable = new nSharedDurableImpl();
			break;
		case sSharedQueue:
			aDurable = new nSharedDurableQueueImpl();
			break;
		case sPriority:
			aDurable = new nPriorityDurableImpl();
			break;
		case sExclusive:
			aDurable = new nExclusiveDurableImpl();
			break;
		case sSerial:
			aDurable = new nSerialDurableImpl();
			break;
		}
		if(aDurable!=null)
		{
			aDurable.readExternal(in);
		}
		return aDurable;
	}
}
