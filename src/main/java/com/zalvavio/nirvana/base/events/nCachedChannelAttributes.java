package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Abstract class of a Nirvana Cached Channel Attributes Event
 */
public abstract class nCachedChannelAttributes extends nSynchronous 
{
    /**
    *  Contains the version information
    */
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.6 $";	
	
	/**
	 * The attributes id is written as a long after the superclass fields.
	 */
	protected long myChannelAttributeId;
	
	
	/**
	 * Default Constructor is required to support clone
	 */
	public nCachedChannelAttributes()
	{}

	/**
	 * @param id - the id
	 * @param channelAttributeId - the id of the Nirvana Channel Attributes
	 */
	public nCachedChannelAttributes(int id, long channelAttributeId)
	{
		super(id);
		myChannelAttributeId = channelAttributeId;
	}

	/**
	 * Returns the id of the Nirvana Channel Attributes 
	 * @return the id of the Nirvana Channel Attributes
	 */
	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
	}

	/**
	 * @see com.zalvavio.foundation.io.fExternalizable#performRead(fEventInputStream)
	 */
	protected void performRead(fEventInputStream e) throws IOException, ClassNotFoundException
	{
		super.performRead(e);
		// This must match the order in performWrite.
		myChannelAttributeId = e.readLong();
	}

	/**
	 * @see com.zalvavio.foundation.io.fExternalizable#performWrite(fEventOutputStream)
	 */
	protected void performWrite(fEventOutputStream e) throws IOException
	{
		super.performWrite(e);
		e.writeLong(myChannelAttributeId);
	}

}
