/*
 * Passes log messages on to registered listeners and keeps the last 20 messages as history. A new
 * listener is replayed that history before it is added. Report works on a snapshot of the listener
 * list, so a listener may be added or removed during a report.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogListener;

import java.util.Vector;

final class nPkgLogListener implements fLogListener
{
	private Vector<nLogListener> myListeners=new Vector<nLogListener>();
	private Vector<String> myHistory=new Vector<String>();
	
	public nPkgLogListener() { ; }
	
	public void addListener(nLogListener listener)
	{
		Object[] history=myHistory.toArray();
		// Replays from the end backwards, so the newest message comes first.
		for (int i=history.length;i>0;i--)
		{
			listener.report((String)history[i-1]);
		}
		synchronized(myListeners)
		{
			myListeners.add(listener);
		}
	}

	public int size()
	{
		return(myListeners.size());
	}
	public void delListener(nLogListener listener)
	{
		synchronized(myListeners)
		{
			for(int i=0;i<myListeners.size();i++)
			{
				if (myListeners.elementAt(i) == listener)
				{
					myListeners.removeElementAt(i);
					return;
				}
			}
		}
	}
	
	public void report(final int level, final String desc)
	{
		report(desc);
	}
	
	public void report(final String desc)
	{
		myHistory.add(desc);
		if ( myHistory.size()>20 ) myHistory.removeElementAt(0);
		Object[] listeners=myListeners.toArray();
		for(int i=0;i<listeners.length;i++)
		{
			((nLogListener)listeners[i]).report(desc);
		}
	}
}
