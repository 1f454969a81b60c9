/*
 * Fires by comparing a named counter's value with a fixed number. setup reads the timer name,
 * realm name, operator and value, and fetches the counter under the same "realm.timer-Timer" name
 * fDurationTask uses. It then observes the counter and adds it to fTicker. Each notification from
 * the counter adds one to it and tells this trigger's observers, which call evaluate. close undoes
 * the observing and the ticker entry.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class fDurationTrigger extends fTrigger implements Observer
{
	private fCounter myCounter;
	private long myValue;

	public fDurationTrigger()
	{
		super("Timer", "Used to trigger events based on a time interval");
	}

	@Override
	public boolean evaluate()
	{
		// For example, with GREATER_OR_EQUAL, a value of 10 and a counter at 10, this returns
		// true.
		switch(myOperand)
		{
		case LESS_THAN:
			return (myCounter.myValue < myValue);
		case LESS_OR_EQUAL:
			return (myCounter.myValue <= myValue);
		case GREATER_THAN:
			return (myCounter.myValue > myValue);
		case GREATER_OR_EQUAL:
			return (myCounter.myValue >= myValue);
		case NOT_EQUAL:
			return (myCounter.myValue != myValue);
		case EQUAL:
			return (myCounter.myValue == myValue);
			
		}
		// An operand matching no case counts as true.
		return true;
	}
	
	public void update(Observable o, Object arg)
	{
		// Each notification from the counter adds one and passes the change on to this trigger's
		// observers.
		myCounter.myActualCounter.myValue++;
		setChanged();
		notifyObservers();
	}

	@Override
	public fTrigger initialise(Queue<String> argQue)
	{
		fDurationTrigger rule = new fDurationTrigger();
		rule.setup(argQue);
		return rule;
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
		
		names.put("Name", "Name of the Timer");
		names.put("value", "Value in seconds to be compared with");
		
		return names;
	}
	
	@Override
	public void close()
	{
		myCounter.myObservable.deleteObserver(this);
		myCounter.close();
		// fTicker only drops the counter once its usage count is zero, so other triggers sharing
		// it keep ticking.
		fTicker.getInstance().del(myCounter);
	}

	public void setup(Queue<String> aRequest)
	{
		String timerName = aRequest.poll();
		String myRealmName = aRequest.poll();
		String completeName = myRealmName + "." + timerName + "-Timer";
		String op = aRequest.poll();
		String value = aRequest.poll();
		setupOperand(op);
		// A non-numeric value throws NumberFormatException here, before the counter is fetched or
		// registered.
		myValue = Long.parseLong(value);
		// For ("t1", "realmA", ">=", "10") the name is "realmA.t1-Timer".
		myCounter = fCounter.getCounter(completeName);
		myCounter.addObserver(this);
		fTicker.getInstance().add(myCounter);
	}

	public String help()
	{
		String helpStr = "Timer trigger.\n";
		
		helpStr += "Timer.<TimerName> : Used to check the value of the timer <TimerName>\n";
		return helpStr;
	}

}
