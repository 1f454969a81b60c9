package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.vm.VMHelper;

/**
 * Simple thread management class. 
 *
 */
public final class hThread implements Runnable {
	private fThread myVirtual;
	private Thread myThread;
	private boolean wait;
	private boolean rerun = true;
	protected boolean nameSet= false;
	
	/**
	 * Creates a new thread
	 */
	public hThread() {
		// wait is set before the thread starts, so the new thread parks in pause() until start()
		// is called.
		wait = true;
		myThread = VMHelper.allocateThread(this);
		myThread.setDaemon(true);
		myThread.start();
		setPriority(Thread.MIN_PRIORITY);
	}
	
	/**
	 * Sets the name of this thread
	 * @param aName The new name for the thread
	 */
	public void setName(String aName) {
		myThread.setName(aName);
	}
	
	/**
	 * @return The name of this thread
	 */
	public String getName() {
		return myThread.getName();
	}
	
	/**
	 * @return true if the thread is alive
	 */
	public boolean isAlive() {
		return myThread.isAlive();
	}
	
	/**
	 * @param thread the thread to check if were working for
	 * @return true if this is the thread we are working off
	 */
	public boolean isThread(Thread thread) {
		return thread == myThread;
	}
	
	/**
	 * @return the native thread we are working for
	 */
	public Thread getNative() {
		return myThread;
	}

	/**
	 * Changes the virtual thread so when we start this thread it's redirected
	 * towards running some other code via {@link fThread#localRun()}
	 * 
	 * @param ft The instance of {@link fThread} to use
	 */
	public void reset(fThread ft) {
		myVirtual = ft;
	}

	/**
	 * Sets the priority of this thread
	 * @param ps The required priority
	 */
	public void setPriority(int ps) {
		myThread.setPriority(ps);
	}
	
	/**
	 * This puts the whole thread on hold
	 */	
	private synchronized void pause() {
		// The wait flag is checked under the same lock that start() uses. A start() that arrives
		// before the thread parks is therefore not lost.
		try {
			if(wait) {
				wait();
			}
		} catch ( Exception e) {
		}
	}
	
	/**
	 * Starts this thread using the current {@link fThread} instance
	 */
	public synchronized void start() {
		wait = false;
		notify();
	}
	
	/**
	 * Stop the thread and close, will not be reused
	 *
	 */
	protected synchronized void stop() {
		// Clearing myThread stops finished() from storing this thread. Clearing myVirtual makes
		// run() return once the thread wakes.
		myThread = null;
		myVirtual = null;
		wait = false;
		notifyAll();
	}

	// Returns this thread to the reuse store, or lets it end when the store is full
	private void finished() {
		if ( myThread == null) {
			return;
		}
		myVirtual = null;
		wait = true;
		// The thread goes back to the store only when reuse is above 1 and the store has room.
		// Otherwise rerun is cleared and the native thread ends.
		if ( fThread.sMyReuseSize > 1 && fThread.getStoredThreads() < fThread.sMyReuseSize) {
			try {
				myThread.setName("idle");
			} catch ( Exception e) {
				// A thread that cannot be renamed is not stored and ends.
				rerun = false;
				return;
			}
			fThread.putStoredThread( this );
		} else {
			rerun = false;
		}
	}
	
	/**
	 * The underlying java code that is run
	 */
	public void run() {
		while( rerun) {
			pause();
			// A null target after waking means stop() was called or no fThread was set, so the
			// thread ends.
			if ( myVirtual == null) {
				return;
			}
			try {
				myVirtual.localRun();
			} finally {
				myVirtual = null;
				finished();
			}
		}
	}
}
