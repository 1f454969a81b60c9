/*
 * Published event carrying an event id on top of the base publish fields, plus in-memory extras: a
 * reference to another event, cached JSON renderings, a multicast flag and a request-id mapping.
 * The event id is written and read only when the type is not PUBLISH_REQUEST, so requests travel
 * without it. generateCache chooses between the released binary cache, the full form and the
 * client form, depending on the stream's factory version and compression support.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nPublished extends nBasePublishEvent
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.33 $";
	
	protected long myEID;
	private nPublished myReference;
	
	private byte[] myJSON;
	private byte[] myJSONOld;
	
	private boolean isMulticastDelivered;
	private int jsRequestIDMapping=0;
		
	public nEvent createInstance() {return new nPublished();}
	
	
	
	public nPublished()
	{
	
		
	}
	
	
	public nPublished(boolean isReset)
	{
		super(isReset);
	}
	
	
	public nPublished(long aAttributesId, byte[] aTag, byte[] aData, byte aType, fEventDictionary aDict, long aTtl, boolean persist, byte[] aSig)
	{
		super(nEventFactory.PUBLISH_REQUEST, aAttributesId, aTag, aData, aType, aDict, aTtl, persist, aSig);
	}
	
	
	public nPublished(int id, nPublished aEvent)
	{
		// Copies the source's fields and event id under a new type id; nPublishedJoin uses this
		// with PUBLISHED_JOIN.
		super(id, aEvent.getChannelAttributesId(), aEvent.getTag(), aEvent.getData(), aEvent.myType, aEvent.getDictionary(), aEvent.getTTL(), aEvent.isPersist,
		      aEvent.getSignature());
		myEID = aEvent.getEID();
		isTransient = aEvent.isTransient;
	}
	
	
	public nPublished(nPublished aPublishEvent)
	{
		// Turns another event into a PUBLISHED one whose id is -1 until setEID or setKey assigns
		// one.
		super(nEventFactory.PUBLISHED, aPublishEvent.getChannelAttributesId(), aPublishEvent.getTag(), aPublishEvent.getData(), aPublishEvent.myType,
		      aPublishEvent.getDictionary(), aPublishEvent.getTTL(), aPublishEvent.isPersist, aPublishEvent.getSignature());
		myEID = -1;
		isTransient = aPublishEvent.isTransient;
	}
	
	
	public void setReference(nPublished ref)
	{
		myReference = ref;
	}
	
	
	public nPublished getReference()
	{
		return myReference;
	}
	
	
	public boolean isMulticastDelivered() {
		return isMulticastDelivered;
	}

    public void setMulticastDelivered(boolean isMulticastDelivered) {
	  	this.isMulticastDelivered = isMulticastDelivered;
	}
	
	
	public void setKey(long aKey)
	{
		myEID = aKey;
	}
	
	@Override
	public boolean isSynchronous()
	{
		return false;
	}
	
	/**
	 * Set the ID of this event.
	 */
	public void setEID(long id)
	{
		setKey(id);
	}
	
	public long getKey()
	{
		return myEID;
	}
	
	public void setTag(byte[] tag)
	{
		this.myTag = tag;
	}
	
	/**
	 * Get the ID of this event
	 */
	public long getEID()
	{
		return getKey();
	}
	
	
	public void setJSON(byte[] json, boolean isOld) {
		// JSON is stored only while getCacheCount() is above 0; otherwise the call is ignored and
		// the previous value stays.
		if (getCacheCount() > 0)
			if (isOld)
				myJSONOld = json;
			else
				myJSON = json;
	}
	
	
	public void clearJSON() {
		myJSONOld = null;
		myJSON = null;
	}
	
	public byte[] getJSON(boolean isOld) {
		if (isOld)
			return myJSONOld;
		return myJSON;
	}
	
	
	@Override
	public void resetCache() {
		// Only the current JSON is dropped here; myJSONOld survives a cache reset and is cleared
		// only by clearJSON.
		super.resetCache();
		myJSON = null;
	}
	
	
	public void setJSRequestIDMapping(int jsRequestIDMapping)
	{
		this.jsRequestIDMapping = jsRequestIDMapping;
	}
	
	
	public int getJSRequestIDMapping()
	{
		return this.jsRequestIDMapping;
	}
	
	
	/**
	 * @throws IOException - any IO problem
	 * @throws ClassNotFoundException - class not found
	 */
	@Override
    protected void performRead(fEventInputStream aStream) throws IOException, ClassNotFoundException
	{
		super.performRead(aStream);
		// This condition must match the one in performWrite, or every later read would be off by
		// eight bytes.
		if (myId != nEventFactory.PUBLISH_REQUEST)
			myEID = aStream.readLong();
	}
	
	
	@Override
    protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		if (myId != nEventFactory.PUBLISH_REQUEST)
			aStream.writeLong(myEID);
	}
	
	@Override
	protected void performWriteToClient(fEventOutputStream aStream) throws IOException
	{
		super.performWriteToClient(aStream);
		if (myId != nEventFactory.PUBLISH_REQUEST)
			aStream.writeLong(myEID);
	}
	
	
	public void generateCache(fEventOutputStream aStream) throws IOException
	{
		byte[] cache = releaseCache();
		// With a factory version below 5, the released cache is not used: the full form goes out
		// via performWrite, followed by a zero int.
		if (cache != null && aStream.getFactory() != null && aStream.getFactory().getVersion() < 5) {
			this.performWrite(aStream);
			aStream.writeInt(0);
			return;
		}
		
		// Otherwise the cached bytes are copied as they are when the stream can compress binary.
		// In every other case the client form is written, again followed by a zero int; for
		// example, version 5 with no cache takes this client path.
		if (cache != null && aStream.canCompressBinary())
			aStream.write(cache);
		else
		{
			this.performWriteToClient(aStream);
			aStream.writeInt(0);
		}
	}
	
	
	protected nPublished(int id, nPublishRequest aEvent)
	{
		super(id, aEvent.getChannelAttributesId(), aEvent.getTag(), aEvent.getData(), aEvent.myType, aEvent.getDictionary(), 0, true,
		      aEvent.getSignature());
		myEID = -1;
	}
	
	
	public String toString()
	{
		return "Class nPublished: " + super.toString();
	}
	
}
