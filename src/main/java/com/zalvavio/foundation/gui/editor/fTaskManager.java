/*
 * Keeps the task and trigger name lists that a schedule parser is built with, and a table of
 * running parsers keyed by namespace name that can be stopped one at a time or all at once. The
 * name arrays are static, so any instance, including the one made inside parse, sees the names
 * last given to either setter. Single task, trigger and help lookups return null or hand back
 * their argument unchanged.
 */
package com.zalvavio.foundation.gui.editor;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;
import com.zalvavio.foundation.scheduler.parser.fLinker;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class responsible for handling tasks and triggers within Temporal
 * Namespaces
 * 
 */

public class fTaskManager implements fInstanceFactory
{
	/**
	 * Maps a namespace name to the fLinker running it; delNamespace stops an entry before removing
	 * it.
	 */
	private Hashtable myCurrentTasks = new Hashtable();
	private static String[] taskNames = null;
	private static String[] triggerNames = null;
	
	private static fTaskManager taskMgr=null;
	
	/**
	 * Creates the shared instance on the first call and returns that same one on later calls.
	 */
	public static fTaskManager getInstance()
	{
		if(taskMgr == null)
		{
			taskMgr = new fTaskManager();
		}
		return taskMgr;
	}

	private fTaskManager()
	{
		
	}
	

	
	public void setTaskNames(String[] names)
	{
		taskNames=names;
	}
	
	public void setTriggerNames(String[] names)
	{
		triggerNames=names;
	}
	
	protected void initialiseTasks()
	{
	}
	
	protected void initialiseTriggers()
	{
	}
	
	public Hashtable getTriggerHelp(Hashtable help)
	{
		return help;
	}
	
	public Hashtable getTaskHelp(Hashtable help)
	{
		return help;
	}
	
	public Hashtable help()
	{
		return null;
	}
	/**
	 *@see com.zalvavio.foundation.scheduler.parser.fInstanceFactory#getTaskNames()
	 */
	@Override
    public Vector getTaskNames()
	{
		// setTaskNames must have been called first, because Arrays.asList throws
		// NullPointerException on a null array. The Vector copies the names, so changing it leaves
		// the stored array alone.
		return new Vector(Arrays.asList(taskNames));
	}
	
	/**
	 *@see com.zalvavio.foundation.scheduler.parser.fInstanceFactory#getTriggerNames()
	 */
	@Override
    public Vector getTriggerNames()
	{
		return new Vector(Arrays.asList(triggerNames));
	}
	
    public fTrigger getTrigger(String name)
	{
		return null;
	}
	
    public fActionTask getTask(String taskName)
	{
		return null;
	}
	
	public void delNamespace(String name)
	{
		// Names with no entry are ignored.
		fLinker parser = (fLinker)myCurrentTasks.get(name);
		if(parser != null)
		{
			parser.stop();
			myCurrentTasks.remove(name);
		}
	}
	
	public void shutdown()
	{
		Enumeration en = myCurrentTasks.keys();
		while(en.hasMoreElements())
		{
			delNamespace(en.nextElement().toString());
		}
	}
	
	/**
	 * Reads a schedule file, evaluates it with the current static task and trigger names, and
	 * prints how many namespace entries it yields. Any Throwable, such as a missing file or unset
	 * names, is printed rather than thrown, and an opened stream is closed in the finally block.
	 */
	public static void parse(String file)
	{
		File f = new File(file);
		FileInputStream input = null;
		try
		{
			fTaskManager manager = new fTaskManager();
			input = fFile.openFileInputStream(f);
			fScheduler scheduler = new fScheduler(input,manager.getTaskNames(), manager.getTriggerNames());
			scheduler.evaluate();
			Vector results = scheduler.getNameSpace();
			System.out.println("Parsed "+results.size());
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
