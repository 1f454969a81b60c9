package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;

/**
 * Scheduler trigger on the memory in use, as a percentage of the most the JVM may use, for
 * example "MemoryManager > 90". fMemoryManager updates it each time it measures memory and when
 * memory runs out.
 */
public class fMemoryTrigger extends fTrigger
{
	private long myValue;
	private volatile long myCurrentValue;
	private final boolean isRegistered;

	/**
	 * @param aRegister true for a configured trigger, which registers with the memory manager;
	 *            false for the prototype an instance factory holds
	 */
	public fMemoryTrigger(boolean aRegister)
	{
		super("MemoryManager", "Triggers on the percentage of memory in use");
		isRegistered = aRegister;
		if (aRegister)
		{
			fMemoryManager.getInstance().addTrigger(this);
		}
	}

	@Override
	public fTrigger initialise(Queue<String> aParameters)
	{
		fMemoryTrigger trigger = new fMemoryTrigger(true);
		trigger.setup(aParameters);
		return trigger;
	}

	/**
	 * Parameters: the namespace name, then the operand and the percentage
	 */
	public void setup(Queue<String> aParameters)
	{
		aParameters.poll();
		List<String> rest = new ArrayList<String>(aParameters);
		if (rest.size() >= 2)
		{
			setupOperand(rest.get(rest.size() - 2));
			myValue = Long.parseLong(rest.get(rest.size() - 1).trim());
		}
		myCurrentValue = fMemoryManager.getInstance().currentUsage();
	}

	/**
	 * Called by fMemoryManager with UpdateEvent after each measurement and OutOfMemoryEvent when
	 * memory ran out
	 */
	public void update(Long anEvent)
	{
		myCurrentValue = fMemoryManager.getInstance().currentUsage();
		setChanged();
		notifyObservers(anEvent);
	}

	@Override
	public boolean evaluate()
	{
		return compare(myCurrentValue, myValue);
	}

	@Override
	public String getValue()
	{
		return myCurrentValue + "";
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = super.getParameterNames();
		names.put("value", "The percentage of memory in use to compare with");
		return names;
	}

	@Override
	public void close()
	{
		if (isRegistered)
		{
			fMemoryManager.getInstance().delTrigger(this);
		}
	}

	public String help()
	{
		return "MemoryManager trigger.\nMemoryManager <operand> <percentage> : compares the percentage of memory in use\n";
	}
}
