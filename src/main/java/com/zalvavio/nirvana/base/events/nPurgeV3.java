/*
 * Reads and writes a purge request in its own field layout without calling the parent's read or
 * write, and keeps the purge-joins flag false in every instance.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nPurgeV3 extends nPurge
{
	public nPurgeV3()
	{
		myPurgeJoinsFlag = false;
	}
	
	public nPurgeV3(nChannelAttributes attr, long startEID, long endEID, String selector, boolean purgeJoins)
	{
		super(attr, startEID, endEID, selector, purgeJoins);
		// The flag is cleared after the parent constructor stores the argument, so passing
		// purgeJoins as true still leaves it false.
		myPurgeJoinsFlag = false;
	}
	
	public nEvent createInstance() 
	{
		return new nPurgeV3();
	}
	
	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException 
	{
		// Fields are read in the order performWrite writes them: request id, channel attribute id,
		// start and end event ids, then selector; no purge-joins flag is on the wire.
		myUniqueRequestId = eis.readInt();
		myChannelAttributeId = eis.readLong();
		myStartEID = eis.readLong();
		myEndEID = eis.readLong();
		mySelector = eis.readString();
	}

	protected void performWrite(fEventOutputStream eos) throws IOException 
	{
		eos.writeInt(myUniqueRequestId);
		eos.writeLong(myChannelAttributeId);
		eos.writeLong(myStartEID);
		eos.writeLong(myEndEID);
		eos.writeString(mySelector);
	}

}
