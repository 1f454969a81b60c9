/*
 * Watches the free space of the disk holding a root path as a recurring scheduled task and raises
 * warnings when free space falls to a configured percentage. Static settings are read from system
 * configuration once, when the class loads, and are shared by every instance. The constructor
 * checks the JVM and the path, then registers the task with the scheduler only when scanning is
 * enabled. Each execute run computes the free percentage, warns the logger and application at or
 * below the threshold, and stores the value for getFreePercentage.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class fFileSpaceMonitoring extends fScheduledTask {
    private static double FREE_SPACE_PERCENTAGE_WARNING;
    private static boolean SCAN_DISK_SPACE;
    private static long SCAN_TIME;

    private final File myRootPath;
    private double myFreePercentage;

    static {
        // Defaults apply when a key is missing: scanning on, a 5.0 percent threshold and an
        // interval of 1000.
        setScanDiskSpace(Boolean.parseBoolean(fSystemConfiguration.getProperty("DISK_USAGE_SCAN_ENABLE", "true")));
        setFreeSpacePercentageWarning(Double.parseDouble(fSystemConfiguration.getProperty("DISK_USAGE_FREE_THRESHOLD", "5.0")));
        setScanTime(Long.parseLong(fSystemConfiguration.getProperty("DISK_USAGE_SCAN_INTERVAL", "1000")));
    }

    /**
     * @return the scanTime
     */
    public static long getScanTime() {
        return SCAN_TIME;
    }

    /**
     * @param scanTime the scanTime to set
     */
    public static void setScanTime(long scanTime) {
        SCAN_TIME = scanTime;
    }

    /**
     * @return the scanDiskSpace
     */
    public static boolean isScanDiskSpace() {
        return SCAN_DISK_SPACE;
    }

    /**
     * @param scanDiskSpace the scanDiskSpace to set
     */
    public static void setScanDiskSpace(boolean scanDiskSpace) {
        SCAN_DISK_SPACE = scanDiskSpace;
    }

    /**
     * @return the freeSpacePercentageWarning
     */
    public static double getFreeSpacePercentageWarning() {
        return FREE_SPACE_PERCENTAGE_WARNING;
    }

    /**
     * @param freeSpacePercentageWarning the freeSpacePercentageWarning to set
     */
    public static void setFreeSpacePercentageWarning(double freeSpacePercentageWarning) {
        FREE_SPACE_PERCENTAGE_WARNING = freeSpacePercentageWarning;
    }

    public fFileSpaceMonitoring(File aRootPath) throws IOException {
        super();
        // getUsableSpace and getTotalSpace on File exist only from Java 6, so older JVMs are
        // refused.
        if (fJDKHelper.getVersionAsFloat() < 1.6) {
            fConstants.logger.warn("Unable to monitor free space on disk the JVM does not support the API");
            throw new IOException("Unable to monitor free space on disk the JVM does not support the API");
        }
        // Stays 0 until the first execute run, which never happens when scanning is disabled.
        myFreePercentage = 0;
        myRootPath = aRootPath;
        if (!myRootPath.exists()) {
            fConstants.logger.warn("Unable to monitor free space on disk since root path does not exist");
            throw new IOException("Unable to monitor free space on disk since root path does not exist");
        }
        if (SCAN_DISK_SPACE) {
            fConstants.logger.warn("Startup> Starting free space monitoring for " + aRootPath.getAbsolutePath());
            fThreadScheduler.getInstance().addReoccuringTask(this, SCAN_TIME);
        } else {
            fConstants.logger.warn("Unable to monitor free space on disk since its been disabled by configuration");
        }
    }

    /**
     * Synchronized on the same monitor as the write in execute, so readers on other threads see
     * the latest value.
     */
    public synchronized double getFreePercentage() {
        return myFreePercentage;
    }

    public String getFilePath() {
        return myRootPath.getAbsolutePath();
    }

    @Override
    public String getName() {
        return "Disk Space Monitor task for " + myRootPath;
    }

    @Override
    public void execute() {
        // For example, 20 GB usable of 400 GB gives 0.05, then 5.0, which meets the default
        // threshold and logs used space as 95.00%. A zero total makes the ratio NaN or infinite,
        // and NaN never passes the test below.
        double tmp = myRootPath.getUsableSpace();
        tmp /= myRootPath.getTotalSpace();
        tmp *= 100;

        if (tmp <= FREE_SPACE_PERCENTAGE_WARNING) {
            DecimalFormat df = new DecimalFormat("#.00");
            fConstants.logger.warn("Free Space has exceeded the warning threshold:" + FREE_SPACE_PERCENTAGE_WARNING + "% Current used space "
                    + df.format(100 - tmp) + "%");
            fBaseApplication.getApplication().diskSpaceError("Free Space has exceeded the warning threshold:" + FREE_SPACE_PERCENTAGE_WARNING
                    + "% Current used space " + df.format(100 - tmp) + "%");
        }
        synchronized (this) {
            myFreePercentage = tmp;
        }
        // Turning scanning off with setScanDiskSpace after start removes the task once this run
        // finishes.
        if (!SCAN_DISK_SPACE) {
            fThreadScheduler.getInstance().delReoccuringTask(this);
        }
    }

    @Override
    public long reSchedule() {
        // Reads the shared field on each call, so a later setScanTime value is returned here.
        return SCAN_TIME;
    }
}
