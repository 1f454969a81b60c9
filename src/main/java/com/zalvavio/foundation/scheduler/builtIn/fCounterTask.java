/*
 * Builds one counter action from scheduler parameters and applies it to a shared fCounter.
 * initialise checks the action and takes a use of the counter keyed by namespace and name. execute
 * changes the value and notifies the counter's observers, such as Counter triggers. close gives
 * the use back, so every initialised task must be closed once.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * Scheduler task that changes a named counter, which Counter triggers compare:
 * Counter.set(name, value), Counter.inc(name), Counter.dec(name) and Counter.reset(name). A value
 * starting with + or - is added to the counter (see fActionTask.calculateValue).
 */
public class fCounterTask extends fActionTask
{
	private fCounter myCounter;
	private String myAction;
	private String myValue;

	public static void setupTaskList(Vector<fActionTask> aTasks)
	{
		aTasks.addElement(new fCounterTask("Counter", "Performs actions on the specified counter"));
		aTasks.addElement(new fCounterTask("Counter.set", "Sets the counter, parameters (counter, value)"));
		aTasks.addElement(new fCounterTask("Counter.inc", "Adds one to the counter, parameters (counter)"));
		aTasks.addElement(new fCounterTask("Counter.dec", "Takes one from the counter, parameters (counter)"));
		aTasks.addElement(new fCounterTask("Counter.reset", "Sets the counter back to 0, parameters (counter)"));
	}

	public fCounterTask(String aName, String aDescription)
	{
		super(aName, aDescription);
	}

	/**
	 * The counter key both the task and fCounterTrigger use
	 */
	static String counterName(String aNamespace, String aCounter)
	{
		// For namespace realm1 and counter jobs, the key is realm1.jobs-Counter.
		return aNamespace + "." + aCounter + "-Counter";
	}

	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("Name", "Name of the counter");
		names.put("value", "The value to set, or +n / -n to add to the counter");
		return names;
	}

	/**
	 * Parameters: namespace, action, counter name, then the value for set
	 *
	 * @return the task, or null for an unknown action
	 */
	@Override
	public fActionTask initialise(Queue<String> aParameters)
	{
		fCounterTask task = new fCounterTask(getName(), getDescription());
		String namespace = aParameters.poll();
		task.myAction = aParameters.poll();
		String counter = aParameters.poll();
		// The value is taken for every action, but only set reads it; a missing value is null.
		task.myValue = aParameters.poll();
		if (task.myAction == null || counter == null)
		{
			return null;
		}
		if (!(task.myAction.equalsIgnoreCase("set") || task.myAction.equalsIgnoreCase("inc") || task.myAction.equalsIgnoreCase("dec") || task.myAction.equalsIgnoreCase("reset")))
		{
			return null;
		}
		// Taken only after the checks, so a rejected task holds no use of a counter.
		task.myCounter = fCounter.getCounter(counterName(namespace, counter));
		return task;
	}

	@Override
	public void execute()
	{
		try
		{
			fCounter counter = myCounter.myActualCounter;
			if (myAction.equalsIgnoreCase("set"))
			{
				// The counter keeps its old value if calculateValue throws, and observers are then
				// not notified because the exception skips notifyObservers.
				counter.myValue = calculateValue(counter.myValue, myValue);
			}
			else if (myAction.equalsIgnoreCase("inc"))
			{
				counter.myValue++;
			}
			else if (myAction.equalsIgnoreCase("dec"))
			{
				counter.myValue--;
			}
			else
			{
				// Only reset reaches here, since initialise accepts no other action.
				counter.myValue = 0;
			}
			myStatus = Success;
			counter.notifyObservers();
		}
		catch (Exception e)
		{
			myStatus = Failure;
			fLogger.log.report(fLogger.sWarning, e);
		}
	}

	@Override
	public void close()
	{
		// Null for the tasks built by setupTaskList, which are never initialised and hold no
		// counter.
		if (myCounter != null)
		{
			myCounter.close();
		}
	}

	@Override
	public String help()
	{
		return "Counter task.\nCounter.set(<name>, <value>), Counter.inc(<name>), Counter.dec(<name>), Counter.reset(<name>)\n";
	}
}
