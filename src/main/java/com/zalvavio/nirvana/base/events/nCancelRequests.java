/*
 * Cancel-requests event with the CLIENT_CANCEL_REQUESTS id and no fields of its own, so its wire
 * form is exactly what nSynchronous reads and writes. createInstance returns a fresh instance of
 * this class.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Cancel Request Event
 */
public class nCancelRequests extends nSynchronous
{
	/**
	 * Default constructor
	 */
	public nCancelRequests()
	{
		super(nEventFactory.CLIENT_CANCEL_REQUESTS);
	}

	/**
	 * @see com.zalvavio.foundation.events.fEvent#createInstance()
	 */
	public nEvent createInstance()
	{
		return new nCancelRequests();
	}
    /**
	 * @see com.zalvavio.foundation.base.fExternalizable#performWrite(fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream e) throws IOException
	{
		// Nothing is written after the superclass data. Any field added here must be read at the
		// same point in performRead.
		super.performWrite(e);
	}
	
	/**
	 * @see com.zalvavio.foundation.base.fExternalizable#performRead(fEventInputStream)
	 */
	protected void performRead(fEventInputStream e) throws IOException,ClassNotFoundException
	{
		super.performRead(e);
	}
}
