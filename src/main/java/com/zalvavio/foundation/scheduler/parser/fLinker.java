/*
 * Turns a parsed namespace into runnable parts. link builds one task list for the initialise block
 * and one executor per trigger. Calendar triggers get an fSchedulerExecutor, and other triggers an
 * fTriggerExecutor with do and else lists. Every task and trigger is a factory prototype
 * initialised with the namespace's parameters. start runs the initial tasks and then starts each
 * executor, and stop closes the initial tasks and stops the executors.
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
	private fActionListTask myInitialTasks = null;
	private Vector<fExecutor> myTriggers = new Vector<fExecutor>();
	private String myName;

	public static fLinker link(fMetaNamespace aNamespace, fInstanceFactory aFactory, fSubject aSubject) throws Exception
	{
		fLinker linker = new fLinker();
		linker.myName = aNamespace.getName();
		
		//Do Initialisation stuff here
		Vector<fMetaTask> nsInitBlock = aNamespace.getInitialTasks();
		Vector<fActionTask> taskList = new Vector<fActionTask>();
		for(int innerLoop=0;innerLoop<nsInitBlock.size();innerLoop++)
		{
			// Any exception from creating a task ends link and is passed to the caller. Each built
			// task gets the same subject.
			fActionTask tsk = createTask(aNamespace, aFactory, nsInitBlock.elementAt(innerLoop));
			tsk.setSubject(aSubject);
			taskList.addElement(tsk);
		}
		// The list is built even for an empty initialise block, so start always has one to run.
		linker.myInitialTasks = new fActionListTask(taskList);
		
		Vector<fMetaTrigger> nsMiddleBlock = aNamespace.getTrigger();
		for(int emilLoop=0; emilLoop < nsMiddleBlock.size(); emilLoop++)
		{
			fMetaTrigger metaTrig = nsMiddleBlock.elementAt(emilLoop);
			fExecutor trgExe = null;
			fActionListTask doTaskList = null;
			
			Vector<fMetaTask> doTasks = metaTrig.getTasks();
			Vector<fActionTask> doTasksTasks = new Vector<fActionTask>();
			for(int doLoop=0;doLoop<doTasks.size();doLoop++)
			{
				fActionTask tsk = createTask(aNamespace, aFactory, doTasks.elementAt(doLoop));
				tsk.setSubject(aSubject);
				doTasksTasks.addElement(tsk);
			}
			doTaskList = new fActionListTask(doTasksTasks);

			if(metaTrig.isCalendar() == true)
			{
				// create calendar then
				fCalendar cal = fCalendar.createCalendar(metaTrig);
				// When no calendar can be made the trigger is left out, and its do tasks are never
				// run.
				if(cal != null)
				{
					trgExe = new fSchedulerExecutor(doTaskList, cal);
					linker.myTriggers.addElement(trgExe);
				}
			}else
			{
				// do an else task list model and create etc
				Vector<fMetaTask> elseTasks = metaTrig.getElseTasks();
				Vector<fActionTask> elseTasksTasks = new Vector<fActionTask>();
				for(int doLoop=0;doLoop<elseTasks.size();doLoop++)
				{
					fActionTask tsk = createTask(aNamespace, aFactory, elseTasks.elementAt(doLoop));
					tsk.setSubject(aSubject);
					elseTasksTasks.addElement(tsk);
				}
				fActionListTask elseTaskList = new fActionListTask(elseTasksTasks);
				
				fTrigger trig = createTrigger(aNamespace, aFactory, metaTrig);
				trgExe = new fTriggerExecutor(trig, doTaskList, elseTaskList);
				linker.myTriggers.addElement(trgExe);
			}
		}
		return linker;
		
	}
	/**
	 * Instances come from link, which fills the fields.
	 */
	protected fLinker() throws Exception
	{
		
	}
	
	public void start()
	{
		// Only a linker that did not come from link has no initial list, and then start does
		// nothing, not even starting triggers.
		if(myInitialTasks != null)
		{
			if(myInitialTasks.isTraceEnabled() == true)
			{
				fLogger.println(fLogger.sLog, "Startup: executing " + getName() + ".initialisation()");
			}
			// A failing initial task is logged, and the triggers are still started.
			try
			{
				myInitialTasks.execute();
			}
			catch(Throwable e)
			{
				fLogger.println(fLogger.sLog, e);
			}
			// If one executor fails to start, it is logged and the rest in the list are not
			// started.
			try
			{
				if(myInitialTasks.isTraceEnabled() == true)
				{
					fLogger.println(fLogger.sLog, "Startup: registering triggers for " + getName());
				}
				for(int emilLoop=0; emilLoop < myTriggers.size(); emilLoop++)
				{
					myTriggers.elementAt(emilLoop).start();
				}
			}
			catch (Throwable e)
			{
				fLogger.println(fLogger.sLog, e);
			}
		}
	}
	
	public void stop()
	{
		// The initial tasks are closed, not run again.
		myInitialTasks.close();
		for(int emilLoop=0; emilLoop < myTriggers.size(); emilLoop++)
		{
			myTriggers.elementAt(emilLoop).stop();
		}
	}
	
	public String getName()
	{
		return myName;
	}
	
	private static fActionTask createTask(fMetaNamespace aMetaNamespace, fInstanceFactory aFactory, fMetaTask aMetaTask) throws Exception
	{
		String taskName = aMetaTask.getName();
		Queue<String> taskParams = aMetaTask.getParameters(aMetaNamespace.getName());
		// The factory supplies a prototype by name; the trace flag is set on it before initialise
		// builds the task to return.
		fActionTask task = aFactory.getTask(taskName);
		task.setTraceEnabled(aMetaNamespace.isTraceEnable());
		// Returned unchecked; fDurationTask.initialise, for one, returns null for an unknown
		// action.
		return task.initialise(taskParams);
	}
	
	private static fTrigger createTrigger(fMetaNamespace aMetaNamespace, fInstanceFactory aFactory, fMetaTrigger aMetaTrigger) throws Exception
	{
		if(aMetaTrigger instanceof fBinaryTrigger)
		{
			fBinaryTrigger binaryTrigger = (fBinaryTrigger) aMetaTrigger;
			// Both sides are built first by recursion, so nested AND/OR trees are built from the
			// leaves up.
			fTrigger lhsTrigger = createTrigger(aMetaNamespace, aFactory, binaryTrigger.getLHS());
			fTrigger rhsTrigger = createTrigger(aMetaNamespace, aFactory, binaryTrigger.getRHS());
			
			Queue<Object> params = new LinkedList<Object>();
			// The right side goes in first: for A AND B the queue holds B, then A.
			params.add(rhsTrigger);
			params.add(lhsTrigger);
			
			// Any operation other than AND is built as OR.
			fTrigger bnryRule = aFactory.getTrigger(binaryTrigger.getOperation()==fBinaryTrigger.AND?"AND":"OR");
			bnryRule.setTraceEnabled(aMetaNamespace.isTraceEnable());
			return bnryRule.initialiseBinary(params);
		}

		String taskName = aMetaTrigger.getName();
		Queue<String> taskParams = aMetaTrigger.getParameters(aMetaNamespace.getName());
		fTrigger task = aFactory.getTrigger(taskName);
		task.setTraceEnabled(aMetaNamespace.isTraceEnable());
		return task.initialise(taskParams);
	}
}
