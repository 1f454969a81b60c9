package com.zalvavio.foundation.scheduler;

import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * Joins two triggers: holds while both hold. Script conditions joined with "and" become this
 * trigger (see fLinker).
 */
public class fANDTrigger extends fTrigger implements Observer
{
	protected fTrigger myLHS;
	protected fTrigger myRHS;

	public fANDTrigger()
	{
		this("AND", "Holds while both triggers hold");
	}

	protected fANDTrigger(String aName, String aDescription)
	{
		super(aName, aDescription);
	}

	/**
	 * Not built from parameters; use initialiseBinary
	 */
	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		throw new UnsupportedOperationException(getName() + " joins two triggers and takes no parameters");
	}

	/**
	 * @param aTriggers the right-hand trigger, then the left-hand one
	 */
	@Override
	public fTrigger initialiseBinary(Queue<Object> aTriggers)
	{
		fANDTrigger trigger = create();
		trigger.join((fTrigger) aTriggers.poll(), (fTrigger) aTriggers.poll());
		return trigger;
	}

	protected fANDTrigger create()
	{
		return new fANDTrigger();
	}

	protected void join(fTrigger aRHS, fTrigger aLHS)
	{
		myRHS = aRHS;
		myLHS = aLHS;
		traceEnabled = aLHS.isTraceEnabled() || aRHS.isTraceEnabled() || traceEnabled;
		myLHS.addObserver(this);
		myRHS.addObserver(this);
	}

	@Override
	public boolean evaluate()
	{
		return myLHS.evaluate() && myRHS.evaluate();
	}

	/**
	 * Either side changing may change the result, so observers are told
	 */
	public void update(Observable anObservable, Object anArgument)
	{
		setChanged();
		notifyObservers(anArgument);
	}

	@Override
	public String getValue()
	{
		return "(" + myLHS.getValue() + " " + getName() + " " + myRHS.getValue() + ")";
	}

	@Override
	public void close()
	{
		if (myLHS != null)
		{
			myLHS.deleteObserver(this);
			myLHS.close();
		}
		if (myRHS != null)
		{
			myRHS.deleteObserver(this);
			myRHS.close();
		}
	}
}
