/*
 * Runs a single daemon thread that, about once a second, calls notifyObservers on the underlying
 * counter of every active counter. Counters sit in either an active or a paused list. add puts new
 * ones in the active list, pause and cont move them between the two, and del drops them only once
 * unused. List changes and each tick all lock the one instance.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.threads.fThread;

import java.util.Vector;

public class fTicker extends fThread
{
	/**
	 * Built when the class loads, which also starts the thread.
	 */
	private static fTicker myInstance = new fTicker();
	
	volatile boolean canRun = true;

	private final Vector<fCounter> myActiveCounters;

	private final Vector<fCounter> myPausedCounters;
	
	private fTicker()
	{
		super();
		myActiveCounters = new Vector<fCounter>();
		myPausedCounters = new Vector<fCounter>();
		setDaemon(true);
		setName("Scheduler-Ticker Thread");
		start();
	}
	
	public static fTicker getInstance()
	{
		return myInstance;
	}
	
	public synchronized void add(fCounter aCounter)
	{
		// Keeps each counter in at most one list; adding a paused counter does not make it active
		// again.
		if(myActiveCounters.contains(aCounter) == false && myPausedCounters.contains(aCounter) == false)
		{
			myActiveCounters.addElement(aCounter);
		}
	}
	
	public synchronized void del(fCounter aCounter)
	{
		// A counter still counted as used stays in place.
		if(aCounter.myActualCounter.myUsageCount == 0)
		{
			myActiveCounters.remove(aCounter);
			myPausedCounters.remove(aCounter);
		}
	}
	
	public synchronized void pause(fCounter aCounter)
	{
		if(myActiveCounters.contains(aCounter) == true)
		{
			myActiveCounters.remove(aCounter);
			myPausedCounters.addElement(aCounter);
		}
	}
	
	public synchronized void cont(fCounter aCounter)
	{
		if(myPausedCounters.contains(aCounter) == true)
		{
			myPausedCounters.remove(aCounter);
			myActiveCounters.addElement(aCounter);
		}
	}
	
	public void close()
	{
		// The loop ends after its current sleep, so the thread may run up to about a second
		// longer.
		canRun = false;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		while(canRun)
		{
			try
			{
				// Sleeps outside the lock so add, del, pause and cont are not held up between
				// ticks.
				Thread.sleep(1000L);
				synchronized (this)
				{
					// Any exception during a tick is swallowed and the loop carries on.
					for(int x = 0;x<myActiveCounters.size();x++)
					{
						fCounter counter = myActiveCounters.elementAt(x);
						counter.myActualCounter.notifyObservers();
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

}
