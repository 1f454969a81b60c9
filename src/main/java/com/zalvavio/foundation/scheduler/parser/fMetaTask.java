/*
 * Holds one parsed task call: a name and its queue of parameters. getParameters returns a copy
 * with an extra value in front, which callers can poll empty without touching the stored queue.
 * toString renders the call as " name (a,b)". readExternal and writeExternal stream the name, a
 * count and each parameter.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class fMetaTask implements fExternalable
{
	private String myName;

	private Queue<String> myParameters;

	public fMetaTask()
	{
		super();
		myParameters = new LinkedList<String>();
		myName = "";
	}

	/**
	 * @param aName Action name
	 * @param aMyParam Action parameters
	 */
	public fMetaTask(String aName, Queue<String> aMyParam)
	{
		// Keeps the given queue itself rather than a copy. A null queue makes copyQ throw, because
		// the LinkedList constructor throws on null.
		myName = aName;
		myParameters = aMyParam;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * Returns a copy of the parameters with the given name placed first.
	 */
	public Queue<String> getParameters(String aName)
	{
		// With stored ("t1", "start"), getParameters("ns") gives ("ns", "t1", "start").
		return copyQ(aName);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder aBs = new StringBuilder();
		aBs.append(" ").append(myName).append(" (");


		// Commas go only between values: ("t1", "start") renders as "t1,start".
		Queue<String> params = copyQ(null);
		boolean skipFst = true;
		while(params.size() != 0)
		{
			if(skipFst == false)
			{
				aBs.append(",");
			}
			aBs.append(params.poll().toString());
			if(skipFst == true)
			{
				skipFst = false;
			}
		}
		aBs.append(")\n");
		return aBs.toString();
	}
	
	/**
	 * @param anEis
	 *            Externales an object
	 * @throws IOException  IOException
	 * @throws ClassNotFoundException  ClassNotFoundException
	 */
	public void readExternal(fEventInputStream anEis) throws IOException, ClassNotFoundException
	{
		myName = anEis.readString();
		int count = anEis.readInt();
		for(int emilLoop=0;emilLoop<count;emilLoop++)
		{
			// Parameters are appended to the ones already held.
			myParameters.add(anEis.readString());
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
		// The count goes first, then each value read from a copy, so the stored queue is left as
		// it was.
		anEos.writeInt(myParameters.size());				
		Queue<String> params = copyQ(null);
		while(params.size() != 0)
		{
			anEos.writeString(params.poll());
		}
	}
	
	private Queue<String> copyQ(String aQStartValue)
	{
		LinkedList<String> aQ = new LinkedList<String>(myParameters);
		if(aQStartValue != null)
		{
			aQ.addFirst(aQStartValue);
		}
		return aQ;
	}
}
