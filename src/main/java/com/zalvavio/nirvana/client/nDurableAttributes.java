package com.zalvavio.nirvana.client;

/**
 * What a new durable subscription should be: its type, name, where it starts, and whether it is
 * persistent, cluster wide or has a selector. Made with create and passed to
 * nDurableManager.add.
 */
public class nDurableAttributes
{
	/**
	 * The kinds of durable: Named (one subscriber, acknowledged in order), Shared (several
	 * subscribers share the events), Serial (shared, but events go out one subscriber at a time in
	 * order), Priority (named with priority enabled) and SharedQueued (shared, kept as a queue).
	 */
	public enum nDurableType
	{
		Named, Shared, Serial, Priority, SharedQueued
	}

	private final nDurableType myType;
	private final String myName;
	private long myStartEID = -1;
	private boolean isPersistent = true;
	private boolean isClusterWide = false;
	private String mySelector;

	private nDurableAttributes(nDurableType aType, String aName)
	{
		myType = aType;
		myName = aName;
	}

	/**
	 * @param aType the kind of durable
	 * @param aName its name
	 * @return attributes for a persistent, not cluster wide durable starting at the next event
	 * @throws nIllegalArgumentException if the type or name is null or the name is empty
	 */
	public static nDurableAttributes create(nDurableType aType, String aName) throws nIllegalArgumentException
	{
		if (aType == null)
		{
			throw new nIllegalArgumentException("Must supply a durable type");
		}
		if (aName == null || aName.length() == 0)
		{
			throw new nIllegalArgumentException("Must supply a valid name");
		}
		return new nDurableAttributes(aType, aName);
	}

	public nDurableType getType()
	{
		return myType;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * @return the event id the durable starts after, or -1 for the next event published
	 */
	public long getStartEID()
	{
		return myStartEID;
	}

	public void setStartEID(long anEID)
	{
		myStartEID = anEID;
	}

	public boolean isPersistent()
	{
		return isPersistent;
	}

	public void setPersistent(boolean persistent)
	{
		isPersistent = persistent;
	}

	public boolean isClusterWide()
	{
		return isClusterWide;
	}

	public void setClusterWide(boolean clusterWide)
	{
		isClusterWide = clusterWide;
	}

	public String getSelector()
	{
		return mySelector;
	}

	public void setSelector(String aSelector)
	{
		mySelector = aSelector;
	}

	public boolean isShared()
	{
		return myType == nDurableType.Shared || myType == nDurableType.Serial || myType == nDurableType.SharedQueued;
	}

	public boolean isSerial()
	{
		return myType == nDurableType.Serial;
	}

	public boolean isQueued()
	{
		return myType == nDurableType.SharedQueued;
	}

	public boolean isPriorityEnabled()
	{
		return myType == nDurableType.Priority;
	}
}
