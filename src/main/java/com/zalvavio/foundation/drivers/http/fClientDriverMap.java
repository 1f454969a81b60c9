package com.zalvavio.foundation.drivers.http;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The HTTP sessions of a server driver keyed by their long cookie. Access is synchronized on the
 * map itself, so callers iterating getDrivers() lock the map while they do.
 */
public class fClientDriverMap
{
	private final LinkedHashMap<Long, Object> myDrivers = new LinkedHashMap<Long, Object>();

	public Object get(long aKey)
	{
		synchronized (this)
		{
			return myDrivers.get(aKey);
		}
	}

	public void put(long aKey, Object aDriver)
	{
		synchronized (this)
		{
			myDrivers.put(aKey, aDriver);
		}
	}

	public Object remove(long aKey)
	{
		synchronized (this)
		{
			return myDrivers.remove(aKey);
		}
	}

	public int size()
	{
		synchronized (this)
		{
			return myDrivers.size();
		}
	}

	/**
	 * @return an iterator over the drivers; its remove() drops the current one
	 */
	public Iterator<Object> getDrivers()
	{
		return myDrivers.values().iterator();
	}
}
