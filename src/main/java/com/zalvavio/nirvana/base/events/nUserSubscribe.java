package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Subscribe request event. performWrite and performRead must handle the same fields in the same
 * order, because the stream carries no field tags.
 */
public class nUserSubscribe extends nCachedChannelAttributes
{
	public static String	sClassVersion		= "$Name: not supported by cvs2svn $ - $Revision: 1.22 $";
	protected String mySelector;
	protected long myEID;
	protected boolean isSynchronous = true;
	protected boolean sendPurgeRequests = false;
	protected boolean isReconnect = false;
	protected boolean maintainPriority = false;
	protected boolean useMulticast = true;
	protected long myNameId;
	protected long mySessionId;
	protected fBaseConnection mySubConnection;
	private boolean infiniteWindow = false;
	private boolean wasProcessed = false;
/**
 * @return an instance of the nUserSubscribe object
 **/

	public nEvent createInstance()
	{
		return new nUserSubscribe(); 
	}

	public nUserSubscribe()
	{
	}

/**
 * @param attributes - attributes of the channel to subscribe to
 * @param filter - the selection grammar to use
 **/

	public nUserSubscribe(nChannelAttributes attributes, long id, String filter	, long nameId, long sessionId, boolean sendPurgeRequests)
	{
		this(attributes, id, filter, nameId, sessionId, sendPurgeRequests, false);
	}
	
	/**
	 * @param attributes - attributes of the channel to subscribe to
	 * @param filter - the selection grammar to use
	 **/
	public nUserSubscribe(nChannelAttributes attributes, long id, String filter	, long nameId, long sessionId, boolean sendPurgeRequests, boolean infiniteWindow)
	{
		// Event type 12 is fixed for every constructor here. V2 and V4 inherit it through these
		// constructors.
		super( nEventFactory.USER_SUBSCRIBE, attributes.getUniqueId() );
		mySelector = filter;
		myEID = id;
		myNameId = nameId;
		mySessionId = sessionId;
		this.sendPurgeRequests = sendPurgeRequests;
		this.infiniteWindow = infiniteWindow;
	}

	
	public nUserSubscribe(long aChannelAttributeId, long id, String filter	, long nameId, long sessionId, boolean sendPurgeRequests)
	{
		super( nEventFactory.USER_SUBSCRIBE, aChannelAttributeId );
		mySelector = filter;
		myEID = id;
		myNameId = nameId;
		mySessionId = sessionId;
		this.sendPurgeRequests = sendPurgeRequests;
	}

	
	/**
	 * Copies the selector, the ids, the purge and synchronous flags and the request id. The
	 * reconnect, priority, multicast and infinite-window flags and the sub connection keep their
	 * field defaults instead of the source's values.
	 */
	public nUserSubscribe(nUserSubscribe another)
	{
		super( nEventFactory.USER_SUBSCRIBE, another.myChannelAttributeId );
		this.mySelector = another.mySelector;
		myEID = another.myEID;
		myNameId = another.myNameId;
		mySessionId = another.mySessionId;
		this.sendPurgeRequests = another.sendPurgeRequests;
		isSynchronous = another.isSynchronous;
		myUniqueRequestId = another.myUniqueRequestId;
	}
	
	public boolean isInfiniteWindow() {
		return infiniteWindow;
	}

	public void setInfiniteWindow(boolean infiniteWindow) {
		this.infiniteWindow = infiniteWindow;
	}
	
	public void setProcessed() {
		this.wasProcessed = true;
	}
	
	public boolean wasProcessed() {
		return this.wasProcessed;
	}

	public fBaseConnection getSubConnection()
	{
		return mySubConnection;
	}

	public void setSubConnection( fBaseConnection connection)
	{
		mySubConnection = connection;
	}	

	public long getEID()
	{
		return myEID;
	}

	public void setEID( long id )
	{
		myEID = id;
	}

	public long getNameId()
	{
		return myNameId;
	}

	public void setNameId( long value )
	{
		myNameId = value;
	}

	public long getSessionId()
	{
		return mySessionId;
	}

	public void setSessionId( long value )
	{
		mySessionId = value;
	}

	public String getSelector()
	{
		// A null selector is replaced by "" in the field itself, so later reads see "" too.
		if( mySelector == null)
			mySelector = "";
		
		return mySelector;
	}

	public void setSynchronous( boolean synch )
	{
		isSynchronous = synch;
	}

	public boolean isSynchronous()
	{
		return isSynchronous;
	}

	public boolean sendPurge()
	{
		return sendPurgeRequests;
	}

	/**
	* returns a boolean indicating whether this subscription was a result of a reconnect
	*
	* @return boolean indicating if this subscribe request is from a channel reconnect
	*/
	public boolean isReconnect()
	{
		return isReconnect;
	}

	/**
	* Sets a boolean indicating whether this subscription was a result of a reconnect
	*
	* @param problem boolean indicating if this subscribe request is from a channel reconnect
	*/
	public void setReconnect( boolean problem )
	{
		isReconnect = problem;
	}
	
	/**
	 * @return isMaintainPriority
	 */
	public boolean isMaintainPriority()
	{
		return maintainPriority;
	}

	public void setMaintainPriority( boolean maintainPriority )
	{
		this.maintainPriority = maintainPriority;
	}

	/**
	 * @return useMulticast
	 */
	public boolean isUseMulticast()
	{
		return useMulticast;
	}

	public void setUseMulticast( boolean useMulti )
	{
		useMulticast = useMulti;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nCachedChannelAttributes#performRead(com.zalvavio.foundation.io.fEventInputStream)
	 */
	protected void performRead(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		// The order must match performWrite: base fields, EID, selector, name id, session id, one
		// flag byte, then a 4-byte reserved int.
		super.performRead(in);
		myEID = in.readLong();
		mySelector = in.readString();
		myNameId = in.readLong();
		mySessionId = in.readLong();
		
		// Pull out some flags with a BitMask
		long mask = in.readByte();
		// Bit layout: 0x01 purge, 0x02 reconnect, 0x04 priority, 0x08 multicast, 0x10 infinite
		// window. Higher bits are ignored, and the int that follows is read only to keep the
		// stream aligned.
		sendPurgeRequests = 	(mask & 0x01) != 0;
		isReconnect       = 	(mask & 0x02) != 0;
		maintainPriority  = 	(mask & 0x04) != 0;
		useMulticast 	  = 	(mask & 0x08) != 0;
		infiniteWindow 	  =		(mask & 0x10) != 0;
		
		// Padding reserved for more flags
		in.readInt();
		
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nCachedChannelAttributes#performWrite(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		// Any change here needs the same change in performRead, or every later field is read from
		// the wrong offset.
		super.performWrite(out);
		out.writeLong(myEID);
		out.writeString(mySelector);
		out.writeLong(myNameId);
		out.writeLong(mySessionId);

		// Encode the flags into a BitMask		
		byte mask =	0;
		// Each flag adds a distinct power of two, so += acts as OR. For example, purge plus
		// multicast gives 1 + 8 = 9 (0x09), and the largest value, 31, fits in a byte.
		if (sendPurgeRequests) mask += 1; 
		if (isReconnect)       mask += 2;
		if (maintainPriority)  mask += 4;
		if (useMulticast)	   mask += 8;
		if (infiniteWindow)	   mask += 16;
		
		// Write out the byte 
		out.writeByte(mask);
		
		/*
		 * Write extra space for more flags 
		 */
		out.writeInt(0);

	}

}
