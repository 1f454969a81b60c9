package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.client.nEventProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Base of the publish events. It holds the tag, data, dictionary, header and signature, and writes
 * them in one of two layouts: a flag-byte layout marked by bit 0x80, or an old layout used for
 * stream factories below version 5.
 */
public abstract class nBasePublishEvent extends nEvent
{
	/**
	 *  Contains the version information
	 */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.75 $";
	/**
	 * flag bit signifying the event is a Document Object 
	 */
    public static final byte sIsDom = 0x01;
	/**
	 * flag bit signifying the event wants timeoutes
	 */
	public static final byte sIsTimeOuts = 0x02;
	/**
	 * flag bit signifying the event has a signature
	 */
	public static final byte sHasSignature = 0x08;

	private String myStringTag;
	protected transient boolean isReadOnly=false;

	protected byte myType;
	protected byte[] myData;
	protected byte[] myTag;
	protected byte[] mySignature;
	protected boolean oldFormat;
	protected boolean isPersist;
	protected boolean isTransient;
	protected boolean isEndOfChannel;
	protected boolean myIsDDD;
	protected long myChannelAttribId;
	protected long myTTL;
	protected fEventDictionary myOldDictionary;
	protected nHeader myHeader;
    protected transient Object myUserObject;
    protected transient byte[] myResourceAlias;
	
    
	/**
	 * Default constructor
	 */
	public nBasePublishEvent()
	{
		// These defaults apply before performRead fills the fields. A new instance is persistent
		// and end-of-channel unless the stream says otherwise.
		oldFormat = false;
		myTTL = 0;
		isPersist = true;
		isTransient = false;
		isEndOfChannel = true;
		myUserObject = null;
	}

    /**
     * Constructor that indicates old format or not.
     * @param oldF - whether it is old format or not
     */
    public nBasePublishEvent(boolean oldF)
    {
        // Passing true makes performRead treat every first byte as the old-format dictionary flag,
        // even when bit 0x80 is set.
        oldFormat = oldF;
        myTTL = 0;
        isPersist = true;
        isTransient = false;
        isEndOfChannel = true;
        myUserObject = null;
    }
	/**
	 * Constructor used by the Publish sub-classes
	 * @param id 				- the event id
	 * @param channelAttributes - the id for the current Channel Attributes
	 * @param tag				- the tag (identifier) of the event (can be null)
	 * @param buffer 			- the data part of the event
	 * @param type 				- the type of event
	 * @param dictionary 		- the Event Dictionary 
	 * @param ttl 				- the time to live for the event (can be 0)
	 * @param persist			- the persist flag of the event
	 * @param signature 		- the signature for the event
	 */
	public nBasePublishEvent( int id, long channelAttributes, byte[] tag,byte[] buffer, byte type, fEventDictionary dictionary, long ttl, boolean persist, byte[] signature)
	{
		// Unlike the no-argument constructors, this one never sets isEndOfChannel, so it stays
		// false.
		super(id);
		myChannelAttribId = channelAttributes;
		myData		   = buffer;
		myTag          = tag;
		myDictionary   = dictionary;
		myType         = type;
		myTTL          = ttl;
		isPersist      = persist;
		mySignature    = signature;
		oldFormat      = false;
		myUserObject   = null;
	}

	/**
	 * Constructor used by the Publish sub-classes
	 * @param id 				- the event id
	 * @param channelAttributes - the id for the current Channel Attributes
	 * @param tag				- the tag (identifier)
	 * @param buffer 			- the data part of the event
	 * @param type 				- the type of event
	 * @param dictionary 		- the Event Dictionary 
	 * @param ttl 				- the time to live for the event (can be 0)
	 * @param persist			- the persist flag of the event
	 * @param signature 		- the signature for the event
	 * @param isDDD				- the delivery flag
	 */
	public nBasePublishEvent( int id, long channelAttributes, byte[] tag,byte[] buffer, byte type, fEventDictionary dictionary, long ttl, boolean persist, byte[] signature, boolean isDDD)
	{
		super(id);
		myChannelAttribId = channelAttributes;
		myData		   = buffer;
		myTag          = tag;
		myDictionary   = dictionary;
		myType         = type;
		myTTL          = ttl;
		isPersist      = persist;
		mySignature    = signature;
		oldFormat      = false;
		myUserObject   = null;
        myIsDDD        = isDDD;		
	}

	/**
	 * Disables modification of this instance to be enforced. This works only if you enable the nRuntime.sEnforceReadOnly
	 * @param isreadonly - whether this event is read only 
	 */
	public void setReadOnly(boolean isreadonly)
	{
		// Without nRuntime.sEnforceReadOnly the call does nothing. The read-only state of the
		// dictionary and header is then left unchanged too.
		if (nRuntime.sEnforceReadOnly)
		{
			isReadOnly=isreadonly;
			if (myDictionary!=null) myDictionary.setReadOnly(isreadonly);
			if (myHeader!=null) myHeader.setReadOnly(isreadonly);
		}
	}	 

	/**
	 * @return true if this is the last event for the channel 
	 */
	public boolean isEndOfChannel()
	{
		return isEndOfChannel;
	}
	/**
	 * Sets the flags for the last event for the channel 
	 * @param flag - whether this event is end of channel 
	 */
	public void setEndOfChannel(boolean flag)
	{
		isEndOfChannel=flag;
	}
	/**
	 * @see com.zalvavio.foundation.base.fDestroyable#getSize()
	 */
	public int getSize()
	{
		// The estimate is a fixed 20 plus the tag and data lengths. For example, a 5-byte tag and
		// 100 bytes of data give 125. The dictionary and header are not counted.
		int size = 20;
		if (myTag != null) size+= myTag.length;
		if (myData!=null) size+= myData.length;
		return size;
	}
	/**
	 * the event dictionary or null--NO CLONE DO NOT ALTER
	 * @return <code>fEventDictionary</code> dictionary of the event
	 */
	public fEventDictionary getDictionary()
	{
		return myDictionary;
	}
	/**
	 * Sets the dictionary for the event
	 * @param dict - the dictionary to set on the event 
	 */
	public void setDictionary(fEventDictionary dict)
	{
		myDictionary=dict;
	}
	/**
	 * Gets the dictionary representation of the header
	 * @return the dictionary representation of the header
	 */
	public fEventDictionary getHeaderDictionary()
	{
		if (myHeader!=null)
		{
			return myHeader.getDictionary();
		}
		return null;
	}
    /**
     * Returns the user object
     * @return the user object
     */
    public Object getUserObject()
    {
        return myUserObject;
    }

    /**
     * Stores a user object the will follow the event around.
     * @param obj the object to store
     */
    public void setUserObject(Object obj)
    {
    	// When read-only, the change is logged. It throws only if fRuntime.sThrowErrorOnReadOnly
    	// is set; otherwise the value is still assigned below.
    	if (isReadOnly) 
    	{
    		fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
    		if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
    	}
        myUserObject=obj;
    }

	/**
	 * the channel attributes id 
	 * @return long - the channel attributes id
	 */
	 public long getChannelAttributesId()
	 {
	 	return myChannelAttribId;
	 }
	 /**
	  * Gets the tag (identifier) on the event
	  * @return the tag  or null--NO CLONE DO NOT ALTER
	  */
	 public byte[] getTag()
	 {
	 	return myTag;
	 }
	 
	 /**
	  * Gets the data from the event
	  * @return byte[] the data from the event or null--NO CLONE DO NOT ALTER
	  */
	 public byte[] getData()
	 {
	 	return myData;
	 }
	 /**
	  * Sets the data from the event
	  * @param data - the data for the event
	  */
	 public void setData(byte[] data)
	 {
	    if (isReadOnly) 
	    {
	    	fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
	    	if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
	    }
		 myData = data;
	 }
		/**
		 * Indentifies if the data part of the event is a DOM
		 * @return boolean - if the data part of the event is a DOM, else false
		 */
	public boolean isDom()
	{
		return ((myType&sIsDom)!=0);
	}
		/**
		 * Indentifies if the event wants timeoutes
		 * @return boolean - if the event wants timeoutes, else false
		 */
	public boolean isTimeOuts()
	{
		return ((myType&sIsTimeOuts)!=0);
	}
	 /**
	  * Returns the Time to Live of the event.
	  * This defines how long the event is valid for after publication (i.e. if the TTL passes before 
	  * it is collected, it is expired and is never delivered).
	  * @return long the number of milliseconds after publication on which the event is still valid 
	  */
	 public long getTTL()
	 {
		 return myTTL;
	 }
	 
	 /**
	  * Sets the Time to Live for the event.
	  * This defines how long the event is valid for after publication (i.e. if the TTL passes before 
	  * it is collected, it is expired and is never delivered).
	  * @param ttl the number of milliseconds after publication on which the event is still valid 
	  */
	 public void setTTL(long ttl)
	 {
    	if (isReadOnly) 
    	{
    		fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
    		if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
    	}
		 myTTL = ttl;
	 }   

     /**
      * Returns the signature of the event
      * @return the signature for the event or null if not set
      */
     public byte[] getSignature()
     {
     	return mySignature;
     }

	 /**
	  * Determines if the event will persist to secondary storage  
	  * @return if the event is persisted onto the storage
	  */
	 public boolean isPersistant()
	 {
		 return isPersist;
	 }
	 
	 /**
	  * Determines if the event will persist to secondary storage  
	  * @param per will persist if true, else false
	  */
	 public void setPersistant(boolean per)
	 {
    	if (isReadOnly) 
    	{
    		fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
    		if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
    	}
		 isPersist = per;
	 }

    /**
     * Returns whether the event was originally from a transient channel
     * @return <code>true</code> if it <i>was</i> originally from a transient channel
     */
	public boolean isTransient()
	{
		return isTransient;
	}
	/**
     * Sets the transient flag if the event was originally from a transient channel
     * @param trans will be transient if true, else false
     */
	public void setTransient(boolean trans)
	{
		isTransient=trans;
	}

    /**
     * Gets whether the event is a Defer Demote Destroy Event
     * @return <code>true</code> if it is a DDD event
     */
    public boolean isDDD()
    {
        return myIsDDD;
    }
        
    /**
     * Sets whether the event is a Defer Demote Destroy Event
     * @param isddd whether the event is a DDD
     */
    public void setIsDDD(boolean isddd)
    {
    	if (isReadOnly) 
    	{
    		fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
    		if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
    	}
        myIsDDD = isddd;
    }

    /**
     * Sets the channel attribute id
     * @param id the id of the channel attribute
     */
    public void setChannelAttributesId(long id)
    {
        myChannelAttribId = id;
    }
    
    /**
     * Set the identifier field as a byte array
     * @param resource the resource alias identifier as a byte array
     */    
    public void setResourceAlias(byte[] resource)
    {
        myResourceAlias = resource;
    }
    
    /**
     * Get the identifier field as a byte array
     * @return the resource alias identifier as a byte array
     */    
    public byte[] getResourceAlias()
    {
        return myResourceAlias;
    }  

    /**
     * Checks if this push is using the old object structure
     * @return <code>true</code> if it is using the old object structure
     */
	public boolean isOldVersion()
	{
		return oldFormat;
	}
	
	/**
	 * Gets the identifier (Tag) as a string
	 * @return the tag as a string
	 */
	public String getIndentifier()
	{
		// The decoded tag is cached after the first successful call, so later changes to myTag do
		// not change the returned string. If the encoding is unsupported, it returns null.
		if (myStringTag==null && myTag!=null)
		{
			try
			{
				myStringTag = new String(myTag,fObjectIds.sc_StringEncoding);
			}
			catch (UnsupportedEncodingException e)
			{
				fLogger.println(e);
			}
		}
		return myStringTag;
	}

	/**
	 * @see com.zalvavio.foundation.events.fEvent#toString()
	 */
	public String toString()
	{
		Enumeration<?> keys;
		StringBuilder buff = new StringBuilder ("Nirvana Publish Event \n");
		if (myData!=null)
		{
			buff.append ("  Buffer size : ").append (myData.length).append ("\n");
		}
		else 
		{
			buff.append ("  Buffer is null\n");
		}
		if (myTag!=null)
		{
			buff.append("  TAG = ").append (fStringByteConverter.convert(myTag)).append("\n");
		}
		buff.append ("  TTL = ").append (myTTL).append ("\n");
		// A transient dictionary is skipped here, as it is when serializing.
		if(myDictionary!=null && !myDictionary.isTransient() )
		{
			keys =  myDictionary.getKeysAsStrings();
			Object key;
			Object entry;
			while (keys.hasMoreElements()) 
			{
				key=keys.nextElement();
				entry=myDictionary.get(key.toString());
				// Each key of a nested property set prints on its own line, prefixed by the outer
				// key in brackets.
				if(entry instanceof nEventProperties)
				{
					nEventProperties obj = (nEventProperties) entry;
					Enumeration<?> keyNested =  obj.getKeysAsStrings();                      
					Object nestedKey;
					Object nestedEntry;
					while (keyNested.hasMoreElements()) 
					{
						nestedKey=keyNested.nextElement();
						nestedEntry=obj.get(nestedKey.toString());
						buff.append("      [").append (key.toString() ).append("]: ").append(nestedKey.toString()).append (" = ").append (nestedEntry).append ("\n");		
					}
				}
				else	
				{
					buff.append("    ").append (key.toString()).append (" = ").append (entry.toString()).append ("\n");
				}
			}
		}
		if (myHeader!=null)
		{
			buff.append (myHeader.toString());
		}
		else
		{
			buff.append ("No Header");
		}
		return buff.toString();
	}
	
	/**
	 * Returns the header of the event
	 * @return the event header or null
	 */
	public nHeader getHeader()
	{
		return myHeader;
	}
	/**
	 * Sets the header of the event
	 * @param h - the event header 
	 */
	public void setHeader(nHeader h)
	{
    	if (isReadOnly) 
    	{
    		fLogger.log.report(fLogger.sLog,"Error: Read Only flag set");
    		if (fRuntime.sThrowErrorOnReadOnly) throw new Error("Read Only flag set");
    	}
		myHeader=h;
	}	 
	 
	 /**
	  * @see com.zalvavio.foundation.base.fExternalizable#performRead(fEventInputStream)
	  */
	protected void performRead(fEventInputStream e)  throws IOException,ClassNotFoundException
	{
		// The new-format flag byte uses these bits: 1 persist, 2 transient, 4 end of channel, 8
		// header follows, 16 dictionary follows, 32 DOM, 64 timeouts, 128 new format. For example,
		// a persistent end-of-channel event with a header and a dictionary gives 1+4+8+16+128 =
		// 157.
		byte tmp = e.readByte();
		// If bit 0x80 is clear, or the instance was built for the old format, this byte is instead
		// the old layout's dictionary flag.
		if (!oldFormat && ((tmp & 0x80) != 0))
		{
			//Read New Version
			isPersist = (tmp & 1) != 0;
			isTransient = (tmp & 2) != 0;
			isEndOfChannel = (tmp & 4) != 0;
			myType=0;
			// Only the DOM and timeout bits of myType travel in the flag byte. sHasSignature is
			// restored below from whether a signature is present.
			if ((tmp & 32) != 0) myType++; 
			if ((tmp & 64) != 0) myType+=2; 
			
			myChannelAttribId = e.readLong();
			myTTL = e.readLong();
			
			if ((tmp & 16) != 0)
			{
				myDictionary = new fEventDictionary();
				myDictionary.readExternal(e);
			}
			
			myTag = e.readByteArray();
			myData = e.readByteArray();

			//Read Signature
			mySignature = e.readByteArray();
			// An empty signature array means no signature.
			if (mySignature.length==0)
			{
				mySignature=null;
			}
			else
			{
				myType+=sHasSignature;
			}
			
			// The header is read after the signature. Once it is read, the dictionary uses it as
			// missing-key handler, so keys absent from the dictionary are looked up in the header.
			if ((tmp & 8) != 0)	
			{
				myHeader = new nHeader();
				myHeader.readExternal(e);
				if (myDictionary!=null)
				{
				    myDictionary.setMissingKeyHandler(myHeader);
				}
			}
			
			// An empty tag becomes null only when a dictionary is present.
			if (myTag != null && myTag.length == 0 && myDictionary!=null)
			{
				myTag = null;
			}
		}
		else
		{
			//Old Version
			performOldRead(tmp, e);
		}	
	}

	/**
	 * @see com.zalvavio.foundation.base.fExternalizable #performWrite(fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream out) throws IOException
	{	
		// With no factory the new layout is used.
		if (out.getFactory()!=null && out.getFactory().getVersion()<5)
		{
			performOldWrite(out);
		}
		else
		{
			byte tmp=0;
			if (isPersist)
			{
				tmp=1;
			}
			if (isTransient)
			{
				tmp+=2;
			}
			if (isEndOfChannel)
			{
				tmp+=4;
			}
			if (myHeader!=null)
			{
				tmp+=8;
			}
			// This condition must match the one before writeExternal below. Otherwise bit 16 and
			// the dictionary body disagree and the reader loses alignment.
			if (myDictionary != null && !myDictionary.isTransient())
			{
				tmp+=16;
			}
			if ((myType & sIsDom)!=0) tmp+=32;
			if ((myType & sIsTimeOuts)!=0) tmp+=64;

			
			// This marks the new format. The byte becomes negative, which performRead's mask test
			// tolerates.
			tmp+=128;
			out.writeByte(tmp);

			out.writeLong(myChannelAttribId);
			out.writeLong(myTTL);
			
			if (myDictionary!=null && !myDictionary.isTransient())
			{
				myDictionary.writeExternal(out);
			}
			
			// Tag, data, signature, then header: this order must mirror performRead.
			out.writeByteArray(myTag);
			out.writeByteArray(myData);
			out.writeByteArray(mySignature);
			
			if (myHeader!=null)
			{
				myHeader.writeExternal(out);
			}
		}
	}

	/**
	 * Writes the event for delivery to a client
	 * @param out - the outputstream to write to
	 * @throws IOException an I/O failure has occured
	 */
	protected void performWriteToClient(fEventOutputStream out) throws IOException
	{	
		// This is identical to performWrite except that the header is written with writeToClient.
		// Both layouts must stay in step with performRead.
		if (out.getFactory()!=null && out.getFactory().getVersion()<5)
		{
			performOldWrite(out);
		}
		else
		{
			byte tmp=0;
			if (isPersist)
			{
				tmp=1;
			}
			if (isTransient)
			{
				tmp+=2;
			}
			if (isEndOfChannel)
			{
				tmp+=4;
			}
			if (myHeader!=null)
			{
				tmp+=8;
			}
			if (myDictionary != null && !myDictionary.isTransient())
			{
				tmp+=16;
			}
			if ((myType & sIsDom)!=0) tmp+=32;
			if ((myType & sIsTimeOuts)!=0) tmp+=64;

			
			tmp+=128;
			out.writeByte(tmp);

			out.writeLong(myChannelAttribId);
			out.writeLong(myTTL);
			
			if (myDictionary!=null && !myDictionary.isTransient())
			{
				myDictionary.writeExternal(out);
			}
			
			out.writeByteArray(myTag);
			out.writeByteArray(myData);
			out.writeByteArray(mySignature);
			
			if (myHeader!=null)
			{
				myHeader.writeToClient(out);
			}
		}
	}
	
	/**
	 * Read an old version of the object
	 * @param tmp - the flag bytes
	 * @param out - the inputstream to read from 
	 * @throws IOException an I/O failure has occured
	 * @throws ClassNotFoundException the class for a serialized object is not found
	 */
	protected void performOldRead(byte tmp,fEventInputStream out) throws IOException,ClassNotFoundException
	{
		// This records that the event came in the old layout. The nonzero byte is the boolean
		// written by performOldWrite.
		oldFormat = true;
		boolean hasDictionary;
		if (tmp!=0)
		{
			hasDictionary=true;
		}
		else
		{
			hasDictionary=false;
		}
		isPersist = out.readBoolean();
		myType    = out.readByte();
		myChannelAttribId = out.readLong();
		myTTL = out.readLong();
		if (hasDictionary)
		{
			myDictionary = new fEventDictionary();
			myDictionary.readExternal(out);
			
			// The old layout carries header values inside the dictionary. A header is kept only if
			// conversion finds a header value. Any Throwable is printed and reading continues with
			// the values converted so far.
			myHeader = new nHeader();
			try
			{
				if (!myHeader.convertFromDictionary(myDictionary))
				{
					myHeader=null;
				}
				else
				{
				    myDictionary.setMissingKeyHandler(myHeader);
				}
			}
			catch (Throwable e)
			{
				myDictionary.setMissingKeyHandler(myHeader);
				e.printStackTrace();
			}
		}
		myTag = out.readByteArray();
		myData = out.readByteArray();			

		mySignature = out.readByteArray();
		if (mySignature.length==0)
		{
			mySignature=null;
		}		
	}
	
	/**
	 * Write an old version of the object
	 * @param out - the outputstream to write to
	 * @throws IOException an I/O failure has occured
	 */
	protected void performOldWrite(fEventOutputStream out) throws IOException
	{
		// This changes the field itself, so an empty tag is null after an old-format write.
		if (myTag != null && myTag.length == 0)
		{
			myTag = null;
		}
		
		boolean hasDictionary=false;

		// A header alone still needs a dictionary here, because the old layout only carries header
		// values inside one.
		if (myDictionary!=null || myHeader!=null)
		{
			hasDictionary=true;
		}
		out.writeBoolean(hasDictionary);

		out.writeBoolean(isPersist);
		out.writeByte(myType);
		out.writeLong(myChannelAttribId);
		out.writeLong(myTTL);
		if (hasDictionary)
		{
			if (myHeader!=null)
			{
				// The merged dictionary is built once under the header's lock and then reused.
				// Later changes to the dictionary or header do not reach later old-format writes.
				synchronized (myHeader)
				{
					if(myOldDictionary ==null)
					{
						myOldDictionary=new fEventDictionary();
						if(myDictionary!=null)
						{
						    myOldDictionary.copy(myDictionary,true);
						}
						myHeader.convertToDictionary(myOldDictionary);
						myOldDictionary.setSortOnWrite(true);
					}
				}
				myOldDictionary.writeExternal(out);
			}
			else
			{
				// This sets sorting on the event's own dictionary, not on a copy.
				myDictionary.setSortOnWrite(true);
				myDictionary.writeExternal(out);
			}
		}
		out.writeByteArray(myTag);  
		out.writeByteArray(myData); 
		out.writeByteArray(mySignature);
	}
	
	/**
	 * @see com.zalvavio.foundation.base.fCloneable#getClone()
	 */
	public fBaseEvent getClone()
	{
		try
		{
			// The clone is writable whatever this instance's read-only state.
			nBasePublishEvent clone = (nBasePublishEvent) this.clone();
			clone.isReadOnly=false;
			releaseCache();
			clone.resetCache();
			// The dictionary and header are replaced by copies so the clone can be changed apart
			// from this event. The missing-key link is rebuilt to point at the cloned header.
			if (myDictionary!=null)
			{
				fEventDictionary dict = new fEventDictionary();
				dict.copy(myDictionary,true);
				clone.myDictionary = dict;
			}
			if (myHeader!=null)
			{
			    clone.myHeader = myHeader.getClone();
			    if (myDictionary!=null)
			    {
				 clone.myDictionary.setMissingKeyHandler(clone.myHeader);
			    }
			}
			clone.myUserObject=myUserObject;
			return clone;
		}
		catch(Exception e)
		{
			// Any failure is logged, and the caller receives null.
			fLogger.println(e);
			return null;
		}
	}

    /**
     * Returns the priority of the event
     * @return the priority of the event, 4 if no header is set
     */
    public int getPriority()
    {
        if (myHeader!=null)
        {
            return myHeader.getPriority();
        }
        // An event without a header reports priority 4.
        return 4;
    }

    /**
     * Sets the priority of the event, creating the header if needed
     * @param priority the priority of the event
     */
    public void setPriority(int priority)
    {
        // This creates the header if needed and, unlike the other setters, ignores the read-only
        // flag.
        if (myHeader==null)
        {
            myHeader = new nHeader();
        }
        // The priority is narrowed to a byte, so values outside -128..127 wrap; for example, 260
        // becomes 4.
        myHeader.setPriority((byte)priority);
    }
}
