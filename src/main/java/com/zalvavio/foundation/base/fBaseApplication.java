package com.zalvavio.foundation.base;

import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;

/**
 * Class to provide basic application shutdown methods. Useful methods to allow
 * a class to referenc the application class - such as timeout values, re-try
 * values and so on
 * 
 */
public abstract class fBaseApplication {

	/**
	 * Created when the class loads, so getApplication returns this default until another
	 * application is constructed or set.
	 */
	private static fBaseApplication myApplication = new fDefaultApplication();
	private boolean exitOnDiskSpace = true;
	private boolean exitOnMemorySpace = true;
	private boolean exitOnIOErrors = true;
	private boolean exitOnInterfaceFailure = false;
	private String myName = "Application";
	private int myFileRetryCount = 10;
	private long myFileTimeout = 500;

	public fBaseApplication(String name) {
		this(name, true, true, true);
	}

	/**
	 * Initialises and register's this application with the fBaseApplication
	 * base class - the methods of this class will then be available from all
	 * classes within this environment
	 * 
	 * @param name
	 *            the name of the application
	 * @param exitOnDS
	 *            terminate the application on a low disk space error
	 * @param exitOnMM
	 *            terminate the application on a low/zero memory error
	 * @param exitOnIO
	 *            terminate the application on a read/write error
	 */
	public fBaseApplication(String name, boolean exitOnDS, boolean exitOnMM, boolean exitOnIO) {
		// Each constructor call replaces the global instance, so the last application constructed
		// is the one every caller sees. Registration happens before any subclass constructor body
		// runs.
		myName = name;
		exitOnDiskSpace = exitOnDS;
		exitOnMemorySpace = exitOnMM;
		exitOnIOErrors = exitOnIO;
		myApplication = this;
		// The memory manager is only created when memory errors should end the application.
		if (exitOnMemorySpace) {
			fMemoryManager.getInstance();
		}
	}

	/**
	 * Retrieve the active application instance associated with this environment
	 */
	public static fBaseApplication getApplication() {
		return (myApplication);
	}

	/**
	 * Attach an application to our base environment
	 * 
	 * @param app
	 *            the application instance
	 */
	public static void setApplication(fBaseApplication app) {
		myApplication = app;
	}

	/**
	 * Shutdown this application
	 * 
	 * @param reason
	 *            the reason to provide to the shutdown mechanism
	 */
	abstract public void shutdown(String reason);

	/**
	 * Performs a low disk space shutdown - only allocates the minimum amount of
	 * resources possible to perform, termfinates based upon the configuration
	 * 
	 * @param message
	 *            the message to shutdown with
	 */
	public void diskSpaceError(String message) {
		// Each error handler follows the same rule. If its exit flag is set, it closes the
		// application through shutdown. Otherwise it only prints the message and returns.
		if (exitOnDiskSpace) {
			applicationClosure(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Sets whether a transport interface socket failure should terminate the
	 * application
	 * 
	 * @param val
	 *            true or false - default is false
	 */
	public void setExitOnInterfaceFailure(boolean val) {
		exitOnInterfaceFailure = val;
	}

	/**
	 * Returns what the application is currently configured to do on a transport
	 * interface failure
	 * 
	 * @return true to terminate the application - otherwse false
	 */
	public boolean getExitOnInterfaceFailure() {
		return (exitOnInterfaceFailure);
	}

	/**
	 * Performs a shutdown based up a transport interface terminating
	 * 
	 * @param message
	 *            the reason
	 */
	public void interfaceError(String message) {
		if (exitOnInterfaceFailure) {
			applicationClosure(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Perform a application termination based upon a low memory error - again
	 * this is based upon the applications configuration
	 * 
	 * @param message
	 *            the reason
	 */
	public void memoryError(String message) {
		if (exitOnMemorySpace) {
			applicationClosure(message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Performas a application termination based upon a file descriptor error
	 * and the configuration of the application
	 * 
	 * @param message
	 *            the reason for the termination
	 */
	public void fileDescriptorError(String message) {
		if (exitOnIOErrors) {
			// A descriptor error is prefixed before closure, but printed bare when the application
			// does not exit.
			applicationClosure(" fatal environment error : " + message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Perform an application termination based upon a series of file
	 * operational failures. This can either be due to no space, locking or what
	 * ever - and the delete and rename methods here have been used but after N
	 * attempts have been made the operation has still failed. See the various
	 * delete and rename methods within this class
	 * 
	 * @param message
	 *            the reason for termination
	 */
	public void fileOperationFailure(String message) {
		if (exitOnIOErrors) {
			applicationClosure(" fatal file I/O error occurred : " + message);
		} else {
			System.out.println(message);
		}
	}

	/**
	 * Prints the reason, then calls the subclass shutdown. If shutdown throws anything, including
	 * an Error, the JVM exits with status 1 so that a failed shutdown cannot leave the process
	 * running.
	 */
	private void applicationClosure(String reason) {
		try {
			System.out.println(myName + " shutting down due to " + reason);
			shutdown(reason);
		} catch (Throwable e) {
			System.exit(1);
		}
	}

	/**
	 * Returns the configured wait time between file operation retries
	 */
	public long getFileTimeout() {
		// Used by fFile.rename and fFile.delete as the sleep in milliseconds after each failed
		// attempt.
		return (myFileTimeout);
	}

	/**
	 * Manually sets the wait time between file operation retries
	 * 
	 * @param myFileTimeout
	 *            the time to wait in milliseconds
	 */
	public void setFileTimeout(long myFileTimeout) {
		this.myFileTimeout = myFileTimeout;
	}

	/**
	 * Returns the configured file operation retry count
	 */
	public int getFileRetryCount() {
		// The number of attempts fFile makes. Zero or less means no attempt is made, and the
		// operation is reported as a failure.
		return (myFileRetryCount);
	}

	/**
	 * Manually sets the retry count for all file IO operations
	 * 
	 * @param myFileRetryCount
	 *            the number of attempts to perform
	 */
	public void setFileRetryCount(int myFileRetryCount) {
		this.myFileRetryCount = myFileRetryCount;
	}

	/**
	 * Indicates if exit on memory failure has been set
	 */
	public boolean exitOnMemoryError() {
		return exitOnMemorySpace;
	}

	/**
	 * Indicates if exit on disk failure has been set
	 */
	public boolean exitOnDiskError() {
		return exitOnDiskSpace;
	}

	/**
	 * Manually sets the exit on memory error
	 * 
	 * @param exitOnMemorySpace
	 *            true or false
	 */
	public void exitOnMemoryError(boolean exitOnMemorySpace) {
		this.exitOnMemorySpace = exitOnMemorySpace;
	}

	/**
	 * Manually set the exit on disk error
	 * 
	 * @param exitOnDiskSpace
	 *            true or false
	 */
	public void exitOnDiskError(boolean exitOnDiskSpace) {
		this.exitOnDiskSpace = exitOnDiskSpace;
	}

	/**
	 * Indicates if IO error handing has been set
	 * 
	 */
	public boolean isExitOnIOErrors() {
		return exitOnIOErrors;
	}

	/**
	 * Set if IO error handling
	 * 
	 * @param exitOnIOErrors
	 *            true or false
	 */
	public void setExitOnIOErrors(boolean exitOnIOErrors) {
		this.exitOnIOErrors = exitOnIOErrors;
	}

	/**
	 * Does nothing by default. Subclasses override it to act on a stalled pool.
	 */
	public void reportThreadPoolStall(String threadPoolName, fTask task) {
		// Empty - to be re-defined elsewhere
	}
}
