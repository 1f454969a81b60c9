package com.zalvavio.foundation.scheduler.builtIn;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A named counter shared by the scheduler tasks and triggers of a realm. getCounter hands out the
 * one counter of a name and counts its users; close gives a use back, and the last close forgets
 * the name. Observers are told through notifyObservers, which fTicker calls about once a second
 * for running timers and the counter tasks call after a change.
 */
public class fCounter
{
	private static final Map<String, fCounter> sCounters = new HashMap<String, fCounter>();

	/**
	 * The counter holding the value. Counters are shared by name, so this is the counter itself.
	 */
	final fCounter myActualCounter;
	final String myName;
	volatile long myValue = 0;
	int myUsageCount = 0;
	final CounterObservable myObservable = new CounterObservable();

	private fCounter(String aName)
	{
		myName = aName;
		myActualCounter = this;
	}

	/**
	 * @return the counter of this name, created at 0 when there is none; each call is one more use
	 */
	public static fCounter getCounter(String aName)
	{
		synchronized (sCounters)
		{
			fCounter counter = sCounters.get(aName);
			if (counter == null)
			{
				counter = new fCounter(aName);
				sCounters.put(aName, counter);
			}
			counter.myUsageCount++;
			return counter;
		}
	}

	/**
	 * Gives one use back. The last one forgets the name, so the next getCounter starts at 0.
	 */
	public void close()
	{
		synchronized (sCounters)
		{
			if (myUsageCount > 0)
			{
				myUsageCount--;
			}
			if (myUsageCount == 0 && sCounters.get(myName) == this)
			{
				sCounters.remove(myName);
			}
		}
	}

	public String getName()
	{
		return myName;
	}

	public long getValue()
	{
		return myValue;
	}

	public void setValue(long aValue)
	{
		myValue = aValue;
	}

	public void addObserver(Observer anObserver)
	{
		myObservable.addObserver(anObserver);
	}

	public void deleteObserver(Observer anObserver)
	{
		myObservable.deleteObserver(anObserver);
	}

	/**
	 * Tells every observer, whether or not the value changed
	 */
	public void notifyObservers()
	{
		myObservable.changed();
		myObservable.notifyObservers(this);
	}

	public String toString()
	{
		return myName + "=" + myValue;
	}

	static final class CounterObservable extends Observable
	{
		void changed()
		{
			setChanged();
		}
	}
}
