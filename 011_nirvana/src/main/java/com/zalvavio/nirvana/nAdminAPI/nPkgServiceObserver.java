package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer for service updates. Each update is handed to a new instance that registers itself with
 * fThreadScheduler, and execute() then passes the observable and argument to serviceUpdate.
 */
final class nPkgServiceObserver extends fScheduledTask implements Observer, nPkgCloseListener
{	
	private Object myObj;
	private Observable myObs;
	private nRealmNode myRealm;
	
	/**
	 * Constructor for nPkgServiceObserver, registers as close listener on the realm
	 * @param realm
	 */
	nPkgServiceObserver(nRealmNode realm)
	{
		myRealm= realm;
		myRealm.addCloseListener(this);
	}
	
	private nPkgServiceObserver(nRealmNode realm, Observable o, Object obj)
	{
		myObj=obj;
		myObs=o;
		myRealm=realm;
		// Registers this instance with the scheduler using 100. Only the public constructor
		// registers as a close listener.
		fThreadScheduler.getInstance().addTask(this,100);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.nirvana.nAdminAPI.nPkgCloseListener#closed(com.zalvavio.nirvana.nAdminAPI.nRealmNode)
	 */
	public void closed(nRealmNode real)
	{
		// After the realm closes, later updates pass a null realm to the new tasks.
		if (real.equals(myRealm)) myRealm=null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	public void update(Observable o, Object arg) 
	{
		new nPkgServiceObserver(myRealm,o,arg);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.threads.fScheduledTask#reSchedule()
	 */
	public long reSchedule() 
	{
		return(-1);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.threads.fScheduledTask#execute()
	 */
	public void execute() 
	{
		try
		{
			serviceUpdate(myObs,myObj);
		}
		catch(Throwable t)
		{
			// Errors from serviceUpdate are printed, not rethrown.
			t.printStackTrace();
		}
	}
	
	/**
	 * Handles a service update; currently does nothing
	 */
	private void serviceUpdate(Observable o, Object arg)
	{
		
	}
}
