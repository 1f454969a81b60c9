/*
 * Base for the file a durable manager writes longs into: it keeps the file name and leaves
 * opening, closing, destroying and positioned writes to subclasses.
 */
package com.zalvavio.nirvana.server.store.durable;

import java.io.IOException;

public abstract class nFileMapping
{
	protected final String myFileName;

	public nFileMapping(String name)
	{
		this.myFileName = name;
	}

	public abstract void openFile() throws IOException;

	public abstract boolean closeFile() throws IOException;

	public abstract void destroy();

	public abstract boolean isPersistent();

	public abstract void putLong(int fp, long l);


	public String getFileName()
	{
		return myFileName;
	}

}
