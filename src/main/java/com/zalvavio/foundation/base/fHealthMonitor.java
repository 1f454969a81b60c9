package com.zalvavio.foundation.base;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Process-wide list of items whose health is reported through the health monitor plug-in.
 */
public class fHealthMonitor
{
	private static final fHealthMonitor ourInstance = new fHealthMonitor();

	private final CopyOnWriteArrayList<fMonitorable> myList = new CopyOnWriteArrayList<fMonitorable>();
	private volatile Function<fMonitorable, fMonitorable> myHealthOf = null;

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
	 * Set at application start: from then on every item fMonitor watches is listed too, through the
	 * health item aHealthOf makes of it, for as long as fMonitor watches it
	 */
	public void watchMonitor(Function<fMonitorable, fMonitorable> aHealthOf)
	{
		myHealthOf = aHealthOf;
	}

	/**
	 * @return the registered items, in the order added, then the health items of the items fMonitor
	 *         watches now
	 */
	public Iterator<fMonitorable> list()
	{
		Function<fMonitorable, fMonitorable> lHealthOf = myHealthOf;
		if (lHealthOf == null)
		{
			return myList.iterator();
		}
		ArrayList<fMonitorable> lAll = new ArrayList<fMonitorable>(myList);
		Enumeration lWatched = fMonitor.getInstance().list();
		while (lWatched.hasMoreElements())
		{
			lAll.add(lHealthOf.apply((fMonitorable) lWatched.nextElement()));
		}
		return lAll.iterator();
	}
}
