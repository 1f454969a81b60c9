package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * This class is designed to handle all memory issues. Any realm that is affected by memory spikes
 * can be written so that there is a single place to manage all memory resources.
 * 
 */
public final class fMemoryManager extends fThread {
	// Size of a byte array to be used by the cache
	public static int maxByteArraySize = 2000;
	// Size of the list to be cached
	public static int maxCacheDepth = 100;

	/**
	 * Read once at class load from the EnableWeakReference system property, so changing the
	 * property later has no effect.
	 */
	private static final boolean enableWeakReferenceCleanup;
	static {
		//Default to true
		String doClean = System.getProperty("EnableWeakReference", "true");
		boolean value = true;
		try {
			// Any value other than "true" (case ignored) turns the weak reference cleanup off.
			value = Boolean.parseBoolean(doClean);
		} catch (Exception e) { }
		enableWeakReferenceCleanup = value;
	}
	
	
	
	/** Small memory model, less then 16MB usable heap **/
	public static final int sSmallMemoryModel = 0;
	/** Medium memory model, between 16 and 64MB usable heap **/
	public static final int sMediumMemoryModel = 1;
	/** Big memory model, >= 64MB usable heap **/
	public static final int sLargeMemoryModel = 2;
	private static final int sSmallThreshold = 16 * 1024 * 1024;
	private static final int sMediumThreshold = 64 * 1024 * 1024;
	// Number of times to retry to allocate memory before gving up
	private static final int sMyRetryCount = 3;
	public static final Long UpdateEvent = 0L;
	public static final Long OutOfMemoryEvent = 1L;
	private static final fMemoryManager sMyManager;
	private static int sDelayTime = 2000;
	
	private static final long sTB = 1024L * 1024 * 1024 * 1024;
	private static final long sGB = 1024L * 1024 * 1024;
	private static final long sMB = 1024 * 1024;
	private static final long sKB = 1024;
	
	
	static {
		// This static block must stay after the EnableWeakReference block, because the constructor
		// reads enableWeakReferenceCleanup and static blocks run in source order. Loading this
		// class also starts the monitor thread.
		sMyManager = new fMemoryManager();
	}

	/**
	 * Get an instance of the memory manager, there is only ever 1 instance
	 * @return the memory manager
	 */
	public static fMemoryManager getInstance() {
		return sMyManager;
	}

	/**
	 * Set when an out of memory error has been handled and memory should be released
	 */
	private volatile boolean myOutOfMemExc = false;

	/**
	 * Define a run count
	 */
	private volatile long myRunCount = 0;

	// Next time the monitor job runs
	private long myIdleCounter = 0;

	// Last time a log message was outputted
	private long myLastLog = 0;
	// Number of times an outofmemoryerror has been caught in this JVM
	private long myOutOfMemoryErrors = 0;
	// Last time a out of memory error was logged
	private long myLastOOME = 0;
	// Number of times memory has been released after an out of memory error
	private int myReleaseMemoryCount = 0;
	// Run time memory access object
	private fRunTime myRuntime;

	/**
	 * Last time the memory users where asked to return used memory
	 */
	private long myLastRunTime;

	/**
	 * Get enable GC function after a mem usage threshold is passed?
	 * @return true if GC can be used when memory usage is high, false if user has disabled GC
	 */
	public boolean isEnableGC() {
		return myRuntime.enableGC;
	}

	/**
	 * Enable GC function after a mem usage threshold is passed
	 * @param enable true if GC can be used when memory usage is high, false if other
	 * components should implement high memory usage handling before using GC.
	 */
	public void setEnableGC(boolean enable) {
		myRuntime.enableGC = enable;
	}

	/**
	 * Add an object that will be notified if it needs to free memory
	 * @param user the user to add to the notification list
	 * @see fMemoryUser
	 */
	public void addMemoryUser(fMemoryUser user) {
		synchronized (myUsers) {
			myUsers.add(user);
		}
	}

	/**
	 * Remove an object that will be notified if it needs to free memory
	 * 
	 * @param user memory user to delete
	 * @see fMemoryUser
	 */
	public void delMemoryUser(fMemoryUser user) {
		synchronized (myUsers) {
			myUsers.remove(user);
		}
	}

	private ArrayList<fMemoryUser> snapshotUsers() {
		synchronized (myUsers) {
			return new ArrayList<fMemoryUser>(myUsers);
		}
	}

	// Custom defined memory to use, runtime values are used when it is not larger than the current heap
	private long myDefinedMemory = 0;
	private int myModel;
	private final ArrayList<fMemoryTrigger> myTriggers;
	private final ArrayList<fMemoryUser> myUsers;
	private long myFreeMemory;
	// The warning threshold
	private long myWarningThreshold;
	// The emergency threshold
	private long myEmergencyThreshold;
	// Percentage of memory used to release memory by, can be set by user
	// 0.75 == 75% of total memory
	private float sWarningPercent = 0.85f;
	// Percentage of memory used to determine that we need to do emergency
	// cleanup
	// 0.85 == 85% of total memory
	private float sEmergencyPercent = 0.95f;
	private long myTotalMemory;
        private WeakReference<MemoryMonitor> myJVMMemoryMonitor;

	public boolean hasReachedThreshold()
	{
		// True once used memory passes the warning percentage. Example: total 1000 MB at 0.85
		// gives a threshold of 850 MB, so this is true when less than 150 MB is free.
		return myFreeMemory < myTotalMemory - myWarningThreshold;
	}

	@Override
	public String getName() {
		return "Memory Manager";
	}
	
	/**
	 * fRuntime wrapper class around the java Runtime
	 */
	public class fRunTime {
		/**
		 * The GC flag starts off. originalGCFlag records whether setOverride was what switched it
		 * on.
		 */
		private final Runtime myRuntime;
		private boolean enableGC;
		private boolean originalGCFlag;

		/**
		 * Default constructor
		 */
		public fRunTime() {
			enableGC = false;
			originalGCFlag = true;
			myRuntime = Runtime.getRuntime();
		}

		/**
		 * Similar to Runtime.maxMemory();
		 * @return Runtime.maxMemory();
		 */
		public long maxMemory() {
			return myRuntime.maxMemory();
		}

		/**
		 * Similar to Runtime.freeMemory();
		 * @return Runtime.freeMemory();
		 */
		public long freeMemory() {
			return myRuntime.freeMemory();
		}

		/**
		 * Similar to Runtime.totalMemory();
		 * @return Runtime.totalMemory();
		 */
		public long totalMemory() {
			return myRuntime.totalMemory();
		}

		/**
		 * Allows Realms to control if GC() is called or not regardless of the
		 * users GC flag setting. This method allows realms to force memory to be
		 * freed. Use this only if required, and where applicable, the common
		 * memory manager is preferred. To override the setting that disables GC
		 * Call setOverride(), then call runtime.gc(), if on exit the override flag
		 * is not reset then realms can start freeing the memory they may have
		 * allocated. To reset the override call resetOverride();
		 */
		public void resetOverride() {
			// Only undoes a switch-on made by setOverride. A flag enabled through setEnableGC is
			// left alone.
			if (enableGC && originalGCFlag == false) {
				enableGC = false;
				originalGCFlag = true;
				log(fLogger.sLog, "Resetting overriding for GC disable flag since free memory has fallen below threshold");
			}
		}

		/**
		 * Used when memory gets low and we wish GC to be called regardless of the
		 * value of the GC enable flag
		 */
		public void setOverride() {
			if (enableGC == false) {
				enableGC = true;
				originalGCFlag = false;
				log(fLogger.sLog, "Overriding GC disable flag due to memory usage");
			}
		}

		/**
		 * Runs gc() method as long as its enable flag is true
		 */
		public void gc() {
			// Does nothing while the flag is off, including when called from the OOME and execute
			// paths.
			if (enableGC) {
				myRuntime.gc();
				log(fLogger.sInformative, "Called System GC to force memory to be released");
			}
		}

		/**
		 * Run finalization and gc() regardless of the GC enable flag
		 */
		public void completeFreeAndGC() {
			// Ignores the GC flag on purpose; it is only used while an allocation is waiting after
			// an OutOfMemoryError.
			log(7, "FATAL: Memory allocation has raised OOME, attempting to release and free objects.");
			System.runFinalization();
			myRuntime.gc();

		}
	}

	/**
	 * The monitor is held only weakly, so the first collection that clears it triggers
	 * MemoryMonitor.finalize.
	 */
	private fMemoryManager() {
            if(enableWeakReferenceCleanup) {
                myJVMMemoryMonitor = new WeakReference<MemoryMonitor>(new MemoryMonitor(this));
            }
                
		runThread = true;
		threadExit = false;
		setName("MemoryManagement");
		// Daemon thread, so the manager never keeps the JVM alive on its own.
		setDaemon(true);

		// No memory user until started
		myLastRunTime = fTimer.getTicks();
		// myRuntime must exist before setMaxMemory, because updateValues reads it.
		myRuntime = new fRunTime();
		myTriggers = new ArrayList<fMemoryTrigger>();
		// This sets myTotalMemory, which the memory model choice below depends on.
		setMaxMemory(myRuntime.maxMemory());
		myLastLog = fTimer.getTicks();

		// Example: a 48 MB total gives the medium model; 64 MB or more gives the large model.
		if (myTotalMemory < sSmallThreshold) {
			myModel = sSmallMemoryModel;
		} else if (myTotalMemory < sMediumThreshold) {
			myModel = sMediumMemoryModel;
		} else {
			myModel = sLargeMemoryModel;
		}

		myUsers = new ArrayList<fMemoryUser>();

		// Started last, so run() only ever sees fully built fields.
		start();
	}

	private volatile boolean runThread;
	private volatile boolean threadExit;

	/**
	 * Waits up to 20 x 100 ms = 2 s for run() to set threadExit. The monitor thread is
	 * interrupted so that it leaves its sDelayTime sleep.
	 */
	public void shutdown() {
		runThread = false;
		if (getNative() != null) getNative().interrupt();
		for (int i = 0; i < 20; i++) {
			if (threadExit == false) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} else
				break;
		}
	}

	public float getWarningThreshold() {
		return sWarningPercent;
	}

	public float getEmergencyThreshold() {
		return sEmergencyPercent;
	}

	/**
	 * Set the level at which we release memory
	 * 
	 * @param percentage
	 *            a percentage to set the threshold
	 */
	public void setWarningThreshold(float percentage) {
		sWarningPercent = percentage;
		updateValues();
	}

	/**
	 * Set the level at which we release memory
	 * 
	 * @param percentage
	 *            a percentage to set the threshold
	 */
	public void setEmergencyThreshold(float percentage) {
		sEmergencyPercent = percentage;
		updateValues();
	}

	/**
	 * Get the delay in ms between memory management monitor calls to check low
	 * memory.
	 * 
	 * @return the current monitor sleep in ms
	 */
	public static int getScheduledDelay() {
		return sDelayTime;
	}

	/**
	 * Set the delay in ms between memory management monitor calls
	 */
	public static void setScheduledDelay(int delayTime) {
		sDelayTime = delayTime;
	}

	public long reSchedule() {
		return sDelayTime;
	}

	/**
	 * Calculate the current memory usage as a percentage
	 * 
	 * @return the memory usage as a percentage
	 */
	public long currentUsage() {
		updateValues();
		// Integer arithmetic truncates. Example: total 1000 MB gives 10 MB per percent; 155 MB
		// free gives 15, so the result is 85.
		return 100 - (myFreeMemory / (myTotalMemory / 100));
	}

	/**
	 * Get the pre calculated memory threshold
	 * 
	 * @return the memory threshold that we have to pass in order to start
	 *         releasing used memory
	 */
	public long getWarningMemoryThreshold() {
		return myWarningThreshold;
	}

	/**
	 * Get the pre calculated emergency memory threshold
	 * 
	 * @return the emergency memory threshold
	 */
	public long getEmergencyMemoryThreshold() {
		return myEmergencyThreshold;
	}

	private void updateValues() {
		long fr = myRuntime.freeMemory();
		long tm = myRuntime.totalMemory();
		// When the defined size exceeds the current heap, bytes used are kept and only the total
		// grows. Example: defined 512 MB, heap 256 MB with 56 MB free gives 200 MB used, so total
		// 512 and free 312.
		if (myDefinedMemory > tm) {
			long diff = tm-fr;
			myTotalMemory = myDefinedMemory;
			myFreeMemory = myTotalMemory - diff;
		} else {
			myTotalMemory = tm;
			myFreeMemory = fr;
		}

		// Thresholds are absolute byte counts of used memory. Example: 1000 MB x 0.95 = 950 MB.
		myWarningThreshold = (long) (myTotalMemory * sWarningPercent);
		myEmergencyThreshold = (long) (myTotalMemory * sEmergencyPercent);
	}

	/**
	 * Handles an out of memory exception by logging a memory analysis, asking
	 * the memory users to release memory and notifying the triggers
	 * 
	 * @param deeperError
	 *            the deeper error that can be presented alone with the out of
	 *            memory exception
	 */
	public void handleOutOfMemoryException(Throwable deeperError) {
		// Counts calls to this method; myOutOfMemoryErrors separately counts calls to
		// outOfMemoryHandler.
		myOutOfMemoryExceptions++;
		// The full analysis runs at most once per 10000 ticks; calls in between only request GC.
		if (myLastOOME + 10000 < fTimer.getTicks()) {
			// Right, log some stuff and really do some GCing
			myLastOOME = fTimer.getTicks();
			if (deeperError != null)
				fLogger.println(fLogger.sAudit, deeperError);

			log(fLogger.sAudit, "Out Of Memory Exception has been raised by the JVM, will attempt to produce memory analysis");
			log(fLogger.sAudit, "Thread name which raised exception : " + Thread.currentThread().getName());
			log(fLogger.sAudit, "Current number of threads          : " + Thread.activeCount());
			log(fLogger.sAudit, "Current Memory usage : " + currentUsage() + "%");
			log(fLogger.sAudit, "Current Heap Size    : " + myRuntime.totalMemory());
			log(fLogger.sAudit, "Current Free Size    : " + myRuntime.freeMemory());
			log(fLogger.sAudit, "Requesting Garbage Collection");
			myRuntime.gc();
			callMemoryUsers(myTotalMemory - myEmergencyThreshold, true);
			myRuntime.gc();
			log(fLogger.sAudit, "Current Memory usage : " + currentUsage() + "%");
			log(fLogger.sAudit, "Current Heap Size    : " + myRuntime.totalMemory());
			log(fLogger.sAudit, "Current Free Size    : " + myRuntime.freeMemory());
			log(fLogger.sAudit, "Scanning Memory users with a threshold of " + sMB);
			// Only users above 1 MB (sMB) are listed.
			for (fMemoryUser mu : snapshotUsers()) {
				if (mu.getUsage() > sMB) {
					log(fLogger.sAudit, "  " + mu.getName() + " is currently using " + mu.getUsage());
				}
			}
		} else {
			log(fLogger.sAudit, "Requesting Garbage Collection");
			myRuntime.gc();
		}
		// Triggers are notified on every call, throttled or not.
		for (fMemoryTrigger trig : myTriggers)
			trig.update(OutOfMemoryEvent);
		// Holds the calling thread for 1 s to give the releases time to take effect.
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}
	private void log(int logLevel, String message) {
		// Nothing is logged until at least one memory user is registered.
		if (myUsers.size() > 0 && fLogger.canLog(logLevel)) {
			fLogger.log.report(logLevel, "MemoryManager: " + message);
		}
	}

  /**
   * Number of time sthat we have released memory
   */
  public long getReleaseMemoryCount()
  {
    return myReleaseMemoryCount;
  }

  /**
   * Get free memory
   * 
   * @return the amount of memory free in bytes
   */
  public long getFreeMemory()
  {
    return myFreeMemory;
  }

  /**
   * Set the realms max memory footprint
   * 
   * @param mem the value to use in bytes
   */
  public void setMaxMemory(long mem)
  {
    myDefinedMemory = mem;
    updateValues();
  }

  /**
   * Get defined total memory amount
   * 
   * @return the amount of memory set to be used by the realm
   */
  public long getTotalMemory()
  {
    return myTotalMemory;
  }

  /**
   * <P>
   * Call the GC on a regular basis, if memory is above the threshold value the gc will run
   * </P>
   */
  public void run()
  {
    try
    {
      while (runThread == true)
      {
        // Each iteration catches Throwable, so one failing execute does not end monitoring.
        try
        {
          Thread.sleep(sDelayTime);
          if (runThread)
          {
            execute();
          }
        }
        catch (Throwable e)
        {
          fLogger.println(e);
        }
      }
    }
    finally
    {
      // shutdown polls this flag to learn that the loop has ended.
      threadExit = true;
    }
  }

  public void execute()
  {
    updateValues();
    boolean memReleased = false;
    long mf = myFreeMemory;
    // Emergency case: used memory is above the emergency percentage. Users are called with force
    // and GC is enabled through the override.
    if (myFreeMemory < (myTotalMemory - myEmergencyThreshold))
    {
      // Ok, emergency case, call everyone!!
      memReleased = true;
      callMemoryUsers(myTotalMemory - myEmergencyThreshold, true);
      myRuntime.setOverride();
      myRuntime.gc();
      // Logging from both threshold branches shares myLastLog, so at most one message is written
      // per 10000 ticks.
      if (myLastLog + 10000 < fTimer.getTicks())
      {
        myLastLog = fTimer.getTicks();
        updateValues();
        if (myRuntime.enableGC == false)
        {
          log(6, "Warning, Low free memory detected, " + memoryToString(myFreeMemory) + ", this may lead to out of memory exceptions if not handled.");
        }
        else
        {
          log(fLogger.sAudit, "Memory usage exceeds " + (sEmergencyPercent * 100.0) + "%, Free memory before = " + memoryToString(mf) + ", After = "
              + memoryToString(myFreeMemory));
        }
      }
    }
    else if (myFreeMemory < (myTotalMemory - myWarningThreshold))
    {
      // Marks that memory was released this run, so the OOME follow-up below is skipped.
      memReleased = true;
      callMemoryUsers(myTotalMemory - myWarningThreshold, false);
      myRuntime.setOverride();
      myRuntime.gc();

      if (myLastLog + 10000 < fTimer.getTicks())
      {
        myLastLog = fTimer.getTicks();
        updateValues();
        if (myRuntime.enableGC == false)
        {
          log(6, "Warning, Low free memory detected, " + memoryToString(myFreeMemory) + ", this may lead to out of memory exceptions if not handled.");
        }
        else
        {
          log(fLogger.sLog, "Memory usage exceeds " + (sWarningPercent * 100.0) + "%, Free memory before = " + memoryToString(mf) + ", After = "
              + memoryToString(myFreeMemory));
        }
      }
      // This second request is subject to the same 5000-tick gap as the first call in this branch.
      callMemoryUsers(myTotalMemory - myWarningThreshold, false);
      myRuntime.gc();
    }
    else
    {
      // Reset override flag if it needs to be since we are below all thresholds
      myRuntime.resetOverride();
    }
    // Either call memory, reduce usage, or dont run at all.
    if (myOutOfMemExc && memReleased == false)
    {
      // Follows an allocation failure flagged by outOfMemoryHandler when no threshold branch ran.
      // An unforced release is tried first, and a forced one only if it reports failure.
      if (callMemoryUsers(myTotalMemory - myWarningThreshold, false) == false)
      {
        callMemoryUsers(myTotalMemory - myWarningThreshold, true);
      }
      myReleaseMemoryCount++;
      // Cleared, so each flagged failure is handled once.
      myOutOfMemExc = false;
    }
    // Monitor job
    if (myIdleCounter < fTimer.getTicks())
    {
      // Periodic monitor: runs at most once every 30000 ticks whatever the usage.
      myRuntime.gc();
      updateValues();
      log(fLogger.sLog, "Monitor: Memory Free, Before " + memoryToString(mf) + ", After " + memoryToString(myFreeMemory));
      myIdleCounter = fTimer.getTicks() + 30000;
    }
    // outOfMemoryHandler waits for this counter to change.
    myRunCount++;
    for (fMemoryTrigger trig : myTriggers)
    {
      trig.update(UpdateEvent);
    }
  }

  /**
   * Make all memory users release their memory
   *
   * @param aThreshold the threshold that the internal usage will be checked onto
   * @param aForce force the running of the memory consumers
   * @return true if free memory is above the threshold afterwards
   */
  public boolean callMemoryUsers(long aThreshold, boolean aForce)
  {
    // Calls are throttled: forced requests need 100 ticks since the last run, unforced ones 5000.
    // A throttled call returns false and does nothing.
    long now = fTimer.getTicks();
    long gap = 5000;
    if (aForce)
    {
      gap = 100;
    }
    if ((myLastRunTime + gap) > now)
    {
      return false;
    }
    myLastRunTime = now;
    // do the following
    // 1. Call the GC
    // 2. Call other memory users
    myRuntime.gc();
    // Compares the JVM's raw free bytes, not the adjusted myFreeMemory, with aThreshold.
    if (myRuntime.freeMemory() < aThreshold)
    {
      // There isn't enough memory here, cycle round all
      // memory users and get them to do cleanups
      for (fMemoryUser mc : snapshotUsers())
      {
        // A failing user is logged and the remaining users are still called.
        try
        {
          mc.releaseMemory(aForce);
        }
        catch (Throwable e)
        {
          fLogger.println(e);
        }
      }
      myRuntime.gc();
    }
    // Return whether free memory is now above the threshold
    return myRuntime.freeMemory() > aThreshold;
  }
  /**
   * @return Returns the maxByteArraySize.
   */
  public int getMaxByteArraySize()
  {
    return maxByteArraySize;
  }
  /**
   * @param aByteArraySize The maxByteArraySize to set.
   */
  public void setMaxByteArraySize(int aByteArraySize)
  {
    // Changes only the live cache; a later setupCache uses the static maxByteArraySize again.
    if (myByteArrayManager != null)
    {
      myByteArrayManager.setMaxByteArraySize(aByteArraySize);
    }
  }
  /**
   * @param aDepth set the maximum depth
   */
  public void setMaxDepth(int aDepth)
  {
    if (myByteArrayManager != null)
    {
      myByteArrayManager.setMaxDepth(aDepth);
    }
  }
  /**
   * Enable the byte array cache
   */
  public void setupCache()
  {
    if (myByteArrayManager != null)
    {
      closeCache();
    }
    // The new cache is registered as a memory user, so it is asked to release on pressure.
    myByteArrayManager = new fByteArrayCacheManager(maxByteArraySize, maxCacheDepth);
    myByteArrayManager.enable();
    addMemoryUser(myByteArrayManager);
  }

  /**
   * Close a byte array cache
   */
  public void closeCache()
  {
    fByteArrayCacheManager manager = null;
    if (myByteArrayManager != null)
    {
      manager = myByteArrayManager;
      // The field is cleared before clear(), so allocate and release stop using this cache first.
      myByteArrayManager = null;
      delMemoryUser(manager);
      manager.clear();
    }
  }
  /**
   * Cache manager
   */
  private fByteArrayCacheManager myByteArrayManager;

  /**
   * Allocates a byte array of a specified size. The memory manager may allow
   * this byte array to be re-used. This should be used with care, since the
   * allocated arrays are re-usable, any reference to it must be nulled when
   * released.
   *
   * @param aSize Size of array to be allocated
   * @return a byte array of the specified size
   */
  public final byte[] allocateBuffer(int aSize)
  {
    // With the cache enabled the array may be a reused one; callers return it through release.
    byte[] buff = null;
    if (myByteArrayManager != null)
    {
      buff = myByteArrayManager.allocate(aSize);
    }
    else
    {
      buff = new byte[aSize];
    }
    return buff;
  }

  /**
   * Allocates a byte array, retrying after out of memory errors
   * 
   * @param aSize Size of array to be allocated
   * @param aHandler notified of each out of memory error, may be null
   * @return a byte array of the specified size
   */
  public final byte[] allocateBuffer(int aSize, fMemoryExceptionHandler aHandler)
  {
    byte[] buff = null;
    int i = 0;
    // Up to 3 attempts. Each failure can wait about 10 s in outOfMemoryHandler, so the worst case
    // is roughly 30 s before the error.
    while (buff == null && i < sMyRetryCount)
    {
      try
      {
        if (myByteArrayManager != null)
        {
          buff = myByteArrayManager.allocate(aSize);
        }
        else
        {
          buff = new byte[aSize];
        }
      }
      catch (OutOfMemoryError oome)
      {
        if (aHandler != null)
        {
          aHandler.handleMemoryException(oome);
        }
        i++;
        // Wait for the memory manager to release memory
        outOfMemoryHandler();
      }
    }
    // After the last retry fails, the failure is reported to the application and rethrown as an
    // OutOfMemoryError.
    if (buff == null)
    {
      handleOutOfMemoryException(null);
      fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + aSize);
      throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + aSize);
    }
    return buff;
  }

  /**
   * @param aArray the array to return to the cache
   */
  public void release(byte[] aArray)
  {
    if (myByteArrayManager != null && aArray != null)
    {
      myByteArrayManager.deallocate(aArray);
    }
  }

  /**
   * Allocate an object array
   * @param aSize the size of the array to be allocated.
   */
  public Object[] allocateObjectArray(int aSize)
  {
    // Same retry scheme as allocateBuffer, without the cache or a handler.
    Object[] buff = null;
    int i = 0;
    while (buff == null && i < sMyRetryCount)
    {
      try
      {
        buff = new Object[aSize];
      }
      catch (OutOfMemoryError oome)
      {
        i++;
        // Wait for the memory manager to release memory
        outOfMemoryHandler();
      }
    }
    if (buff == null)
    {
      handleOutOfMemoryException(null);
      fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + aSize);
      throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + aSize);
    }
    return buff;
  }

  public int getMemoryModel()
  {
    return myModel;
  }
  /**
   * @return the number of out of memory errors handled
   */
  public long getOutOfMemoryErrors()
  {
    return myOutOfMemoryErrors;
  }
  /**
   * Called when a memory allocation fails. Waits for the memory manager thread
   * to complete a run, forcing a full GC every second, for up to 10 seconds.
   */
  public void outOfMemoryHandler()
  {
    myOutOfMemoryErrors++;
    long run = myRunCount;
    myOutOfMemExc = true;
    int count = 0;
    int loops = 0;
    // Waits until the monitor thread completes one execute, which then runs the OOME release path.
    while (run == myRunCount)
    {
      try
      {
        Thread.sleep(10);
        count++;
        // Every 100 sleeps of 10 ms (about 1 s), finalization and GC are forced regardless of the
        // GC flag.
        if (count == 100)
        {
          loops++;
          count = 0;
          myRuntime.completeFreeAndGC();
        }
        // Gives up after 10 such rounds, about 10 s.
        if (loops == 10)
        {
          fLogger.println(fLogger.sLog, "MemoryManager: Exceeded 10 second delay waiting on memory manager to release memory");
          break;
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  public long getOutOfMemoryExceptions()
  {
    return myOutOfMemoryExceptions;
  }

  private int myOutOfMemoryExceptions = 0;

  /**
   * @param aFile the file the buffer was mapped from
   * @param aBuffer the buffer to unmap
   */
  public void unmap(RandomAccessFile aFile, MappedByteBuffer aBuffer)
  {
    if (aFile == null || aBuffer == null)
      return;

    try
    {
      // Looks up an "unmap" method on the channel's runtime class. It is invoked with a null
      // target, so it must be static. Any failure is only logged, at level 3.
      Method unmapper = aFile.getChannel().getClass().getDeclaredMethod("unmap", new Class[]
      { MappedByteBuffer.class });
      // Make accessible
      unmapper.setAccessible(true);
      // Invoke the unmap method on our channel, passing in the current mapping
      unmapper.invoke(null, new Object[]
      { aBuffer });
    }
    catch (Exception e)
    {
      if (fLogger.canLog(fLogger.sFailure))
      {
        fLogger.println(fLogger.sFailure, e);
      }
    }
  }

  /**
   * @param aFile the file to map
   * @param aMaxWriteBuffer the size of the mapping
   * @return the mapped buffer, or null if it could not be mapped
   */
  public MappedByteBuffer map(RandomAccessFile aFile, int aMaxWriteBuffer)
  {
    if (aFile == null)
    {
      return null;
    }
    MappedByteBuffer buffer = null;

    try
    {
      // Maps from offset 0 for aMaxWriteBuffer bytes. In READ_WRITE mode FileChannel.map grows the
      // file if it is shorter. Returns null on any failure.
      buffer = aFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, aMaxWriteBuffer);
    }
    catch (IOException e1)
    {
      fLogger.println(fLogger.sFatal, e1);
    }
    catch (Exception e)
    {
      if (fLogger.canLog(fLogger.sFailure))
      {
        fLogger.println(fLogger.sFailure, e);
      }
    }
    return buffer;
  }

  /**
   * Delete a trigger from the triggers list
   * @param trig the trigger that was set via addTrigger
   */
  public void delTrigger(fMemoryTrigger trig) {
    myTriggers.remove(trig);
  }
  /**
   * Set a trigger for when memory usage is updated
   * @param trig the trigger to notify on memory usage updates
   */
  public void addTrigger(fMemoryTrigger trig) {
    myTriggers.add(trig);
  }
  
  /**
   * Convert a number of bytes to a more human readable form
   * @param amount the amount of memory to format
   * @return a formated memory value
   */
  private static String memoryToString(long amount) {
    // A unit is used only above twice its size. Example: 1.5 GB prints as 1536.0 MB, 3 GB as 3.0
    // GB.
    if (amount > (2 * sTB)) { // TERABYTES
      return round(amount, sTB) + " TB";
    } else if (amount > (2 * sGB)) { // GIGABYTES
      return round(amount, sGB) + " GB";
    } else if (amount > (2 * sMB)) { // MEGABYTES
      return round(amount, sMB) + " MB";
    } else if (amount > (2 * sKB)) { // KILOBYTES
      return round(amount, sKB) + " KB";
    } else {
      return "" + amount + " Bytes";
    }
  }
  
  /**
   * Rounds a value to a more limited range using a denominator to generate the value
   * @param value
   * @param denom
   * @return the value divided by denom, rounded down to 2 decimal places
   */
  private static double round(long value, long denom) {
    // Floors to 2 decimals. Example: 3,500,000 / 1,048,576 = 3.337..., giving 3.33.
    double ret = (double) value / denom;
    ret *= 100;
    ret = Math.floor(ret);
    ret /= 100;
    return ret;
  }
  
	/**
	 * Used only as a GC probe: when the weakly held instance is collected, its finalizer asks
	 * every memory user to release.
	 */
	public static class MemoryMonitor {

		private fMemoryManager myManager;

		public MemoryMonitor(fMemoryManager manager) {
			myManager = manager;
		}

		public void finalize() throws Throwable {
			try {
				// Long.MAX_VALUE is always above free memory, so users are called unless the
				// 100-tick throttle applies.
				myManager.callMemoryUsers(Long.MAX_VALUE, true);
				super.finalize();
			} finally {
				// Re-arms the probe with a fresh instance, so the next collection triggers it again.
				if (enableWeakReferenceCleanup) {
					myManager.myJVMMemoryMonitor = new WeakReference<MemoryMonitor>(new MemoryMonitor(myManager));
				}
			}
		}
	}
}
