package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An event output stream that writes a record into a chain of pages; getRecord hands out the head
 * page of the record written since the last call.
 */
public abstract class PagedOutputStream extends fEventOutputStream
{
	public PagedOutputStream(OutputStream anOutputStream) throws IOException
	{
		super(anOutputStream);
	}

	/**
	 * Completes the record written so far and starts a new one with the next write
	 * @return the head page of the record, or null if nothing was written
	 */
	public abstract fPage getRecord();
}
