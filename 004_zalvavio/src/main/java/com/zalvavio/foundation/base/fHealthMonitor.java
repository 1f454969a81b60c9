package com.zalvavio.foundation.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of items whose health is reported through the health monitor plug-in.
 */
public class fHealthMonitor
{
	private static final fHealthMonitor ourInstance = new fHealthMonitor();

	private final CopyOnWriteArrayList<fMonitorable> myList = new CopyOnWriteArrayList<fMonitorable>();

	public static fHealthMonitor getInstance()
	{
		return ourInstance;
	}

	private fHealthMonitor()
	{
	}

	public void add(fMonitorable aMonitorable)
	{
		myList.addIfAbsent(aMonitorable);
	}

	public void del(fMonitorable aMonitorable)
	{
		myList.remove(aMonitorable);
	}

	/**
	 * @return the registered items, in the order added
	 */
	public Iterator<fMonitorable> list()
	{
		return myList.iterator();
	}
}
