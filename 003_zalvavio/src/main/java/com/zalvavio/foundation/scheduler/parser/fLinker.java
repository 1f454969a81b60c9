/*
 * Turns a parsed namespace into a runnable set of actions. The namespace's initial tasks become
 * one action list. Each trigger becomes either a calendar-driven fSchedulerExecutor or a
 * condition-driven fTriggerExecutor that holds a main list and an else list. Every task is fetched
 * by name from the fInstanceFactory, given the namespace trace flag, initialised and bound to the
 * supplied subject. link builds the linker, start runs the initial tasks once and then starts the
 * executors, and stop closes and stops them.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.scheduler.fActionListTask;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fExecutor;
import com.zalvavio.foundation.scheduler.fSchedulerExecutor;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.fTriggerExecutor;
import com.zalvavio.foundation.security.fSubject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fLinker
{
	private String myName;
	private fActionListTask myInitialTasks = null;
	private Vector<fExecutor> myTriggers = new Vector<fExecutor>();

	public static fLinker link(fMetaNamespace namespace, fInstanceFactory myTFactory, fSubject mySubject) throws Exception
	{
		fLinker mySpace = new fLinker();
		mySpace.myName = namespace.getName();

		Vector<fMetaTask> initTasks =  namespace.getInitialTasks();
		Vector<fActionTask> myTempTasks = new Vector<fActionTask>();

		// Initial tasks keep their declaration order. A failing lookup or initialise propagates
		// out of link, and no linker is returned.
		for (int i= 0;i<initTasks.size();i++)
		{
			fMetaTask task = (fMetaTask)initTasks.elementAt(i);
			fActionTask myTask = createTask(namespace, myTFactory, task);
			myTask.setSubject(mySubject);
		
			myTempTasks.addElement(myTask);
		}

		mySpace.myInitialTasks = new fActionListTask(myTempTasks);

		Vector<fMetaTrigger> triggers = namespace.getTrigger();
		for (int i= 0;i<triggers.size();i++)
		{
			fMetaTrigger trigger = (fMetaTrigger)triggers.elementAt(i);
			
			Vector<fMetaTask> tasks = trigger.getTasks();
			// A fresh vector for each trigger, so each executor's list holds only that trigger's
			// tasks.
			myTempTasks = new Vector<fActionTask>();

			for (int j= 0;j<tasks.size();j++)
			{
				fMetaTask task = (fMetaTask)tasks.elementAt(j);
				fActionTask myTask = createTask(namespace, myTFactory, task);
				myTask.setSubject(mySubject);

				myTempTasks.addElement(myTask);
			}
			
			fActionListTask actionList = new fActionListTask(myTempTasks);

			if (trigger.isCalendar())
			{
				fCalendar calendar = fCalendar.createCalendar(trigger);
				// When createCalendar yields null, the trigger is dropped: no executor is added
				// and its tasks never run.
				if (calendar!=null)
				{
					fSchedulerExecutor myFac = new fSchedulerExecutor(actionList, calendar);
					mySpace.myTriggers.addElement(myFac);
				}
			}
			else
			{
				Vector<fMetaTask> elseTasks = trigger.getElseTasks();
				Vector<fActionTask> elseTempTasks = new Vector<fActionTask>();

				for (int j= 0;j<elseTasks.size();j++)
				{
					fMetaTask task = elseTasks.elementAt(j);
					fActionTask myTask = createTask(namespace, myTFactory, task);
					myTask.setSubject(mySubject);

					elseTempTasks.addElement(myTask);
				}

				fActionListTask elseList = new fActionListTask(elseTempTasks);

				fTrigger check = createTrigger(namespace, myTFactory, trigger);
				fTriggerExecutor myFac = new fTriggerExecutor(check, actionList, elseList);
				mySpace.myTriggers.addElement(myFac);
			}			
		}

		return mySpace;
	}

	protected fLinker() throws Exception
	{
	}

	public void start()
	{
		// With no initial list set, nothing happens here, not even trigger registration.
		if (myInitialTasks != null)
		{
			if (myInitialTasks.isTraceEnabled())
			{
				fLogger.println(7, "Startup: executing "+getName()+".initialisation()");
			}
			// A failure in the initial tasks is only logged, so the triggers are still registered
			// afterwards.
			try
			{
				myInitialTasks.execute();
			}
			catch (Throwable T)
			{
				fLogger.println(7, T);
			}
			try
			{
				if (myInitialTasks.isTraceEnabled())
				{
					fLogger.println(7, "Startup: registering triggers for "+getName());
				}
				// One try covers the whole loop, so if an executor's start throws, the executors
				// after it are not started.
				for (int i=0;i<myTriggers.size();i++)
				{
					fExecutor task = (fExecutor)myTriggers.elementAt(i);
					task.start();

				}
			}
			catch (Throwable T)
			{
				fLogger.println(7, T);
			}
		}
	}

	public void stop()
	{
		myInitialTasks.close();

		for (int i=0;i<myTriggers.size();i++)
		{
			fExecutor task = (fExecutor)myTriggers.elementAt(i);
			task.stop();
		}
	}


	public String getName()
	{
		return myName;
	}

	/**
	 * Parameters are resolved against the namespace name, and the trace flag is set before
	 * initialise. The result of initialise, not the fetched instance, is what callers keep.
	 */
	private static fActionTask createTask(fMetaNamespace namespace, fInstanceFactory myTFactory, fMetaTask task) throws Exception
	{
		String name = task.getName();
		Queue params = task.getParameters(namespace.getName());

		fActionTask myTask = myTFactory.getTask(name);
		
		myTask.setTraceEnabled(namespace.isTraceEnable());
		return myTask.initialise(params);
	}

	/**
	 * Builds the condition tree recursively. A binary node builds both sides first and wraps them
	 * in an AND or OR trigger, while a leaf is looked up by name and initialised from its
	 * parameters.
	 */
	private static fTrigger createTrigger(fMetaNamespace namespace, fInstanceFactory myTFactory, fMetaTrigger trigger) throws Exception
	{
		if (trigger instanceof fBinaryTrigger)
		{
			// chain two triggers together
			fBinaryTrigger btrigger = (fBinaryTrigger) trigger;
			fTrigger lhs = createTrigger(namespace, myTFactory, btrigger.getLHS());
			fTrigger rhs = createTrigger(namespace, myTFactory, btrigger.getRHS());
			// The queue is filled right side first, so initialiseBinary receives RHS then LHS.
			Queue theQueue = new LinkedList();
			theQueue.add(rhs);
			theQueue.add(lhs);
			// Operation 1 selects AND and any other value selects OR; for A op B with op 1, the
			// factory is asked for "AND" with queue [B, A].
			String temp = btrigger.getOperation() == 1 ? "AND":"OR";
			fTrigger myTask = myTFactory.getTrigger(temp);
			myTask.setTraceEnabled(namespace.isTraceEnable());
			return myTask.initialiseBinary(theQueue);
		}

		String name = trigger.getName();
		Queue params = trigger.getParameters(namespace.getName());

		fTrigger myTask = myTFactory.getTrigger(name);
		myTask.setTraceEnabled(namespace.isTraceEnable());
		return myTask.initialise(params);
	}	
}
