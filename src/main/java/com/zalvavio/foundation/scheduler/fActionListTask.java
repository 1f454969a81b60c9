/*
 * Runs a fixed sequence of action tasks as one task. execute and close walk the vector in order,
 * and an exception from one element skips the rest.
 */
package com.zalvavio.foundation.scheduler;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class fActionListTask extends fActionTask
{
	private Vector myList;
	public fActionListTask(Vector myList)
	{
		// The vector is kept by reference, not copied.
		this.myList = myList;
	}
	
	public void execute()
	{
		for (int i= 0;i<myList.size();i++)
		{
			fActionTask myTask = (fActionTask)myList.elementAt(i);
			myTask.execute();
		}
	}
	
	public void close()
	{
		for (int i= 0;i<myList.size();i++)
		{
			fActionTask myTask = (fActionTask)myList.elementAt(i);
			myTask.close();
		}
	}

	public Hashtable<String, String> getParameterNames()
	{
		return new Hashtable<String, String>();
	}

	public fActionTask initialise(Queue<String> queue)
	{
		return null;
	}

	public String help()
	{
		return "";
	}
}
