package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
	* The remote client state event, carrying a client's connected or disconnected state
*/
public class nRemoteClientStateEvent extends nEvent
{	
	/**
	 * This is created once and final. performRead fills this same instance rather than replacing
	 * it.
	 */
	private final fEventDictionary myData = new fEventDictionary();
	public static final int CONNECTED = 1;
	public static final int DISCONNECTED = 2;
		
	/**
	 * Held as a long although CONNECTED and DISCONNECTED are ints. setState accepts any value.
	 */
	private long myState;

	/**
		* Coz this is used to instantiate the event.
	*/
	public nEvent createInstance() 
	{
		return new nRemoteClientStateEvent();
	}

		/**
		* For internalize/externalize.
	*/
	public nRemoteClientStateEvent()
	{
		super(nEventFactory.REMOTE_CLIENT_STATE);
	}

	/**
	 * @param state the state to set
	 */
	public void setState(long state) 
	{
		myState = state;
	}

	/**
	 * @return the state
	 */
	public long getState() 
	{
		return myState;
	}

	/**
	* @return the dictionnary
	*/
	public fEventDictionary getDictionary()
	{
		return myData;
	}
		
	/**
		* internalise read method
	*/
	public void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		// Does not call the parent's read. The layout is the state long followed by the
		// dictionary, and it must match performWrite.
		myState = eis.readLong();
		myData.readExternal(eis);
	}

	/**
		* externalise write method
	*/
	public void performWrite(fEventOutputStream eos) throws IOException
	{
		eos.writeLong(myState);
		myData.writeExternal(eos);
	}
	
}
