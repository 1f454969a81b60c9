package com.zalvavio.foundation.scheduler.builtIn;

/**
 * A scheduler timer: the named counter that Timer triggers compare, counting seconds while the
 * timer runs. start lets fTicker tick it, stop pauses it, reset sets it back to 0.
 */
public class fDuration
{
	private final fCounter myCounter;

	/**
	 * @param aName the counter name; fDurationTrigger builds the same one
	 */
	public fDuration(String aName)
	{
		myCounter = fCounter.getCounter(aName);
	}

	public void start()
	{
		fTicker.getInstance().add(myCounter);
		fTicker.getInstance().cont(myCounter);
	}

	public void stop()
	{
		fTicker.getInstance().pause(myCounter);
	}

	public void reset()
	{
		myCounter.myActualCounter.myValue = 0;
		myCounter.notifyObservers();
	}

	public long getValue()
	{
		return myCounter.myValue;
	}

	public void close()
	{
		myCounter.close();
		fTicker.getInstance().del(myCounter);
	}
}
