/*
 * Reads and writes a delete-channel request as an int request id followed by channel attributes in
 * their V2 form, replacing the V4 parent's layout without calling it. Writing converts attributes
 * of any other class to V2 first and keeps the converted object in the event.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributesV2;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;

public class nDeleteChannelV2 extends nDeleteChannelV4
{

	public nEvent createInstance()
	{
		return new nDeleteChannelV2();
	}

	protected void performRead(fEventInputStream aEventStream) throws IOException, ClassNotFoundException
	{
		myUniqueRequestId = aEventStream.readInt();
		myChannelAttributes = new nChannelAttributesV2();
		myChannelAttributes.readExternal(aEventStream);
	}

	protected void performWrite(fEventOutputStream aEventStream) throws IOException
	{
		aEventStream.writeInt(myUniqueRequestId);
		try
		{
			// The converted object replaces the stored attributes, so later writes skip the
			// conversion.
			if (!(myChannelAttributes instanceof nChannelAttributesV2))
				myChannelAttributes = new nChannelAttributesV2(myChannelAttributes);
		}
		catch (nIllegalArgumentException e)
		{
		}
		myChannelAttributes.writeExternal(aEventStream);
	}

}
