/*
 * Event for a server disconnect that reports itself as synchronous and serialises only what its
 * parent writes.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nServerDisconnect extends nSynchronous
{
	public nServerDisconnect()
	{
		super(nEventFactory.SERVER_DISCONNECT);
	}
	
	/**
	 * The client state is held in memory only; performRead and performWrite do not carry it, so an
	 * instance that was read has it null.
	 */
	private nRemoteClientStateEvent myState;
	
	public nEvent createInstance()
	{
		return new nServerDisconnect();
	}

	protected void performRead(fEventInputStream eis) throws IOException, ClassNotFoundException
	{
		super.performRead(eis);
	}

	

	/* (non-Javadoc)
	 * @see com.zalvavio.nirvana.base.events.nEvent#isSynchronous()
	 */
	@Override
	public boolean isSynchronous()
	{
		// Returns true whatever isSync value was set or read.
		return true;
	}

	/**
	* externalise write method
	*/
	protected void performWrite(fEventOutputStream eos) throws IOException
	{
		super.performWrite(eos);
	}

	/**
	 * @param state the state to set
	 */
	public void setState(nRemoteClientStateEvent state) {
		myState = state;
	}

	/**
	 * @return the state
	 */
	public nRemoteClientStateEvent getState() {
		return myState;
	}
	
}
