/*
 * Publish event subclass whose read and write only delegate to nPublished, so its wire format is
 * the parent's; its own part is createInstance returning this type.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPublishRequest extends nPublished
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.12 $";
	
	public nEvent createInstance()
	{
		return new nPublishRequest();
	}
	
	
	public nPublishRequest()
	{
		
		
	}
	
	
	public nPublishRequest(boolean isReset)
	{
		super(isReset);
	}
	
	
	/**
	 * Delegates to the nPublished constructor that tags the event PUBLISH_REQUEST. As a result,
	 * nPublished's read and write skip the event id for this event.
	 */
	public nPublishRequest(long aAttributesId, byte[] aTag, byte[] aData, byte aType, fEventDictionary aDict, long aTtl, boolean persist, byte[] aSig)
	{
		super(aAttributesId, aTag, aData, aType, aDict, aTtl, persist, aSig);
	}
	
	
	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
	}
	
	
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
	}
	
}
