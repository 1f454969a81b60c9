/*
 * Singleton scheduled task that hands the registered page managers to a swap-out strategy on each
 * run. It is also run right away, on the caller's thread, when the off-heap allocator hits its
 * quota. Scheduling only happens when swapping is enabled. Managers are added and removed by the
 * callers that own them.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.LinkedList;

/**
 * <p>
 * This class is used to control page swap out
 * </p>
 * 
 */
public class fPageMonitor extends fScheduledTask {
    /**
     * The constructor copies the idle time and free-space target into the default strategy when
     * the singleton is built, so later setter calls don't reach that strategy. The scan time is
     * read at start and in reSchedule.
     */
    private static long sPageIdleTime = 60 * 1000l;
    private static float sFreeSpacePercentTarget=10f;
    private static long sScanTime = 1 * 1000l;
    
    private static final fPageMonitor sMonitor = new fPageMonitor();
    
    private final LinkedList<fMemoryPageManager> myManagers = new LinkedList<fMemoryPageManager>();
    private fPageSwapOutManager mySwapOutManager;
    
    public static fPageMonitor getInstance() {
        return sMonitor;
    }
    
    public static long getsPageIdleTime() {
        return sPageIdleTime;
    }

    public static void setsPageIdleTime(long sPageIdleTime) {
        fPageMonitor.sPageIdleTime = sPageIdleTime;
    }

    public static float getsFreeSpacePercentTarget() {
        return sFreeSpacePercentTarget;
    }

    public static void setsFreeSpacePercentTarget(float sFreeSpacePercentTarget) {
        fPageMonitor.sFreeSpacePercentTarget = sFreeSpacePercentTarget;
    }

    public static long getsScanTime() {
        return sScanTime;
    }

    public static void setsScanTime(long sScanTime) {
        fPageMonitor.sScanTime = sScanTime;
    }

    private fPageMonitor() {
        mySwapOutManager = new SimplePageSwapImpl(sFreeSpacePercentTarget, sPageIdleTime);
    }
    
    public void start() {
        if (Constants.sEnableSwapping) {
            fThreadScheduler.getInstance().addReoccuringTask(this, sScanTime);
        }
    }
    
    public void stop() {
        if (Constants.sEnableSwapping) {
            fThreadScheduler.getInstance().delReoccuringTask(this);
            // Registered managers are dropped only when swapping is enabled, the same condition
            // start uses.
            myManagers.clear();
        }
    }
    
    @Override
    public long reSchedule() {
        // Returns the current scan time, so a later setsScanTime is what this reports.
        return sScanTime;
    }

    public void add(fMemoryPageManager manager) {
        myManagers.add(manager);
    }
    
    public boolean remove(fMemoryPageManager manager) {
        return myManagers.remove(manager);
    }

    public fPageSwapOutManager getRegisteredManager() {
        return mySwapOutManager;
    }

    public void setRegisteredManager(fPageSwapOutManager registeredManager) {
        mySwapOutManager = registeredManager;
    }

    /**
     * Runs one scan over all registered managers with the strategy currently set.
     */
    public void execute() {
        mySwapOutManager.scanMapManagers(myManagers, false);
    }

    /**
     * Runs a scan right away, blocking the allocating thread until the scan finishes.
     */
    public void outOfMemoryException() {
        execute();
    }
}
