package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.util.Random;

/**
 * A class to handle scheduled tasks for an event buffer
 * - maintenance script/utility, TTL, Capacity and cache management 
 *
 *
 */
public class fEventManagementThread implements fStoreMonitor {
    private fEventManager myBem;
    private fChangeNotifiable myChangeNotifiable;
    private fTTLMonitor myTTLMonitor;
    private fCapacityMonitor myCapacityMonitor;
    private fMaintenanceMonitor myMaintMonitor;
    private fCacheMonitor myCacheMonitor;
    private fSyncWriteMonitor mySyncMonitor;
    
    private boolean fMonitorTTL = false;
    private boolean fMonitorCapacity = false;
    private boolean fMonitorCache = false;
    private boolean active = true;
    private static long sMyCacheAge = 60*1000; // 1 minute
    private static long sMyMinScheduleTime = 1000; // 1 second
    private static long sMyMaxScheduleTime = 10*1000; // 10 seconds
    private static int sThreadPoolSize = 4; // number of threads to use in thread pool
    
    /**
     * Shared by every instance and used only to randomise the first schedule of the capacity,
     * maintenance and cache monitors.
     */
    private static final Random myRandom = new Random(System.currentTimeMillis()*fTimer.getTicks());
    /**
     * Built when the class loads, so the memory model and sThreadPoolSize must be set before then
     * to take effect.
     */
    private static fThreadPool sMyThreadPool = setupThreadPool(); 
    private static boolean sEnableAutoMaintenance = true;
    
    public static final long MAINTENANCE_THRESHOLD_DISABLED = -1;

    /**
     * 
     * @return boolean automatic maintenance 
     */
    public static boolean isEnableAutoMaintenance() {
        return sEnableAutoMaintenance;
    }

    /**
     * 
     * @param sEnableAutoMaintenance boolean flag for enabling automatic maintenance 
     */
    public static void setEnableAutoMaintenance(boolean sEnableAutoMaintenance) {
        fEventManagementThread.sEnableAutoMaintenance = sEnableAutoMaintenance;
    }

    /**
     * 
     * @return long max cache age  
     */
    public static long getCacheAge() {
        return sMyCacheAge;
    }

    /**
     * 
     * @param sMyCacheAge max time in ms of event to remain in cache
     */
    public static void setCacheAge(long sMyCacheAge) {
        fEventManagementThread.sMyCacheAge = sMyCacheAge;
    }
    
    /**
     * 
     * @return int number of threads in tread pool 
     */
    public static int getThreadPoolSize() {
        return sThreadPoolSize;
    }

    /**
     * 
     * @param size number of threads in tread pool
     */
    public static void setThreadPoolSize(int size) {
        sThreadPoolSize = size;
        if (sMyThreadPool != fThreadPool.getCommonThreadPool()) {
            sMyThreadPool.setSize(size);
        }
    }

    /**
     * 
     * @return long minimum schedule time to use 
     */
    public static long getMinScheduleTime() {
        return sMyMinScheduleTime;
    }

    /**
     * 
     * @param sMyMinScheduleTime set the minimum schedule time to use when monitoring event buffer
     */
    public static void setMinScheduleTime(long sMyMinScheduleTime) {
        fEventManagementThread.sMyMinScheduleTime = sMyMinScheduleTime;
    }

    /**
     * 
     * @return long maximum schedule time to use 
     */
    public static long getMaxScheduleTime() {
        return sMyMaxScheduleTime;
    }

    /**
     * 
     * @param sMyMaxScheduleTime set the maximum schedule time to use when monitoring event buffer
     */
    public static void setMaxScheduleTime(long sMyMaxScheduleTime) {
        fEventManagementThread.sMyMaxScheduleTime = sMyMaxScheduleTime;
    }

    /**
     * Creates the thread pool to use for scheduled tasks
     * 
     * @return fThreadPool to use 
     */
    private static fThreadPool setupThreadPool() {
        // Memory model 0 shares the common pool instead of a dedicated pool of sThreadPoolSize
        // threads.
        if (fMemoryManager.getInstance().getMemoryModel() == fMemoryManager.sSmallMemoryModel) {
            return fThreadPool.getCommonThreadPool();
        }
        return new fThreadPool("PersistentStore", sThreadPoolSize);
    }
    
    /**
     * creates a new instance to monitor the given event manager 
     * 
     * @param manager the event manager to monitor 
     * @param ttl t time to live to use for events in this buffer
     * @param capacity the capacity of the event buffer
     * @param maintThreshold the threshold before maintenance should be performed on the event buffer
     */
    public fEventManagementThread(fEventManager manager, long ttl, long capacity, long maintThreshold) {
        this(null, manager, ttl, capacity, maintThreshold);
    }

    /**
     * creates a new instance to monitor the given event manager and notify the change notifiable of changes
     * 
     * @param cn to notify when tasks have made changes 
     * @param manager the event manager to monitor 
     * @param ttl t time to live to use for events in this buffer
     * @param capacity the capacity of the event buffer
     * @param maintThreshold the threshold before maintenance should be performed on the event buffer
     */
    public fEventManagementThread(fChangeNotifiable cn, fEventManager manager, long ttl, long capacity, long maintThreshold) {
        myChangeNotifiable = cn;
        myBem = manager;
        // Relay managers get no tasks and never register this monitor.
        if(myBem instanceof fRelayEventManager) return;
        if (myBem instanceof fBufferedEventManager) {
            fBufferedEventManager myBem1 = (fBufferedEventManager) myBem;
            setupTasks(ttl, capacity, maintThreshold, myBem.supportCaching(), myBem1.syncWrites);
        } else {
            setupTasks(ttl, capacity, maintThreshold, myBem.supportCaching());
        }
    }
    
    /**
     * Create the scheduled tasks required for the given values
     * 
     * @param ttl configured time to live
     * @param capacity configured capacity
     * @param maintThreshold configured maintenance threshold
     * @param cacheEnabled whether caching is enabled
     */
    private void setupTasks(long ttl, long capacity, long maintThreshold, boolean cacheEnabled) {
        setupTasks(ttl, capacity, maintThreshold, cacheEnabled, false);
    }

    /**
     * Create the scheduled tasks required for the given values
     * 
     * @param ttl configured time to live
     * @param capacity configured capacity
     * @param maintThreshold configured maintenance threshold
     * @param cacheEnabled whether caching is enabled
     * @param syncWrites whether the store syncs its writes
     */
    private void setupTasks(long ttl, long capacity, long maintThreshold, boolean cacheEnabled, boolean syncWrites) {
        boolean enable = false;
        if (maintThreshold > 0) {
            myMaintMonitor = new fMaintenanceMonitor(maintThreshold);
            fThreadScheduler.getInstance().addTask(myMaintMonitor, myMaintMonitor.reSchedule());
            enable = true;
        }
        if (capacity > 0) {
            // Each fMonitor flag is true only while its task has stopped itself and waits for
            // eventAdded to restart it. The task is scheduled here, so the flag starts false.
            fMonitorCapacity = false;
            myCapacityMonitor = new fCapacityMonitor(capacity);
            fThreadScheduler.getInstance().addTask(myCapacityMonitor, myCapacityMonitor.reSchedule());
            enable = true;
        }
        if (ttl > 0) {
            fMonitorTTL = false;
            myTTLMonitor = new fTTLMonitor(ttl);
            fThreadScheduler.getInstance().addTask(myTTLMonitor, myTTLMonitor.reSchedule());
            enable = true;
        }
        if (cacheEnabled) {
            fMonitorCache = false;
            myCacheMonitor = new fCacheMonitor();
            fThreadScheduler.getInstance().addTask(myCacheMonitor, myCacheMonitor.reSchedule());
            enable = true;
        }
        
        // The sync task is created only for buffered managers that sync writes with a batch time
        // above zero.
        if(myBem instanceof fBufferedEventManager && syncWrites) {
            if(((fBufferedEventManager)myBem).getSyncBatchTime() > 0) {
                mySyncMonitor = new fSyncWriteMonitor();
                fThreadScheduler.getInstance().addTask(mySyncMonitor, mySyncMonitor.reSchedule());
                enable = true;
            }
        }
        
        // Registers for add and remove callbacks only when at least one task was scheduled, since
        // eventAdded only restarts tasks.
        if (enable) {
            myBem.addMonitor(this);
        }
    }

    /**
     * get the configured maintenance free space threshold, returns zero if disabled
     * @return the percentage
     */
    public long getMaintThreshold() {
        // Zero means no maintenance monitor exists.
        if (myMaintMonitor != null) {
            return myMaintMonitor.getPercentFree();
        }
        return 0;
    }
    
    /**
     * Change the configured maintenance free space threshold or create and schedule if one does not exist
     * 
     * @param percent the new percentage to configure
     */
    public void setMaintThreshold(int percent) {
        // Zero or a negative value disables maintenance. The task is not deleted from the
        // scheduler; it ends on its next reschedule because close() sets its percent to -1.
        if (percent <= 0) {
            if (myMaintMonitor != null) {
                myMaintMonitor.close();
                myMaintMonitor = null;
            }
            return;
        }
        if (myMaintMonitor == null) {
            myMaintMonitor = new fMaintenanceMonitor(percent);
            fThreadScheduler.getInstance().addTask(myMaintMonitor, myMaintMonitor.reSchedule());
        }
        myMaintMonitor.setPercentFree(percent);
    }
    
    /**
     * Stops the tasks, as on a cluster node that is not the master, where the master looks after
     * the store. Like close, the tasks are not restarted by new events.
     */
    public void pause() {
        close();
    }

    /**
     * When the Event buffer is closed we should remove all our scheduled tasks
     */
    public void close() {
        // Set before taking the lock, so tasks already running see it in reSchedule and return -1
        // without waiting for close to finish.
        active = false;
        synchronized (this) {
            // Detaches from the manager so eventAdded is no longer called to restart tasks.
            // mySyncMonitor is not deleted here; it ends on its next reschedule because active is
            // now false.
            myBem.addMonitor(null);
            if (myMaintMonitor != null) {
                fThreadScheduler.getInstance().delTask(myMaintMonitor);
                myMaintMonitor = null;
            }
            if (myCapacityMonitor != null) {
                fThreadScheduler.getInstance().delTask(myCapacityMonitor);
                myCapacityMonitor = null;
            }
            if (myTTLMonitor != null) {
                fThreadScheduler.getInstance().delTask(myTTLMonitor);
                myTTLMonitor = null;
            }
            if (myCacheMonitor != null) {
                fThreadScheduler.getInstance().delTask(myCacheMonitor);
                myCacheMonitor = null;
            }
        }
    }
    
    /**
     * From the fStoreMonitor interface, called when an event has been added, to start required tasks again if necessary
     */
    public void eventAdded() {
        // Restarts stopped tasks 1000 after an add. TTL restarts only when the buffer is
        // non-empty, capacity only once the size exceeds its capacity, and cache on every add.
        synchronized (this) {
            if (fMonitorTTL && myBem.getSize() != 0) {
                fMonitorTTL = false;
                fThreadScheduler.getInstance().addTask(myTTLMonitor, 1000);
            }
            if (fMonitorCache) {
                fMonitorCache = false;
                fThreadScheduler.getInstance().addTask(myCacheMonitor, 1000);
            }
            if (fMonitorCapacity && myBem.getSize() > myCapacityMonitor.myCapacity) {
                fMonitorCapacity = false;
                fThreadScheduler.getInstance().addTask(myCapacityMonitor, 1000);
            }
        }
    }
    
    /**
     * We do not do anything when events are removed. This is just part of the monitor interface
     */
    public void eventRemoved() {}
    
    /**
     * A scheduled task to periodically sync the writes of a buffered event buffer
     *
     *
     */
    public class fSyncWriteMonitor extends fScheduledTask  {
        
        public long reSchedule() {
            if (!active) {
                return -1;
            }
            if (!myBem.isActive()) {
                return -1;
            }
            if(((fBufferedEventManager)myBem).getSyncBatchTime() <= 0) {
                return -1L;
            }
            // A fixed delay of 10, far shorter than the other monitors. It stops once the batch
            // time drops to zero or below.
            return 10;
        }
        
        /**
         * {@inheritDoc}
         */
        public void execute() {
        if (myBem.getNoEvents() != 0) {
            if (myBem instanceof fBufferedEventManager) {
                    try {
                        // Syncs under the manager's own lock so that it does not interleave with
                        // other code that locks the manager.
                        synchronized(myBem) {
                            ((fBufferedEventManager) myBem).syncStream(false);
                        }
                    } catch (IOException e) {
                        fLogger.println(e);
                    }
                }
            }
        }
    }

    /**
     * A scheduled task to monitor the TTL of events in the event buffer
     *
     *
     */
    public class fTTLMonitor extends fScheduledTask  {
        private long myNextTTLScan;
        private long myTTL;
        private int myEventsRemoved = 0;
        private int count = 0;
        
        public fTTLMonitor(long ttl) {
            super(sMyThreadPool);
            myTTL = ttl;
            // The first scan happens one full TTL after scheduling.
            myNextTTLScan = myTTL;
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return myBem.getName();
        }

        /**
         * called to put the task back into the scheduler if it hasn't been shutdown AND if 
         * it is still required. If a few runs does not need to do anything its stopped
         * until new events arrive from the monitor.
         */
        public long reSchedule() {
            if (!active) {
                return -1;
            }
            if (!myBem.isActive()) {
                return -1;
            }
            // After ten consecutive reschedules with no events and nothing removed, the task stops
            // and sets fMonitorTTL. Any activity resets the run.
            if(myBem.getNoEvents() == 0 && myEventsRemoved==0) {
                count++;
                if(count == 10) {
                    count = 0;
                    // The flag is set under the outer instance's lock because eventAdded reads and
                    // clears it under that same lock.
                    synchronized(fEventManagementThread.this) {
                        fMonitorTTL = true;
                    }
                    return -1;
                }
            } else {
                count = 0;
            }
            return myNextTTLScan;
        }
        
        public void execute() {
        	if(!myBem.isActive) return;
            myNextTTLScan = myTTL;
            final int size = myBem.getSize();
            if(size != 0) {
                myBem.checkTTL(myTTL);
            }
            // Events removed by this run; reSchedule treats a non-zero value as activity.
            myEventsRemoved = size - myBem.getSize();
            if(myEventsRemoved>0 && myChangeNotifiable!=null) {
                myChangeNotifiable.hasChanged();
            }
            // reschedule
            if(myBem.getSize()>0) {
                try {
                    long time = myBem.getEventTimeStored(myBem.getFirstStoredKey());
                    if(time!=0) {
                        // Schedules the next scan for when the oldest stored event reaches its
                        // TTL. For example, with a TTL of 60000 and the first event stored 45000
                        // ticks ago, the next scan is in 15000. A time of zero keeps the full TTL,
                        // and a result under 1000 is raised to 1000.
                        myNextTTLScan = myTTL-(fTimer.getTicks()-time);
                        if(myNextTTLScan < 1000) {
                            myNextTTLScan = 1000;
                        }
                    }
                } catch (Exception e) {
                    fLogger.println(fLogger.sInformative, e);
                }
            } else {
                // An empty buffer is checked again after the min schedule time instead of a full
                // TTL.
                myNextTTLScan = sMyMinScheduleTime;
            }
        }
    }

    /**
     * Scheduled capacity monitor for an event buffer to ensure the size of the event buffer
     * is within configured capacity
     *
     *
     */
    public class fCapacityMonitor extends fScheduledTask  {
        protected long myCapacity;
        /**
         * Always replaced by the constructor's randomised first delay.
         */
        protected long myNextSchedule = 20000;
        private int myEventsRemoved = 0;
        private int count = 0;
        
        public fCapacityMonitor(long capacity) {
            super(sMyThreadPool);
            myCapacity = capacity;
            // Spreads the first run so monitors created together do not fire at once. With the
            // defaults, nextInt(10000) gives 0..9999, plus 1000, so the first run is 1000..10999.
            // The masked max schedule time must be positive, because Random.nextInt throws for a
            // bound of zero or less.
            myNextSchedule = myRandom.nextInt((int)(sMyMaxScheduleTime&0x7fffffff))+sMyMinScheduleTime;
        }
        
        /**
         * {@inheritDoc}
         */
        public String getName() {
            return myBem.getName();
        }

        /**
         * called to put the task back into the scheduler if it hasn't been shutdown AND if 
         * it is still required. If a few runs does not need to do anything its stopped
         * until new events arrive from the monitor.
         */
        public long reSchedule() {
            if (!active) {
                return -1;
            }
            if (!myBem.isActive()) {
                return -1;
            }
            // Stops on the sixth quiet reschedule, when the buffer is within capacity and the last
            // run removed nothing. eventAdded restarts it once the size exceeds capacity.
            if(myBem.getNoEvents() <= myCapacity && myEventsRemoved == 0) {
                count++;
                if(count > 5) {
                    count = 0;
                    synchronized(fEventManagementThread.this) {
                        fMonitorCapacity = true;  
                    }
                    return -1;
                }
            }
            return myNextSchedule;
        }
        
        /**
         * {@inheritDoc}
         */
        public void execute() {
            if(myBem.isActive()) {
                myEventsRemoved = 0;
                final int size = myBem.getSize();
                myBem.checkCapacity(myCapacity);
                myEventsRemoved = size - myBem.getSize();
                // More than 100 evictions counts as busy and shortens the next check to the min
                // schedule time. Otherwise the next check waits the max schedule time.
                if(myEventsRemoved > 100) {
                    myNextSchedule = sMyMinScheduleTime; // we have been busy
                } else {
                    myNextSchedule = sMyMaxScheduleTime; // we have not been busy
                }
                if(myEventsRemoved>0 && myChangeNotifiable!=null) {
                    myChangeNotifiable.hasChanged();
                }
            }
        }
    }

    /**
     * A scheduled task used to monitor the free space of an event buffer and auto
     * maintain (compact) the event buffer when free space is low
     *
     *
     */
    public class fMaintenanceMonitor extends fScheduledTask  {
        private long myPercentFree = -1;
        private long myNextSchedule;
        
        public fMaintenanceMonitor(long percentFree) {
            super(sMyThreadPool);
            myPercentFree = percentFree;
            myNextSchedule = myRandom.nextInt((int)(sMyMaxScheduleTime&0x7fffffff))+sMyMinScheduleTime;
        }
        
        /**
         * {@inheritDoc}
         */
        public String getName() {
            return myBem.getName();
        }

        public void setPercentFree(int percentFree) {
            myPercentFree = percentFree;
        }
        
        public long getPercentFree() {
            return myPercentFree;
        }
        
        public void close() {
            myPercentFree = -1;
        }

        /**
         * called to put the task back into the scheduler if it hasn't been shutdown AND if 
         * it is still required. If a few runs does not need to do anything its stopped
         * until new events arrive from the monitor.
         */
        public long reSchedule() {
            // Checked before active so that close() on this task alone ends it on its next
            // reschedule, without a delTask.
            if(myPercentFree<=0) {
                return -1;
            }
            if (!active) {
                return -1;
            }
            if (!myBem.isActive()) {
                return -1;
            }
            return myNextSchedule;
        }
        
        public void execute() {
            if(myBem.isActive() && myPercentFree > 0) {
                // Only the first run uses the random delay; after that the interval is always the
                // max schedule time.
                myNextSchedule = sMyMaxScheduleTime; // we have not been busy
                // Maintenance runs only if the global switch is on, the buffer reports at least
                // the configured percent free, and used space exceeds
                // fBufferedEventManager.sMaxMemSize.
                if (sEnableAutoMaintenance && myPercentFree <= myBem.getPercentFree() && myBem.usedSpace()>fBufferedEventManager.sMaxMemSize) {
                    myBem.performMaintenance();
                    if (myChangeNotifiable != null) {
                        myChangeNotifiable.hasChanged();
                    }
                }
            }
        }
    }

    /**
     * 
     * A scheduled task used to monitor and empty the cache of an event buffer
     *
     *
     */
    public class fCacheMonitor extends fScheduledTask  {
        private long myNextCacheScan;
        protected long myLastEID;
        private int count = 0;

        public fCacheMonitor() {
            super(sMyThreadPool);
            myNextCacheScan = myRandom.nextInt((int)(sMyMaxScheduleTime&0x7fffffff))+sMyMinScheduleTime;
            // The baseline for detecting new events in reSchedule.
            myLastEID = myBem.getLastKey();
        }
        
        /**
         * {@inheritDoc}
         */
        public String getName() {
            return myBem.getName();
        }

        /**
         * called to put the task back into the scheduler if it hasn't been shutdown AND if 
         * it is still required. If a few runs does not need to do anything its stopped
         * until new events arrive from the monitor.
         */
        public long reSchedule() {
            if (!active) {
                return -1;
            }
            if (!myBem.isActive()) {
                return -1;
            }
            // Stops only when no new key has arrived since the last reschedule and execute has
            // found nothing to evict ten times in a row.
            if(myBem.getLastKey() == myLastEID && count >= 10) {
                count = 0;
                synchronized(fEventManagementThread.this) {
                    fMonitorCache = true;
                }
                return -1;
            }
            myLastEID = myBem.getLastKey();
            return myNextCacheScan;
        }
        
        /**
         * {@inheritDoc}
         */
        public void execute() {
            // A return of -1 means nothing is left to evict, so the next scan waits the max
            // schedule time. Any other value is used as the delay to the next scan.
            long nextMaintainTime = myBem.maintainCache(sMyCacheAge);
            if(nextMaintainTime == -1) {
                count++;
                myNextCacheScan = sMyMaxScheduleTime;
            } else {
                count = 0;
                myNextCacheScan = nextMaintainTime;
            }
        }
    }
}
