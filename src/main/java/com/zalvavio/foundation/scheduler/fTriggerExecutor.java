/*
 * Runs actions on changes of a trigger's result. Each observer update re-evaluates the check; the
 * main task runs only when the result goes from false to true, and the else task only when it goes
 * from true to false. Evaluations true, true, false, true give execute, nothing, executeElse,
 * execute. The state starts false, so start's immediate update runs the main task if the condition
 * already holds, but never the else task. Task exceptions are caught and logged.
 */
package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.logger.fLogger;

import java.util.Observable;
import java.util.Observer;

public class fTriggerExecutor implements Observer, fExecutor
{
	protected fActionTask myTask;
	protected fActionTask myElseTask;

	protected boolean myCurrentState = false;
	protected fTrigger myCheck;

	public fTriggerExecutor(fTrigger check, fActionTask task, fActionTask elseTask)
	{
		myTask = task;
		myCheck = check;
		myElseTask = elseTask;
	}

	public void start()
	{
		myCheck.addObserver(this);
		update(myCheck, null);
	}

	public void stop() 
	{
		myCheck.deleteObserver(this);
		myCheck.close();
		myTask.close();
		myElseTask.close();
	}

	public fActionTask getTask()
	{
		return myTask;
	}
	
	public String getDescription()
	{
		return myTask.getDescription();
	}

	public String getName()
	{
		return myTask.getName();
	}

	public void update(Observable observable, Object arg)
	{
		if (myCheck.evaluate())
		{
			if (myCurrentState == false)
			{
				myCurrentState = true;
				execute();
			}
		}
		else
		{
			if (myCurrentState == true)
			{
				myCurrentState = false;			
				executeElse();
			}
		}
	}

	public void execute()
	{
		if (myTask!=null)
		{
		try
		{
			if (myTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Starting Trigger "+myTask.getName());
			}

			myTask.execute();

			if (myTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Finished Trigger "+myTask.getName());
			}

		}
		catch(Throwable T)
		{
			fLogger.log.report(fLogger.sInformative, "Exception raised in Trigger "+myTask.getName());
			fLogger.log.report(fLogger.sInformative, T);
		}
		}
	}

	public void executeElse()
	{
		if (myElseTask!=null)
		{
		try
		{
			if (myElseTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Starting Trigger "+myElseTask.getName()+" else block");
			}

			myElseTask.execute();

			if (myElseTask.traceEnabled)
			{
				fLogger.log.report(fLogger.sInformative, "Finished Trigger "+myElseTask.getName()+" else block");
			}

		}
		catch(Throwable T)
		{
			fLogger.log.report(fLogger.sInformative, "Exception raised in Trigger "+myElseTask.getName()+" else block");
			fLogger.log.report(fLogger.sInformative, T);
		}
		}
	}
}
