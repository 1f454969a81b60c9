/*
 * Compares the value of a shared named counter with a configured number, using the operand held by
 * fTrigger. Calling initialise on the prototype builds a fresh instance, and setup reads the
 * namespace, counter name, operand and value from the queue in that order. The trigger then
 * observes the counter and passes every counter notification on to its own observers, which
 * re-evaluate it. close stops observing and closes the counter.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * Trigger that compares a named counter, changed by the Counter tasks, with a value:
 * Counter(name) &gt;= 10.
 */
public class fCounterTrigger extends fTrigger implements Observer
{
	private fCounter myCounter;
	private long myValue;

	public fCounterTrigger()
	{
		super("Counter", "Used to trigger events based on the value of a counter");
	}

	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		fCounterTrigger trigger = new fCounterTrigger();
		trigger.setup(aParameters);
		return trigger;
	}

	/**
	 * Parameters: namespace, counter name, operand, value
	 */
	public void setup(Queue<String> aParameters)
	{
		String namespace = aParameters.poll();
		String counter = aParameters.poll();
		setupOperand(aParameters.poll());
		// A non-numeric value makes parseLong throw, and a missing fourth parameter makes poll
		// return null, so trim throws. Either way setup fails before the counter is looked up or
		// observed.
		myValue = Long.parseLong(aParameters.poll().trim());
		myCounter = fCounter.getCounter(fCounterTask.counterName(namespace, counter));
		myCounter.addObserver(this);
	}

	@Override
	public boolean evaluate()
	{
		return compare(myCounter.myValue, myValue);
	}

	public void update(Observable anObservable, Object anArgument)
	{
		setChanged();
		notifyObservers();
	}

	@Override
	public String getValue()
	{
		return myCounter.myValue + "";
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = super.getParameterNames();
		names.put("Name", "Name of the counter");
		names.put("value", "Value to be compared with");
		return names;
	}

	@Override
	public void close()
	{
		if (myCounter != null)
		{
			myCounter.deleteObserver(this);
			myCounter.close();
		}
	}
}
