/*
 * Mapping for non-persistent managers: every operation does nothing, and both closeFile and
 * isPersistent return false, so the manager's saveState returns at once.
 */
package com.zalvavio.nirvana.server.store.durable;

import java.io.IOException;

public class nNonPersistentFileMapping extends nFileMapping
{

	public nNonPersistentFileMapping(String name)
	{
		super(name);
	}
	
	
	@Override
	public void openFile() throws IOException
	{	
	}

	@Override
	public boolean closeFile() throws IOException
	{
		return false;
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public boolean isPersistent()
	{	
		return false;
	}

	@Override
	public void putLong(int fp, long l)
	{
	}
	
}
