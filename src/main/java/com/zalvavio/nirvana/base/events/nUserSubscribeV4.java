/*
 * A subscribe request using the same six-field layout as the V2 form, plus one trailing boolean
 * for the purge-request flag. It bypasses the parent's read and write, so the parent's mask byte
 * and padding int are not part of this format.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nUserSubscribeV4 extends nUserSubscribe  {
	public static String	sClassVersion		= "$Name: not supported by cvs2svn $ - $Revision: 1.1 $";

	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nUserSubscribe#createInstance()
	 */
	public nEvent createInstance() {
		return new nUserSubscribeV4(); 
	}

	public nUserSubscribeV4() { 
	}	

	public nUserSubscribeV4(nChannelAttributes attributes, long id, String filter	, long nameId, long sessionId,boolean purgeable) 
        {
		// The infinite-window flag is not taken here; the six-argument parent constructor leaves
		// it false.
		super( attributes, id, filter, nameId, sessionId, purgeable );
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nUserSubscribe#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException {
		// Fields are read in the order performWrite puts them. Reconnect, priority, multicast and
		// infinite-window are not carried, so after a read they hold their defaults.
		this.myUniqueRequestId = in.readInt();
		this.myChannelAttributeId = in.readLong();

		myEID = in.readLong();
		mySelector = in.readString();
		myNameId = in.readLong();
		mySessionId = in.readLong();
		// Purge is read as a whole boolean, not as bit 0x01 of the parent's mask.
		sendPurgeRequests = in.readBoolean();
		
	}

	protected void performWrite(fEventOutputStream out)	throws IOException {
		out.writeInt(this.myUniqueRequestId);
		out.writeLong(this.myChannelAttributeId);

		out.writeLong(myEID);
		out.writeString(mySelector);
		out.writeLong(myNameId);
		out.writeLong(mySessionId);
		out.writeBoolean(sendPurgeRequests);
	}

}
