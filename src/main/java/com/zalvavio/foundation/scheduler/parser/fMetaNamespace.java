/*
 * Holds the parsed form of one scheduler block: its name, trace flag, initialise tasks and
 * triggers. A parser fills it with addInitTask and addTrigger, and fLinker reads the lists back
 * through the getters. toString renders the block as scheduler text. readExternal and
 * writeExternal stream the name, then a count and the init tasks, then a count and the triggers.
 * The trace flag is not part of the stream.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

public class fMetaNamespace implements fExternalable
{
	private String myName;

	private final Vector<fMetaTask> myInitBlock;

	private final Vector<fMetaTrigger> myActions;
	private boolean traceEnable = false;
	
	public fMetaNamespace()
	{
		super();
		myName = "";
		myInitBlock = new Vector<fMetaTask>();
		myActions = new Vector<fMetaTrigger>();
	}

	public fMetaNamespace(String aName)
	{
		this();
		myName = aName;
	}

	public void setName(String aName)
	{
		myName = aName;
	}
	
	public boolean isTraceEnable()
	{
		return traceEnable;
	}
	
	public void setTraceEnable(boolean aTraceEnable)
	{
		traceEnable = aTraceEnable;
	}

	public void addTrigger(fMetaTrigger nsRule)
	{
		myActions.addElement(nsRule);
	}

	public void addInitTask(fMetaTask task)
	{
		myInitBlock.addElement(task);
	}

	/**
	 * Returns the live vector, not a copy, so changes made by a caller are seen here too.
	 */
	public Vector getInitialTasks()
	{
		return myInitBlock;
	}

	public Vector getTrigger()
	{
		return myActions;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder aSb = new StringBuilder();
		aSb.append("scheduler ").append(getName()).append("{\n");
		// The initialise section is left out when there are no init tasks. With one task the text
		// is "scheduler ns{\ninitialise {\n Timer (t1,start)\n}\n}\n".
		if(myInitBlock.size() != 0)
		{
			aSb.append("initialise {\n");
			for(int innerLoop=0;innerLoop<myInitBlock.size();innerLoop++)
			{
				aSb.append(myInitBlock.elementAt(innerLoop).toString());
			}
			aSb.append("}\n");
		}
		if(myActions.size() != 0)
		{
			for(int emilLoop=0;emilLoop<myActions.size();emilLoop++)
			{
				aSb.append(myActions.elementAt(emilLoop).toString());
			}
		}
		aSb.append("}\n");
		return aSb.toString();
	}

	/**
	 * @param anEis
	 *            Externales an object
	 * @throws IOException  IOException
	 * @throws ClassNotFoundException  ClassNotFoundException
	 */
	public void readExternal(fEventInputStream anEis) throws IOException, ClassNotFoundException
	{
		// Items are appended to the lists already held, and the field order must match
		// writeExternal.
		myName = anEis.readString();
		int size = anEis.readInt();
		for(int emilLoop=0;emilLoop<size;emilLoop++)
		{
			fMetaTask mTask = new fMetaTask();
			mTask.readExternal(anEis);
			myInitBlock.addElement(mTask);
		}
		size = anEis.readInt();
		for(int emilLoop=0;emilLoop<size;emilLoop++)
		{
			fMetaTrigger nsRl = new fMetaTrigger();
			nsRl.readExternal(anEis);
			myActions.addElement(nsRl);
		}		
	}

	/**
	 * @param anEos
	 *            Internables an object
	 * @throws IOException  IOException
	 */
	public void writeExternal(fEventOutputStream anEos) throws IOException
	{
		anEos.writeString(myName);
		anEos.writeInt(myInitBlock.size());
		for(int emilLoop=0;emilLoop<myInitBlock.size();emilLoop++)
		{
			myInitBlock.elementAt(emilLoop).writeExternal(anEos);
		}
		anEos.writeInt(myActions.size());
		for(int emilLoop=0;emilLoop<myActions.size();emilLoop++)
		{
			myActions.elementAt(emilLoop).writeExternal(anEos);
		}
	}

}
