/*
 * Reads and writes a delete-channel request as an int request id followed by channel attributes in
 * their V4 form, replacing the parent's read and write rather than calling them.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributesV4;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;

public class nDeleteChannelV4 extends nDeleteChannel
{
	public nEvent createInstance()
	{
		return new nDeleteChannelV4();
	}

	
	protected void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
		// Fields must be read in the order performWrite emits them: the id first, then the
		// attributes.
		myUniqueRequestId = aEventStream.readInt();
		myChannelAttributes = new nChannelAttributesV4();
		myChannelAttributes.readExternal(aEventStream);
	}

	protected void performWrite(fEventOutputStream aEventStream) throws IOException
	{
		aEventStream.writeInt(myUniqueRequestId);
		try
		{
			// Attributes of any other class are converted once, and the result is kept in the
			// field for later writes.
			if (!(myChannelAttributes instanceof nChannelAttributesV4))
				myChannelAttributes = new nChannelAttributesV4(myChannelAttributes);
		}
		catch (nIllegalArgumentException e)
		{
		}
		myChannelAttributes.writeExternal(aEventStream);
	}
}
