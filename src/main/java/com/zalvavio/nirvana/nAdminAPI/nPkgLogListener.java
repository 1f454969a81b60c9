/*
 * Relays log messages to registered nLogListeners and keeps the 20 most recent ones. report
 * appends to the history, drops the oldest once there are more than 20, then sends the message to
 * a snapshot of the listeners. addListener replays the history to the new listener, newest message
 * first, before registering it.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogListener;

import java.util.Vector;

final class nPkgLogListener implements fLogListener
{

	public nPkgLogListener()
	{
		myListeners = new Vector();
		myHistory = new Vector();
	}

	public void addListener(nLogListener l)
	{
		Object[] hs = myHistory.toArray();
		for (int i = hs.length; i > 0; i--)
			l.report((String)hs[i - 1]);

		synchronized (myListeners)
		{
			myListeners.add(l);
		}
		return;
	}

	public int size()
	{
		return myListeners.size();
	}

	/**
	 * Removes only the first entry that is the same object as l.
	 */
	public void delListener(nLogListener l)
	{
		synchronized (myListeners)
		{
			int i = 0;
			do
			{
				if (i >= myListeners.size())
					break;
				if (myListeners.elementAt(i) == l)
				{
					myListeners.removeElementAt(i);
					break;
				}
				i++;
			} while (true);
		}
		return;
	}

	public void report(int category, String message)
	{
		report(message);
	}

	public void report(String s)
	{
		myHistory.add(s);
		if (myHistory.size() > 20)
			myHistory.removeElementAt(0);
		Object[] ls = myListeners.toArray();
		for (int i = 0; i < ls.length; i++)
			((nLogListener)ls[i]).report(s);

	}

	private Vector myListeners;
	private Vector myHistory;
}
