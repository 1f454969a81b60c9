package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
	* A class for removing subscriptions on the server.
*/
public class nRemoveSub extends nCachedChannelAttributes
{
	/**
		* CVS Version Info
	*/
	public static String sClassVersion =  "$Name: not supported by cvs2svn $ - $Revision: 1.15 $";
	
	protected long myNameId;
	protected String myConnectionId;
	
	public nEvent createInstance() 
	{
		return new nRemoveSub();
	}

	/**
	* for externalise/internalise
	*/
	public nRemoveSub() 
	{
	}

	/**
	*coz this is used to remove a sub from the server
	*/
	public nRemoveSub(long channel_id, long nameId) 
	{
		// The connection id stays null until setConnectionId is called or performRead runs.
		super(nEventFactory.USER_UNSUBSCRIBE, channel_id);
		myNameId = nameId;
	}
	
	public nRemoveSub(long channel_id, long nameId, boolean isSendAndFail)
	{
		super(nEventFactory.USER_UNSUBSCRIBE, channel_id);
		myNameId = nameId;
		// sendOrFail is an inherited field. The other constructors leave it at its default.
		sendOrFail = isSendAndFail;
	}

	/**
	 * Copies the channel, name id and request id only. The connection id and sendOrFail are not
	 * copied.
	 */
	public nRemoveSub(nRemoveSub q) 
	{
		super(nEventFactory.USER_UNSUBSCRIBE, q.myChannelAttributeId);
		myNameId = q.myNameId;
		myUniqueRequestId = q.myUniqueRequestId;
	}
	
	public  String getConnectionId() 
	{
		return myConnectionId;
	}

	public void setConnectionId(String connId) 
	{
		myConnectionId = connId;
	}

	/**
	* Indicates whether this event is a synchronous event or not.
	* @return boolean true if this event requires a synchronous response.
	*/
	public boolean isSynchronous()
	{
		return isSync;
	}

	/**
	* This method sets the synchronous property of this event.
	*
	* @param sync The value to set the synchronous state to.
	*/
	public void setSynchronous(boolean sync)
	{
		isSync = sync;
	}

	/**
	* This method sets the nameId
	*/
	public void setNameId(long nameId)
	{
	 	myNameId = nameId;
	}

	public long getNameId()
	{
		return myNameId;
	}

	/**
	* Summarise the contents of this event in a String
	* @return representation of this event in String form
	*/
	public String toString()
	{
		// Shows only the connection id, which may be null.
		return "nRemoveSub : " + myConnectionId;
	}
	
	/**
	* internalize read method
	*/
	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		super.performRead(eis);
		myNameId = eis.readLong();
		// The connection id comes after the name id, mirroring performWrite.
		myConnectionId = eis.readString();
	}

	/**
	* externalize write method
	*/
	protected void performWrite(fEventOutputStream eos) throws IOException
	{
		super.performWrite(eos);
		eos.writeLong(myNameId);
		eos.writeString(myConnectionId);
	}


}
