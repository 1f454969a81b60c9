/*
 * Event with no payload that always reports itself deleted. Its read and write add no bytes, so it
 * fills a slot in a stream without carrying any data.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPlaceHolder extends nEvent
{
	@Override
	public boolean isDeleted()
	{
		return true;
	}
	
	@Override
	protected void performWrite(fEventOutputStream stream) throws IOException
	{
	}
	
	@Override
	protected void performRead(fEventInputStream stream) throws IOException, ClassNotFoundException
	{
	}
	
	@Override
	public nEvent createInstance()
	{
		return new nPlaceHolder();
	}
	
}
