package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fBaseObject;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.threads.fThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.login.LoginException;
import javax.security.sasl.SaslException;

/**
 * Used on the server, accepts and deals with incoming connections, each driver
 * is actually handled using the driver itself as NIO/Blocking is transparent.
 * 
 * This driver also validates and opens incoming connections before handing them
 * to the accept handler.
 */
public abstract class fServerDriver extends fBaseObject implements fVendorDriver, fMonitorable
{
	public static String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.73 $";
	/**
	 * Compared against offsets of fTimer.getTicks() in state() and rectify(). A driver whose last
	 * read or last write is more than 300000 ticks old counts as inactive.
	 */
	public static long myInactiveDriverTimeout = 300000;
	
	protected final ArrayList<fDriver> myActive = new ArrayList<fDriver>();
	protected final fAcceptHandler myAcceptHandler;
	private final fAcceptThread myAcceptThread;
	protected fUsage myUsage;
	private fThreadPool myThreadPool;
    protected final fDriverConnectionMonitor myConnectionMonitor;
	protected boolean isActive;
	private boolean pause = false;
	private AtomicLong myConCount = new AtomicLong(0);
	private long myFailedCount = 0;
	private long myAuthTime = 0;
	private int myNoOfThreads;
	private final Object myLock = new Object();
	private String myName;
	private int myCurrentTasks = 0;
	private volatile boolean isClosed = false;
	private final boolean isVirtual;
	//Storing the fDriverConfig object
	protected fDriverConfig config;
	
	/**
	 * Constructor
	 * 
	 * @param anAcceptHandler the handler that wants to receive new connections
	 * @param aConfig the driver config
	 */
	public fServerDriver(fAcceptHandler anAcceptHandler, fDriverConfig aConfig)
	{
		config = aConfig;
		this.myAcceptHandler = anAcceptHandler;
		this.isActive = true;
		this.myName = config.getName();
		this.myNoOfThreads = config.getThreadCount();
		this.myUsage = new fUsage(this.myName);
		// The accept thread refuses new connections once its queue grows past this monitor's max
		// count. Entries stay registered here from the time they are queued until a worker has
		// finished with them.
		this.myConnectionMonitor = new fDriverConnectionMonitor("ServerDriver:" + config.getName(), config.getBacklog(), config.getAuthTimeOut(), 1);
		fMonitor.getInstance().add(this);
		this.myAcceptThread = new fAcceptThread(this);
		this.isVirtual = false;
	}

	/**
	 * Creates a server driver without a connection monitor
	 * @param anAcceptHandler
	 * @param theNoThreads
	 * @param aName
	 */
	protected fServerDriver(fAcceptHandler anAcceptHandler, int theNoThreads, String aName)
	{
		this.myAcceptHandler = anAcceptHandler;
		this.isActive = true;
		this.myName = aName;
		this.myNoOfThreads = theNoThreads;
		this.myUsage = new fUsage(this.myName);
		fMonitor.getInstance().add(this);
		this.myConnectionMonitor = null;
		this.myAcceptThread = new fAcceptThread(this);
		this.isVirtual = false;
	}
	
	public fDriverConfig getConfig() {
		return config;
	}
	
	/**
	 * Called after driver has been created to check whether the new
	 * incoming connection can be accepted.
	 * @param theDriver the driver to check against
	 * @return true if driver can be used, false if not
	 * @throws IOException if an error occurs
	 */
	public abstract boolean validate(fDriver theDriver) throws IOException;
	
	/**
	 * Sets a new name for the server driver
	 * @param theName
	 */
	public void setName(String theName)
	{
		this.myName = theName;
	}
	/**
	 * Closes the driver. 
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		// Stop the accept thread first so nothing new is queued, then stop the worker pool, and
		// only then close the drivers that are still active.
		this.myAcceptThread.stop();
		if (this.myConnectionMonitor!=null)
		{
			this.myConnectionMonitor.close();
		}
		this.stop();
		this.myUsage.close();
		fMonitor.getInstance().del(this);
		this.isClosed = true;
		// Closing a driver can call remove(), which changes myActive, so close a copy of the list.
		ArrayList<fDriver> toClose = new ArrayList<fDriver>();
		for (fDriver aDriver : this.myActive)
		{
			toClose.add(aDriver);
		}
		for (fDriver aDriver : toClose)
		{
			try
			{
				aDriver.close();
			}
			catch (Exception e){}
		}
	}
	
	/**
	 * Has this driver been closed
	 * @return
	 */
	public boolean isClosed()
	{
		return this.isClosed;
	}
	/**
	 * Gets the usage information for this driver 
	 * @return usage information
	 */
	public fUsage getUsage()
	{
		return this.myUsage;
	}
	
	/**
	 * Gets the accept handler for this driver
	 * @return
	 */
	public fAcceptHandler getAcceptHandler()
	{
		return this.myAcceptHandler;
	}
	
	/**
	 * Returns the current number of connections
	 * @return connection count
	 */
	public int getCurrentConnections()
	{
		return this.myActive.size();
	}
	
	/**
	 * Pauses the processing of incoming connections
	 */
	public void pause()
	{
		this.pause = true;
	}
	
	public boolean isPaused()
	{
		return this.pause;
	}
	/**
	 * Recommences processing of incoming connections
	 */
	public void resume()
	{
		// While paused, reQueue() returns false and the workers stop, so a fresh worker is needed
		// before pausing is lifted.
		if (this.pause)
		{
			this.myThreadPool.addTask(new fWorkerTask());
		}
		this.pause = false;
	}
	
	public long getZeroThreadTime()
	{
		return 0;
	}
	
	public int getZeroThreadCount()
	{
		return 0;
	}
	
	public int getThreadIdleCount()
	{
		if (this.myThreadPool!=null)
		{
			// Idle threads are the maximum thread count minus the queued tasks, e.g. 10 - 3 = 7.
			return this.myThreadPool.getMaxThreadCount() - this.myThreadPool.getTaskQueue();
		}		
		return 0;
	}
	
	public int getCurrentThreadSize()
	{
		return this.myThreadPool.getSize();
	}
	
	public long getAuthTime()
	{
		return this.myAuthTime;
	}
	
	public abstract void setAuthenticationTimeout(long timeout);
	
	public long getTotalConnections()
	{
		return this.myConCount.get();
	}
	
	public long getTotalFailedConnections()
	{
		return this.myFailedCount;
	}
	
	public void setCurrentThreadSize(int theNewSize)
	{
		this.myNoOfThreads = theNewSize;
		if (this.myThreadPool!=null)
		{
			this.myThreadPool.setSize(theNewSize);
		}
	}
	/**
	 * Waits for a new connection
	 * @return new driver object
	 * @throws IOException
	 */
	public abstract fDriver performAccept() throws IOException; 

	/**
	 * Returns the name of this server driver
	 * @return
	 * @throws IOException
	 */
	public abstract String getName() throws IOException;

	/**
	 * Drops a driver from the internal list - when a driver is closed
	 * @param theDriver the driver to remove
	 */
	public synchronized void remove(fDriver theDriver)
	{
		this.myActive.remove(theDriver);
	}
	
	/**
	 * Starts the worker thread pool and the accept thread
	 */
	protected void start()
	{
		this.myThreadPool = new fThreadPool(myName,5,0,0,0,myNoOfThreads);
		this.myThreadPool.addTask(new fWorkerTask());
		// A worker can block for a long time in getNext() waiting for a connection, so stalled
		// tasks must be allowed.
		this.myThreadPool.setAllowStalledTasks(true);
		this.myAcceptThread.begin();

	}
	
	protected void stop()
	{
		this.isActive = false;
		if (this.myThreadPool!=null)
		{
			this.myThreadPool.close();
		}
	}
	
	//This class is called to handle incoming connections
	public static final class fAcceptThread extends fThread
	{
		private final Queue<fDriverMonitorEntry> acceptQueue;
		private final fServerDriver myServer;
		private volatile boolean running = true;

		public fAcceptThread(fServerDriver theServer)
		{
			this.myServer = theServer;
			this.setName(this.myServer.myName + " Accept Thread");
			this.acceptQueue = new Queue<fDriverMonitorEntry>();
			this.setDaemon(true);
		}
		
		/**
		 * Blocks until an entry arrives or the thread is stopped. Once stopped it returns null,
		 * even if entries are still queued.
		 */
		public fDriverMonitorEntry getNext()
		{
			synchronized (this.acceptQueue)
			{
				while (this.acceptQueue.size()==0 && this.running)
				{
					try
					{
						this.acceptQueue.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (this.running)
				{
					return this.acceptQueue.pop();
				}
			}
			return null;
		}
		
		public void begin()
		{
			this.start();
		}
		
		public void stop()
		{
			// Clear running before notifying so the woken waiter leaves its loop. A single notify
			// is enough because workers only call getNext() while holding myLock.
			this.running = false;
			synchronized (this.acceptQueue)
			{
				this.acceptQueue.notify();
			}
		}
		
		//Accepts new connections and queues them unless the backlog limit is exceeded
		public void run()
		{
			while (this.running)
			{
				try
				{
					fDriver aDriver = this.myServer.performAccept();
					// performAccept() may return null, and then the loop simply tries again.
					if (aDriver==null)
					{
						continue;
					}
					try
					{
						synchronized (this.acceptQueue)
						{
							// The check uses strict greater-than. With a max count of 100, the
							// queue can hold 101 entries and the next arrival is closed.
							if (this.acceptQueue.size()>this.myServer.myConnectionMonitor.getMaxCount())
							{
								fLogger.println("CommsServer: Backlog queue exceeded limit, unable to process incoming connection from "+aDriver.getId());
								try
								{
									aDriver.close();
								}
								catch (fException ex) {}
							}
							else
							{
								fDriverMonitorEntry ent = new fDriverMonitorEntry(aDriver);
								// Register with the monitor before queueing, so the entry is
								// tracked while it waits for a worker.
								this.myServer.myConnectionMonitor.add(ent);
								this.acceptQueue.put(ent);
								this.acceptQueue.notify();
							}
						}
					}
					catch (IOException e)
					{
						fLogger.println(e.getMessage());
						try
						{
							aDriver.close();
						}
						catch (fException ex) {}
					}
				}
				catch (IOException e)
				{
					// Once the thread is stopping, an accept failure is expected and is not
					// logged.
					if (this.running)
					{
						fLogger.println(fLogger.sFailure,e);
					}
				}
			}
		}
	}
	//Task which handles an incoming connection asynchronously
	//Associates a connection entry from a fDriverConnectionMonitor with a fDriver
	private class fWorkerTask implements fTask
	{
		public fWorkerTask()
		{
			synchronized (myLock)
			{
				myCurrentTasks++;
			}
		}
		
		public boolean reQueue()
		{
			// Only one worker keeps requeueing. Extra workers decrement the count and drop out.
			// Nothing requeues when closed, stopped or paused.
			if (isClosed)
			{
				return false;
			}
			boolean req = false;
			synchronized (myThreadPool)
			{
				if (isActive && !pause)
				{
					if (myCurrentTasks>1)
					{
						myCurrentTasks--;
						req = false;
					}
					else
					{
						req = true;
					}
				}
			}
			return req;
		}

		public void execute()
		{
			try
			{
				fDriverMonitorEntry currentCon = null;
				// Only one worker at a time waits for the next connection. As soon as it has one,
				// it adds a new worker, so accepting continues while this connection is validated.
				synchronized (myLock)
				{
					currentCon = myAcceptThread.getNext();
					if (currentCon!=null)
					{
						if (isClosed)
						{
							currentCon.getDriver().close();
							return;
						}
						myThreadPool.addTask(new fWorkerTask());
					}
				}
				if (currentCon!=null)
				{
					synchronized (fServerDriver.this)
					{
						// The driver is tracked for close() and the inactivity scan only while
						// queued tasks are below the maximum thread count.
						if (myThreadPool.getTaskQueue()<myThreadPool.getMaxThreadCount())
						{
							myActive.add(currentCon.getDriver());
						}
					}
					// This back reference lets the driver reach its server, e.g. to call remove()
					// when it closes.
					currentCon.getDriver().myServer = fServerDriver.this;
					try
					{
						// The timing covers validate, open and the accept handler.
						long authTime = fTimer.getTicks();
						if (validate(currentCon.getDriver()))
						{
							currentCon.getDriver().open();
							if (myAcceptHandler == null)
							{
								fLogger.log.report(fLogger.sFatal, "CommsServer: No accept handlers have been registered so can not process new connection");
								currentCon.getDriver().close();
							}
							else
							{
								if (!currentCon.getDriver().isClosed)
								{
									myAcceptHandler.accept(currentCon.getDriver(), fServerDriver.this);
									myConCount.incrementAndGet();
									long diff = fTimer.getTicks() - authTime;
									if (diff > 500)
									{
										if (fLogger.canLog(fLogger.sSuccess))
										{
											if (fLogger.canLog(fLogger.sSuccess))
											{
												fLogger.log.report(fLogger.sSuccess, "CommsServer: Authentication took " + diff  + "ms");
											}
										}
									}
									// This is a running total across all connections, not an
									// average.
									synchronized (fServerDriver.this)
									{
										myAuthTime += diff;
									}
								}
							}
						}
						// Reached whether or not validation passed, so the monitor entry is always
						// released on the normal path.
						myConnectionMonitor.remove(currentCon);
					}
					catch (Throwable e)
					{
						// A policy request is counted as a connection, not a failure. The driver
						// is neither closed nor removed from myActive.
						if (!"Policy request received".equals(e.getMessage()))
						{
							try
							{
								synchronized (fServerDriver.this)
								{
									myFailedCount++;
								}
								fLogger.log.report(fLogger.sFailure,"CommsServer: driver=" + currentCon.getDriver().getClass().getSimpleName() + "/"
										+ currentCon.getDriver() + " - "
										+ e);
								// Authentication failures get only the one-line report above,
								// without a stack trace.
								if (e instanceof fException && 
										((e.getCause() instanceof fAuthenticationException 
												|| e.getCause() instanceof SaslException
												|| e.getCause() instanceof LoginException))) 
								{}
								else
								{
									fLogger.println(fLogger.sFailure,e);
								}
								try
								{
									currentCon.getDriver().close();
								}
								catch (Exception ex2){}
							}
							finally
							{
								// Runs even if logging or closing throws, so the entry never
								// lingers in the monitor or in myActive.
								myConnectionMonitor.remove(currentCon);
								synchronized (fServerDriver.this)
								{
									myActive.remove(currentCon.getDriver());
								}
							}
						}
						else
						{
							myConCount.incrementAndGet();
							myConnectionMonitor.remove(currentCon);
						}
					}
				}
			}
			catch(Throwable e)
			{
				// Errors that occur after close() are expected while shutting down and are not
				// logged.
				if (!isClosed)
				{
					if (e instanceof IOException)
					{
						fLogger.println(e.toString());
					}
					else
					{
						fLogger.println(e);
					}
				}
			}
		}
	}

	/**
	 * This can be used by an accepting driver if it needs to do more validation inside
	 * of the framework before it can complete a driver connection, example of 
	 * this would be the HTTP Servers Handshake
	 * @param thzDrvier
	 * @throws Exception
	 */
	public void completeDriverConnection(fDriver thzDrvier) throws Exception
	{
		// A policy request is not an error here: the driver is neither handed to the accept
		// handler nor counted.
		boolean isPolicyRequest = false;
		try
		{
			thzDrvier.open();
		}
		catch (fException ex)
		{
			if ("Policy request received".equals(ex.getMessage()))
			{
				isPolicyRequest = true;
			}
			else
			{
				throw ex;
			}
		}
		if (myAcceptHandler == null)
		{
			fLogger.log.report(fLogger.sFatal, "CommsServer: No accept handlers have been registered so can not process new connection");
			thzDrvier.close();
		}
		else
		{
			if (!isPolicyRequest)
			{
				myAcceptHandler.accept(thzDrvier, fServerDriver.this);
				myConCount.incrementAndGet();
			}
		}
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalvavio.foundation.base.fMonitorable#state()
	 */
	public fMonitorState state()
	{
		if (this.isClosed)
		{
			// Once closed, the driver removes itself from the monitor and reports OK.
			fMonitor.getInstance().del(this);
			return fMonitorState.OK;
		}
		if (fLogger.canLog(fLogger.sSuccess))
		{
			fLogger.println(fLogger.sSuccess,"Scanning " + this.myName + " for inactive drivers");
		}
		int inActiveCount = 0;
		long timeout = fTimer.getTicks() - fServerDriver.myInactiveDriverTimeout;
		int x = 0;
		while(x<this.myActive.size())
		{
			fDriver aDriver = this.myActive.get(x); 
			if (aDriver.isClosed())
			{
				this.myActive.remove(x);
				continue;
			}
			// A driver is inactive if either direction has been quiet past the timeout.
			if (aDriver.getLastRead()<timeout || aDriver.getLastWrite()<timeout)
			{
				inActiveCount++;
			}
			x++;
		}
		
		if (inActiveCount==0)
		{
			return fMonitorState.OK;
		}
		fLogger.println(fLogger.sLog, "Monitor> Detected " + inActiveCount + " inactive drivers bound to " + this.myName + ", will attempt to release them");
		return fMonitorState.FAIL;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalvavio.foundation.base.fMonitorable#rectify()
	 */
	public void rectify() throws Exception
	{
		long timeout = fTimer.getTicks() - fServerDriver.myInactiveDriverTimeout;
		int x = 0;
		// Drivers are collected first and closed afterwards, because closing can remove them from
		// myActive.
		ArrayList<fDriver> toClose = new ArrayList<fDriver>();
		while(x<this.myActive.size())
		{
			fDriver aDriver = this.myActive.get(x); 
			if (aDriver.isClosed())
			{
				this.myActive.remove(x);
				continue;
			}
			if (aDriver.getLastRead()<timeout || aDriver.getLastWrite()<timeout)
			{
				toClose.add(aDriver);
			}
			x++;
		}
		for (fDriver aDriver : toClose)
		{
			try
			{
				fLogger.println(fLogger.sLog, "Driver inactive on adapter " + this.myName + ", will be closed and released:" + aDriver.getId() +
						" " + aDriver.getSubject() + " " + ": Rx:" + aDriver.getLastRead() + " Tx:" + aDriver.getLastWrite());
				aDriver.close();
			}
			catch (Exception e)
			{
				// If close fails, drop the driver from the list directly.
				this.myActive.remove(aDriver);
			}
		}
	}

	/**
	 * Is this backed by a virtual connection
	 * @return
	 */
	public boolean isVirtual() {
		return isVirtual;
	}


}
