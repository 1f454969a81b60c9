/*
 * Builds the fixed catalogues of action tasks and triggers that the scheduler language can name,
 * answers name lookups and help queries over them, and runs linked namespaces. The constructor
 * fills both catalogues before creating the namespace map. addNamespace hands each namespace to
 * fLinker.link with this object as the factory argument, starts the result and keeps it by name
 * until delNamespace or shutdown stops it. The static parse and main entry points either check a
 * schedule file against the catalogue names or print the sorted trigger and task names.
 */
package com.zalvavio.nirvana.server.tasks;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.memory.fMemoryTask;
import com.zalvavio.foundation.memory.fMemoryTrigger;
import com.zalvavio.foundation.scheduler.builtIn.fAuditTask;
import com.zalvavio.foundation.scheduler.builtIn.fAuditTrigger;
import com.zalvavio.foundation.scheduler.builtIn.fConfigTask;
import com.zalvavio.foundation.scheduler.builtIn.fConfigTrigger;
import com.zalvavio.foundation.scheduler.builtIn.fCounterTask;
import com.zalvavio.foundation.scheduler.builtIn.fCounterTrigger;
import com.zalvavio.foundation.scheduler.builtIn.fDurationTask;
import com.zalvavio.foundation.scheduler.builtIn.fDurationTrigger;
import com.zalvavio.foundation.scheduler.builtIn.fLoggerTask;
import com.zalvavio.foundation.scheduler.builtIn.fLoggerTrigger;
import com.zalvavio.foundation.scheduler.fANDTrigger;
import com.zalvavio.foundation.scheduler.fActionTask;
import com.zalvavio.foundation.scheduler.fORTrigger;
import com.zalvavio.foundation.scheduler.fTrigger;
import com.zalvavio.foundation.scheduler.parser.fInstanceFactory;
import com.zalvavio.foundation.scheduler.parser.fLinker;
import com.zalvavio.foundation.scheduler.parser.fMetaNamespace;
import com.zalvavio.foundation.scheduler.parser.grammer.fScheduler;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.server.nConstants;
import com.zalvavio.nirvana.server.nServerLoggingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class nTaskManager implements fInstanceFactory
{   
	
	/**
	 * Tasks in registration order; getTask returns the first case-insensitive name match, so an
	 * earlier entry hides a later one with the same name.
	 */
	private Vector<fActionTask> myTasks;
	private Vector<fTrigger> myTriggers;
	/**
	 * Started linkers keyed by the linker's own name; putting a second linker with an equal name
	 * replaces the stored entry.
	 */
	private Hashtable<String,fLinker> myCurrentTasks;
	
	public nTaskManager()
	{
		// Both catalogues must exist before any help, name or lookup call, as those methods read
		// the vectors directly.
		initialiseTasks();
		initialiseTriggers();
		myCurrentTasks = new Hashtable<String,fLinker>();	
	}
	
	/**
	 * Each helper receives the same vector to add to, so the order of these calls sets the order
	 * of getTaskNames and of lookup matching; fConfigTask is added directly as a single instance.
	 */
	protected void initialiseTasks()
	{
		myTasks = new Vector<fActionTask>();
		fMemoryTask.setupTaskList(myTasks);
		fCounterTask.setupTaskList(myTasks);
    	fDurationTask.setupTaskList(myTasks);
    	fLoggerTask.setupTaskList(myTasks,nConstants.logger);
    	fAuditTask.setupTaskList(myTasks);
    	myTasks.addElement(new fConfigTask());
    	nChannelTask.setupTaskList(myTasks);
    	nInterfaceTask.setupTaskList(myTasks);
    	nUserTask.setupTaskList(myTasks);
	}
	
	/**
	 * Trigger catalogue, starting with the OR and AND combinators, then the built-in and server
	 * triggers appended through the shared vector.
	 */
	protected void initialiseTriggers()
	{
		myTriggers = new Vector<fTrigger>();
		myTriggers.addElement(new fORTrigger());
		myTriggers.addElement(new fANDTrigger());
		myTriggers.addElement(new fMemoryTrigger(false));
		myTriggers.addElement(new fCounterTrigger());
		myTriggers.addElement(new fLoggerTrigger(nServerLoggingUtils.getServerLoggers()));
    	myTriggers.addElement(new fDurationTrigger());
    	myTriggers.addElement(new fConfigTrigger());
    	fAuditTrigger.setupTriggerList(myTriggers);
    	nClusterTrigger.setupTriggerList(myTriggers);
    	nChannelTrigger.setupTriggerList(myTriggers);
    	nInterfaceTrigger.setupTriggerList(myTriggers);
    	nRealmTrigger.setupTriggerList(myTriggers);
    	nConnectionTrigger.setupTriggerList(myTriggers);
		
	}
	
	
    /**
     * For each trigger, stores under its name a map of "Desc" to its description plus every
     * parameter name to its text, and returns the caller's own map. Parameters are written after
     * "Desc", so a parameter called "Desc" overwrites the description, and a later trigger with a
     * repeated name replaces the earlier entry.
     */
    public Hashtable getTriggerHelp(Hashtable<String,Hashtable<String,String>> aReturn)
    {
        for ( int i=0;i<myTriggers.size();i++)
        {
            fTrigger aTrig = myTriggers.elementAt(i);
            String aName = aTrig.getName();
            Hashtable<String,String> aTriggerInfo = new Hashtable<String,String>();
            Hashtable aParamList = aTrig.getParameterNames();
            aTriggerInfo.put("Desc", aTrig.getDescription());
            Enumeration<String> anEnum = aParamList.keys();
            while ( anEnum.hasMoreElements())
            {
                String aKey = anEnum.nextElement().toString();
                // The cast requires each parameter value to be a String, otherwise a
                // ClassCastException ends the call; getTaskHelp uses toString instead.
                aTriggerInfo.put(aKey,(String)aParamList.get(aKey));
            }
            aReturn.put(aName,aTriggerInfo);
        }
        return aReturn;
    }
    public Hashtable getTaskHelp(Hashtable<String,Hashtable<String,String>> aReturn)
    {
		for ( int i=0;i<myTasks.size();i++)
		{
			fActionTask aT = myTasks.elementAt(i);
			String str = aT.getName();
	        Hashtable<String,String> aTaskInfo = new Hashtable<String,String>();
	        aTaskInfo.put("Desc", aT.getDescription());
	        Hashtable aParamList = aT.getParameterNames();
            Enumeration<String> anEnum = aParamList.keys();
            while ( anEnum.hasMoreElements())
            {
                String aKey = anEnum.nextElement().toString();
                // A null parameter value here throws a NullPointerException from toString.
                aTaskInfo.put(aKey,aParamList.get(aKey).toString());
            }
	        aReturn.put(str,aTaskInfo);    		
		}
        return aReturn;
    }
	
	/**
	 * Triggers and tasks share one map keyed by name, and tasks are written second, so a task
	 * named like a trigger replaces that trigger's entry.
	 */
	public Hashtable help()
	{
		Hashtable<String,Hashtable<String,String>> aReturn = new Hashtable<String,Hashtable<String,String>>();
		getTriggerHelp(aReturn);
		getTaskHelp(aReturn);
		return aReturn;
	}
	
	public Vector<String> getTaskNames()
	{
		Vector<String> aReturn = new Vector<String>();
		for (int i=0;i<myTasks.size();i++)
		{
			aReturn.addElement(myTasks.elementAt(i).getName());
		}
		return aReturn;
	}
	public Vector<String> getTriggerNames()
	{
		Vector<String> aReturn = new Vector<String>();
		for (int i=0;i<myTriggers.size();i++)
		{
    			aReturn.addElement(myTriggers.elementAt(i).getName());
		}
		return aReturn;
	}
	
	/**
	 * Linear case-insensitive search; returns null when nothing matches, including for a null
	 * name, since equalsIgnoreCase(null) is false.
	 */
	public fTrigger getTrigger(String aName)
	{
		for ( int i=0;i<myTriggers.size();i++)
		{
			if ( myTriggers.elementAt(i).getName().equalsIgnoreCase(aName))
			{
				return myTriggers.elementAt(i);
			}
		}
		return null;
	}
	public fActionTask getTask(String aName)
	{
		for ( int i=0;i<myTasks.size();i++)
		{
			if ( myTasks.elementAt(i).getName().equalsIgnoreCase(aName))
			{
				return myTasks.elementAt(i);
			}
		}
		return null;
	}
        
	/**
	 * The linker is stored only after link and start both succeed, so a failure in either leaves
	 * myCurrentTasks unchanged and the exception goes to the caller.
	 */
	public void addNamespace(fSubject aSubject,fMetaNamespace aNameSpace) throws Exception
	{ 
		fLinker aLinker = fLinker.link(aNameSpace,this,aSubject);
		aLinker.start();
		myCurrentTasks.put(aLinker.getName(), aLinker);
	}

	/**
	 * An unknown name is ignored; a known one is stopped before it is removed from the map.
	 */
	public void delNamespace(String aNameSpaceName)
	{
		fLinker aNameSpace = myCurrentTasks.get(aNameSpaceName);
		if ( aNameSpace != null )
		{
			aNameSpace.stop();
			myCurrentTasks.remove(aNameSpaceName);
		}
	}
	
	/**
	 * Stops and removes every registered linker by passing each key to delNamespace.
	 */
	public void shutdown()
	{
		Enumeration i = myCurrentTasks.keys();
		while (i.hasMoreElements())
		{
			delNamespace(i.nextElement().toString());
		}
	}
	/**
	 * Syntax check only: a throwaway manager supplies the known task and trigger names, any error
	 * or exception is printed as a stack trace, and the stream is closed in finally whether or not
	 * parsing succeeded.
	 */
	public static void parse(String aFileName)
	{
	    File aFile = new File(aFileName);
	    FileInputStream fis = null;

	    try
	    {
	        nTaskManager aTaskManager = new nTaskManager();
	        fis = fFile.openFileInputStream(aFile);
	        // The parser is given both name lists so it can tell task names from trigger names in
	        // the file.
	        fScheduler parser = new fScheduler( fis,aTaskManager.getTaskNames(),aTaskManager.getTriggerNames());
	        parser.evaluate();
	        // if no errors print out the results
	        Vector<?> aVec = parser.getNameSpace();
	        
	        // Reports how many namespaces the parser produced.
	        System.out.println("Parsed "+aVec.size());
	    }
	    catch (Throwable aT)
	    {
	        aT.printStackTrace();
	    }
	    finally
	    {
	        if ( fis != null )
	        {
	            try
	            {
	                fis.close();
	            }
	            catch (Exception aE)
	            {
	            }
	        }
	    }
		
	}
	public static void main(String args[])
	{
	    // With an argument, only the file is parsed; with none, the help catalogue is printed.
	    if ( args.length != 0 )
	    {
	        parse(args[0]);
	        return;
	    }
	    
	    nTaskManager aTaskManager = new nTaskManager();
        Hashtable<String,Hashtable<String,String>> aHelpList = new Hashtable<String,Hashtable<String,String>>();
        Vector<String> aTriggerList = new Vector<String>();
        aTaskManager.getTriggerHelp(aHelpList);
        Enumeration<String> anEnum = aHelpList.keys();
        // Insertion sort: each key goes before the first listed name that compares greater, or at
        // the end. For example, with [and, or] and key counter, "or".compareTo("counter") > 0 at
        // index 1, giving [and, counter, or]. compareTo is case-sensitive, so upper-case names
        // sort before lower-case ones.
        while ( anEnum.hasMoreElements())
        {
            String aKey = anEnum.nextElement().toString();
            boolean setAdded = false;
            for ( int i=0;i<aTriggerList.size();i++)
            {
                String aComp = aTriggerList.elementAt(i).toString();
                if ( aComp.compareTo(aKey)>0 )
                {
                    aTriggerList.insertElementAt(aKey,i);
                    setAdded = true;
                    break;
                }
            }
            if ( !setAdded )
                aTriggerList.add(aKey);
        }
        
        // Prints the trigger names in sorted order under a heading.
        System.out.println("Triggers");
        for ( int i=0;i<aTriggerList.size();i++)
        {
            String aKey = aTriggerList.elementAt(i).toString();
            Hashtable<String,String> aInfo = aHelpList.get(aKey);
            anEnum = aInfo.keys();
            System.out.println(aKey);
            while ( anEnum.hasMoreElements())
            {
                aInfo.get(anEnum.nextElement());
            }
        }
        
        Vector<String> aTaskList = new Vector<String>();
        // The map is cleared and reused so trigger entries do not mix into the task listing.
        aHelpList.clear();
        aTaskManager.getTaskHelp(aHelpList);
        anEnum = aHelpList.keys();
        
        // Same insertion sort as for triggers, applied to task names.
        while ( anEnum.hasMoreElements())
        {
            String aKey = anEnum.nextElement().toString();
            boolean setAdded = false;
            for ( int i=0;i<aTaskList.size();i++)
            {
                String aComp = aTaskList.elementAt(i).toString();
                if ( aComp.compareTo(aKey)>0 )
                {
                    aTaskList.insertElementAt(aKey,i);
                    setAdded = true;
                    break;
                }
            }
            if ( !setAdded )
                aTaskList.add(aKey);
        }
        // Prints the task names in sorted order under a heading.
        System.out.println("Tasks");
        for ( int i=0;i<aTaskList.size();i++)
        {
            String aKey = aTaskList.elementAt(i).toString();
            Hashtable<String,String> aInfo = aHelpList.get(aKey);
            anEnum = aInfo.keys();
            System.out.println(aKey);
            while ( anEnum.hasMoreElements())
            {
                aInfo.get(anEnum.nextElement());
            }
        }        
	}
}
