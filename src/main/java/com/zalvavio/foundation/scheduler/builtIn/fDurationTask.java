/*
 * Builds scheduler tasks that start, stop or reset a named timer. setupTaskList registers four
 * prototype tasks, and initialise, called on a prototype, reads the timer name, action and realm
 * name from the queue and returns a new configured task, or null when the action is not stop,
 * start or reset. execute then calls the matching fDuration method, and close closes that timer.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fDurationTask extends fActionTask
{
	
	/**
	 * Null in a prototype; only initialise sets it.
	 */
	protected fDuration myTimer;
	protected String myAction;
	protected Queue<Object> myParameters;

	
	public static void setupTaskList(Vector<fActionTask> aRules)
	{
		aRules.addElement(new fDurationTask("Timer", "Performs actions on the specified counter"));
		aRules.addElement(new fDurationTask("Timer.stop", "Stops the timer, parameters (timer)"));
		aRules.addElement(new fDurationTask("Timer.start", "Starts the timer, parameters (timer)"));
		aRules.addElement(new fDurationTask("Timer.reset", "Sets the timer back to 0, parameters (timer)"));
	}
	

	public fDurationTask(String aName, String aDescription)
	{
		super(aName, aDescription);
	}
	
	@Override
	public Hashtable<String, String> getParameterNames()
	{
		Hashtable<String, String> names = new Hashtable<String, String>();
		names.put("Name", "Name of the channel to perform the task on");
		return names;
	}

	@Override
	public fActionTask initialise(Queue<String> aParameters)
	{
		// Parameters are polled in a fixed order: timer name, action, realm name, then any rest.
		// For example ("t1", "start", "realmA") gives the action "start" and the timer name
		// "realmA.t1-Timer".
		fDurationTask newRule = new fDurationTask(super.getName(), super.getDescription());
		
		String timerName = aParameters.poll();
		newRule.myAction = aParameters.poll();
		String myRealmName = aParameters.poll();
		newRule.myTimer = new fDuration(myRealmName + "." + timerName + "-Timer");
		newRule.myParameters = new LinkedList<Object>();
		while(aParameters.size() != 0)
		{
			newRule.myParameters.add(aParameters.poll());
		}
		// An unknown or missing action makes initialise return null rather than a task.
		if(newRule.validate() == false)
		{
			return null;
		}
		return newRule;
	}

	public boolean validate()
	{
		if(myAction == null)
		{
			return false;
		}
		// The match ignores case, so "START" or "Reset" are accepted.
		if((myAction.equalsIgnoreCase("stop") == true) || (myAction.equalsIgnoreCase("start") == true) ||(myAction.equalsIgnoreCase("reset") == true))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void execute()
	{
		try
		{
			// A prototype that never went through initialise has no timer, so its execute does
			// nothing.
			if(myTimer != null)
			{
				if(myAction.equalsIgnoreCase("start") == true)
				{
					myTimer.start();
				}
				else if(myAction.equalsIgnoreCase("stop") == true)
				{
					myTimer.stop();
				}
				else if(myAction.equalsIgnoreCase("reset") == true)
				{
					myTimer.reset();
				}
			}
		}
		catch (Exception e)
		{
			// A failure is not thrown on; it sets myStatus to 1 and is logged as a warning.
			myStatus  = 1;
			fLogger.log.report(fLogger.sWarning, e);
		}
		
	}

	@Override
	public void close()
	{
		// Needs a task returned by initialise, since only that sets myTimer.
		myTimer.close();
	}
	
	@Override
	public String help()
	{
		String helpStr = "Timer task.\n";
		
		helpStr += "Timer.start(<TimerName>) : Starts a timer called TimerName\n";
		helpStr += "Timer.stop(<TimerName>) : Stops a timer called TimerName\n";
		helpStr += "Timer.reset(<TimerName>) : Resets a timer called TimerName\n";
		return helpStr;
	}
}
