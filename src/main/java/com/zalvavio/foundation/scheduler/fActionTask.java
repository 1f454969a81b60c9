/*
 * Base for configurable actions run by schedulers and triggers. It holds name, description,
 * status, trace flag and the security subject. Subclasses supply parameter names, initialisation
 * from a queue of configuration strings, execute, close and help.
 */
package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;

import java.util.Hashtable;
import java.util.Queue;

public abstract class fActionTask implements fTask
{
	/**
	 * Status codes reported by getResults. myStatus starts at 0, so an untouched task reports
	 * Success.
	 */
	public static final int Success = 0;
	public static final int Failure = 1;

	protected String myName;
	protected String myDescription;
	protected int myStatus;
	protected boolean traceEnabled = false;
	protected fSubject mySubject = null;
	
	/**
	 * Empty constructor
	 */
	public fActionTask()
	{
	}

	/**
	 * Initialisation constructor
	 * @param queue of parameters and values
	 */
	public fActionTask(Queue queue)
	{
		// The subclass initialise runs before the subclass's own field initialisers, and the task
		// it returns is discarded here.
		initialise(queue);
	}

	public fActionTask(String myName, String myDescription)
	{
		this.myName = myName;
		this.myDescription = myDescription;
	}

	public void setName(String myName)
	{
		this.myName = myName;
	}

	public void setDescription(String myDescription)
	{
		this.myDescription = myDescription;
	}

	public fSubject getSubject() 
	{
		return mySubject;
	}

	public void setSubject(fSubject subject)
	{
		this.mySubject = subject;
	}

	public String getName()
	{
		return myName;
	}

	public String getDescription()
	{
		return myDescription;
	}

	public int getResults()
	{
		return myStatus;
	}

	public boolean isTraceEnabled()
	{
		return traceEnabled;
	}

	public void setTraceEnabled(boolean trace)
	{
		traceEnabled = trace;
	}
	
	/**
	 * A leading + or - makes delta relative, and anything else is absolute. With nowValue 10, "+5"
	 * gives 15, "-3" gives 7 and "42" gives 42. A non-numeric or empty delta throws
	 * NumberFormatException.
	 */
	public long calculateValue(long nowValue, String delta)
	{
		long newVal = 0;
		if (delta.startsWith("+"))
		{
			newVal = nowValue+Long.parseLong(delta.substring(1));
		}
		else if (delta.startsWith("-"))
		{
			newVal = nowValue-Long.parseLong(delta.substring(1));
		}
		else
		{
			newVal = Long.parseLong(delta);
		}		
		return newVal;
	}

	public boolean reQueue()
	{
		return false;
	}
	
	/**
	 * Parameters
	 * 
	 * @return Hashtable of Parameter name, Description pairs
	 */
	public abstract Hashtable<String, String> getParameterNames();

	/**
	 * 
	 * @param queue
	 *            values of Parameters from configuration
	 * 
	 * @return the initialised task
	 */
	public abstract fActionTask initialise(Queue<String> queue);

	public abstract void execute();

	public abstract void close();
	
	public abstract String help();

}
