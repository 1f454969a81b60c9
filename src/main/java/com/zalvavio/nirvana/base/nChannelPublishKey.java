package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelPublishKeys;

/**
 * A publish key for server side code: the same as nChannelPublishKeys (a key name and the number
 * of events kept per key value), but refusing a bad name or depth with the base
 * nIllegalArgumentException.
 */
public class nChannelPublishKey extends nChannelPublishKeys
{
	private final String myKeyName;
	private final int myKeyDepth;

	/**
	 * @param aName the name of the key, without spaces
	 * @param aDepth the number of events kept per key value, at least 1
	 * @throws nIllegalArgumentException if the name is null, empty, "\u0000" or has a space, or the
	 *             depth is less than 1
	 */
	public nChannelPublishKey(String aName, int aDepth) throws nIllegalArgumentException
	{
		super();
		if (aName == null || aName.equals("\u0000") || aName.equals("") || aName.indexOf(' ') != -1)
		{
			throw new nIllegalArgumentException("Invalid publish key name : " + aName);
		}
		if (aDepth < 1)
		{
			throw new nIllegalArgumentException("depth less than 1");
		}
		myKeyName = aName;
		myKeyDepth = aDepth;
	}

	public String getName()
	{
		return myKeyName;
	}

	public int getDepth()
	{
		return myKeyDepth;
	}
}
