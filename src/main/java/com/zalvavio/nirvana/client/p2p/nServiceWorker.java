/*
 * Receives session disconnect and reconnect callbacks, wraps each as a task in a shared queue, and
 * runs the tasks on a daemon thread that calls the owning service's disconnected or reconnected
 * method. The thread is started only when a task arrives and no runner exists, and it exits once
 * the queue is empty or close has been called. Consumed events skip the queue and go straight to
 * the service.
 */
package com.zalvavio.nirvana.client.p2p;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;

/**
 * Manages recovery events etc.
 * 
 * @deprecated This class has been deprecated and may be removed in a future release.
 *
 */
@Deprecated
final class nServiceWorker implements nEventListener, nReconnectHandler
{
	/** The service this is for */
	private nService myService = null;
	/** The working queue for recovery events */
	private final Queue<Runnable>		myWorkingQueue;

	/** True when the manager is closed */
	private volatile boolean isClosed = false;
	
	/** Thread used for recovery */
	private fThread			myThread;
	
	nServiceWorker(nService aService)
	{
		myWorkingQueue = new Queue<Runnable>();
		myService = aService;
		myThread = null;
	}
	
	public void close()
	{
		this.isClosed = true;
	}
	
	public void go(nConsumeEvent aEvent)
	{
		this.myService.go(aEvent);
	}
	
	public void disconnected(nSession aSession) 
	{
		synchronized (myWorkingQueue)
		{
			myWorkingQueue.put(new disconnectThread(aSession));
			// The runner checks for an empty queue and clears myThread under this same lock, so a
			// task put here always has a live runner or gets a new one.
			if (myThread == null)
			{
				myThread = new P2PRunner();
			}
			else
			{
				myWorkingQueue.notify();
			}
		}
	}
	
	public boolean tryAgain(nSession aSession) 
	{
		// Always tells the session to keep retrying the reconnect.
		return true;
	}
	
	public void reconnected(nSession aSession) 
	{
		synchronized (myWorkingQueue)
		{
			myWorkingQueue.put(new reconnectThread(aSession));
			if (myThread == null)
			{
				myThread = new P2PRunner();
			}
			else
			{
				myWorkingQueue.notify();
			} 
		}
	}
	
	private class disconnectThread implements Runnable
	{
		nSession aSession;
		public disconnectThread(nSession aSession)
		{
			this.aSession = aSession;
		}		
		
		public void run()
		{
			if (this.aSession != null)
			{
				myService.disconnected(aSession);
			}
		}
	}

	private class reconnectThread implements Runnable
	{
		nSession aSession;
		public reconnectThread(nSession aSession)
		{
			this.aSession = aSession;
		}		
		
		public synchronized boolean reQueue()
		{
			return false;
		}
		
		public void run()
		{
			if (aSession!=null)
			{
				myService.reconnected(aSession);
			}
		}
	}		
	
	private class P2PRunner extends fThread
	{
		public P2PRunner()
		{
			setDaemon(true);
			setName("P2P Service Worker ");
			start();
		}
		
		public void run()
		{
			while(true)
			{
				Runnable aTask = null;
				synchronized (myWorkingQueue)
				{
					// After close the runner stops even if tasks remain queued, and clearing
					// myThread lets the next callback start a fresh runner.
					if (myWorkingQueue.size() == 0 || isClosed)
					{
						myThread = null;
						return;
					}
					aTask = myWorkingQueue.pop();
				}
				if (aTask != null)
				{
					try
					{
						// Runs outside the lock so callbacks can keep queuing while a service
						// handler works; a throwing task is only logged, and the loop carries on.
						aTask.run(); 
					}catch(Throwable b)
					{
						fLogger.println(b);
					}
				}
			}
		}
	}
}
