/*
 * Reads and writes a subscription removal in a shorter layout than its parent: request id, channel
 * attribute id and name id, without calling the parent's read or write.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nRemoveSubV4 extends nRemoveSub
{
	public nRemoveSubV4()
	{
		super();
	}
	
	public nEvent createInstance()
	{
		return new nRemoveSubV4();
	}
	
	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		myUniqueRequestId = eis.readInt();
		myChannelAttributeId = eis.readLong();
		myNameId = eis.readLong();
		// The connection id is not on the wire, so each read resets it to null.
		myConnectionId = null;
	}

	/**
	* externalize write method
	*/
	protected void performWrite(fEventOutputStream eos) throws IOException
	{
		eos.writeInt(myUniqueRequestId);
		eos.writeLong(myChannelAttributeId);
		eos.writeLong(myNameId);
	}
}
