/*
 * Singleton that keeps a list of fMonitorable objects. Once the first one is added, a daemon
 * thread wakes every 60 seconds and calls rectify on each object whose state is not OK. The thread
 * ends when it finds the list empty, and the next add starts a fresh one.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Enumeration;

public class fMonitor implements Runnable
{
	private static fMonitor ourInstance = new fMonitor();

	public static fMonitor getInstance()
	{
		return ourInstance;
	}
	
	private Vector myList = new Vector();
	private Thread myThread = null;
	
	public void shutdown()
	{
		myList.removeAllElements();
	}
	
	public int size()
	{
		return (myList.size());
	}
	
	public synchronized void add( fMonitorable mon )
	{
		myList.add(mon);
		if( myList.size() > 0 )
		{
			if( myThread == null )
			{
				// Started lazily and marked as a daemon so it never holds the JVM open.
				myThread = VMHelper.allocateThread(this);
				myThread.setName("Monitor Thread");
				myThread.setDaemon(true);
				myThread.start();
			}
		}
	}

	public synchronized void del( fMonitorable mon )
	{
		myList.remove(mon);
	}
	
	public Enumeration list()
	{
		return (myList.elements());
	}
	private fMonitor() 
	{
		super();
	}
	
	public void run() {
		boolean shouldClose = true;
		while (shouldClose) {
			try {
				Thread.sleep( 60000 );
			} catch (InterruptedException e1) { }
			try {
				// Any Throwable from one object's state or rectify call abandons the rest of that
				// pass; all objects are checked again on the next cycle.
				for( int loop = 0; loop < myList.size(); loop++ ) {
					fMonitorable mon = (fMonitorable)myList.elementAt(loop);
					if( mon.state() != fMonitorState.OK ) {
						mon.rectify();
					}
				}
			} catch( Throwable t ) {
				
			} finally {
				synchronized(this)
				{
					shouldClose = (myList.size() > 0);
					if( !shouldClose )
					{
						// Allow a later add() to start a new monitor thread
						myThread = null;
					}
				}
			}
		}
	}
}
