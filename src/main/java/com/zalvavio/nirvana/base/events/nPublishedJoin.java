/*
 * Published event forwarded across joins, adding a hop count, join info bytes, a routable flag and
 * a remote id to the nPublished fields. Join info is kept both as bytes for writing and as a
 * string, resolved lazily through the shared static sMyJoinCache when one is set and by direct
 * conversion otherwise. create builds one from an existing event with a freshly copied dictionary
 * tied to a header, and getClone produces an editable copy.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;

import java.io.IOException;

public class nPublishedJoin extends nPublished
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.25 $";
	
	private int myHopCount;
	private byte[] myJoinInfo;
	private String myStrJoinInfo = null;
	
	private boolean isRoutable;
	private long myRemoteId;
	
	public static nJoinInfoCache sMyJoinCache = null;
		
	public nEvent createInstance() {return new nPublishedJoin();}

	
	public nPublishedJoin() 
	{	}
	
	
	public nPublishedJoin(nPublished aEvent,int hopCount,byte[] joinInfo, long remoteId, boolean isRoutable)
	{
		super(nEventFactory.PUBLISHED_JOIN,aEvent);
		
		myHopCount = hopCount;
		myJoinInfo = joinInfo;
		
		this.isRoutable = isRoutable;
		myRemoteId = remoteId;
	}
	
	
	public fBaseEvent getClone() 
	{
		try 
		{
			// The copy shares the join info byte array, while dictionary and header are copied
			// separately below so edits to the copy leave the original's alone. Any exception
			// makes the method return null.
			nPublishedJoin rtn = (nPublishedJoin)clone();
			rtn.isReadOnly = false;
			this.releaseCache();
			rtn.resetCache();
			if (myDictionary != null) 
			{
				fEventDictionary dict = new fEventDictionary();
				dict.copy(myDictionary, true);
				rtn.myDictionary = dict;
			}
			if (myHeader != null) 
			{
				rtn.myHeader = myHeader.getClone();
			}
			rtn.myUserObject = myUserObject;
			
			rtn.myHopCount = myHopCount;
			rtn.myJoinInfo = myJoinInfo;
			rtn.isRoutable = isRoutable;
			rtn.myRemoteId = myRemoteId;
			rtn.myEID = myEID;
			return rtn;
			
		} 
		catch (Exception e) 
		{
			return null;
		}
		
	}
	
	
	public void decrementHopCount() 
	{
		myHopCount--;
	}
	
	
	public void incrementHopCount() 
	{
		myHopCount++;
	}
	
	
	public int getHopCount() 
	{
		return myHopCount;
	}
	
	
	public String getJoinInfo() 
	{
		// The string is resolved on the first call and kept afterwards; performRead sets it
		// directly.
		if (myStrJoinInfo == null) 
		{
			myStrJoinInfo = getJoinFromCache(myJoinInfo);	
		}
		
		return myStrJoinInfo;
	}
	
	
	public long getRemoteID() 
	{
		return this.myRemoteId;
	}
	
	
	public boolean isRoutable() 
	{
		return this.isRoutable;
	}
	
	protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		
		myHopCount = aStream.readInt();
		// The string is resolved from the bytes read first, and the stored bytes are then rebuilt
		// from that string, so with a join cache present both hold the cached lookup.
		myStrJoinInfo = getJoinFromCache(aStream.readByteArray());
		myJoinInfo = fStringByteConverter.convert(myStrJoinInfo);


		this.isRoutable = aStream.readBoolean();
		this.myRemoteId = aStream.readLong();
	}
	
	
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWriteToClient(aStream);
		
		aStream.writeInt(myHopCount);
		aStream.writeByteArray(myJoinInfo);
        aStream.writeBoolean(this.isRoutable);
		aStream.writeLong(myRemoteId);
	}
	
	
	public void generateCache(fEventOutputStream aStream) throws IOException
	{
		byte[] cache = releaseCache();
		if (cache != null && aStream.canCompressBinary())
			aStream.write(cache);
		else
		{
			this.performWrite(aStream);
			aStream.writeInt(0);
		}
	}
	
	
	public static String getJoinFromCache(byte[] aJoin)
	{		
		if (sMyJoinCache != null)
			return sMyJoinCache.lookup(aJoin);
		return fStringByteConverter.convert(aJoin);
	}
	
	
	public void setHopCount(int aCount) 
	{
		myHopCount = aCount;
	}
	
	
	public static nPublishedJoin create(nPublished aEvent, int aHopcount, byte[] aJoinInfo, boolean isRoutable,nHeader aHeader) 
	{
		// The remote id is taken from the source event's EID.
		nPublishedJoin join = new nPublishedJoin(aEvent, aHopcount, aJoinInfo,aEvent.getEID(), isRoutable);
		join.setHeader(aHeader);
		fEventDictionary dict = new fEventDictionary();

		fEventDictionary tmpDict = aEvent.getDictionary();
		if(tmpDict != null) {
			dict.copy(tmpDict);
		}
	
		// A fresh dictionary is attached even when the source has none, so the returned event
		// always has a non-null dictionary set.
		dict.setMissingKeyHandler(aHeader);
		
		
		join.setDictionary(dict);
		
		return join;
	}
	
}
