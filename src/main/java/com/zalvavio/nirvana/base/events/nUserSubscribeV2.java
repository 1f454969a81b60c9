/*
 * A subscribe request with a shorter wire form than its parent. It writes the request id, channel
 * attribute id, EID, selector, name id and session id in that order. It has no flag byte and no
 * padding int, and it never calls the parent's read or write.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nUserSubscribeV2 extends nUserSubscribe  {

	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nUserSubscribe#createInstance()
	 */
	public nEvent createInstance() {
		// Returns a blank instance of this subclass rather than the parent, so an object filled by
		// performRead keeps this shorter layout.
		return new nUserSubscribeV2(); 
	}

	public nUserSubscribeV2() { 
	}	

	public nUserSubscribeV2(nChannelAttributes attributes, long id, String filter	, long nameId, long sessionId) 
        {
		// Purge requests are always off here, since this format has no field to carry them.
		super( attributes, id, filter, nameId, sessionId, false );
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nUserSubscribe#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException {
		// The read order must match performWrite exactly. The parent's reconnect, priority,
		// multicast and infinite-window flags are never read, so they keep their field defaults:
		// multicast true, the others false.
		this.myUniqueRequestId = in.readInt();
		this.myChannelAttributeId = in.readLong();

		myEID = in.readLong();
		mySelector = in.readString();
		myNameId = in.readLong();
		mySessionId = in.readLong();
	}

	protected void performWrite(fEventOutputStream out)	throws IOException {
		out.writeInt(this.myUniqueRequestId);
		out.writeLong(this.myChannelAttributeId);

		out.writeLong(myEID);
		out.writeString(mySelector);
		out.writeLong(myNameId);
		out.writeLong(mySessionId);
	}

}
