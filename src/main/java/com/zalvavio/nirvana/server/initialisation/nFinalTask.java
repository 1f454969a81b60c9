/*
 * Completes startup. It registers itself as a log roll listener, builds the extension class
 * loader, writes a multi-line environment report to the log and stdout, and then starts client
 * communications. createReport gathers build, realm, driver, channel, queue, data group, OS, JVM,
 * memory and security provider details. The same report is handed back to the logger from both
 * roll callbacks. stop closes the status updater that start fetched, so it relies on start having
 * run first.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.system.fServletClassLoader;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.nChannelList;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nDataGroup;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zalvavio.nirvana.server.api.protocol.ProtocolManager;
import com.zalvavio.nirvana.server.cDriverManager;
import com.zalvavio.nirvana.server.cStatusUpdate;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.io.nConnectionManager;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.jdk.nNodeInformationInt;
import com.zalvavio.nirvana.server.plugins.nPlugin;
import com.zalvavio.nirvana.server.plugins.nPluginManager;
import com.zalvavio.nirvana.server.store.dataGroups.cDataGroupManager;
import com.zalvavio.nirvana.server.tlr;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Completes the final initialisation of the Realm Server process.
 * <p>
 * Sets up the extension class loader, reports the server environment and
 * starts the client communications.
 */
public class nFinalTask implements fApplicationControl, fLogRollListener
{

    /**
     * Created lazily by getExtensionClassLoader and shared by all callers through this static
     * field.
     */
    private static fServletClassLoader myClassLoader;

    /**
     * Set by setupLoader. Until then it is null, which is what the report's Extension Directory
     * line would show.
     */
    private static String myClassExtensionDirectory;

    /**
     * Assigned in start. stop calls close on it without a null check.
     */
    private cStatusUpdate myUpdate;

    /**
     * Builds the loader on the first call and returns that same instance on every later call.
     */
    public static fServletClassLoader getExtensionClassLoader()
    {
        if (myClassLoader == null) myClassLoader = setupLoader();

        return myClassLoader;
    }

    public void start()
    {
        // The roll listener is registered first. The loader is built before the report so that the
        // Extension Directory line has a value. Communications start only after the report has
        // been printed.
        fLogger.registerRollListener(this);
        getExtensionClassLoader();

        myUpdate = cStatusUpdate.getInstance();
        // Passing true echoes every line to System.out, so the stderr banner branch in displayEnv
        // is not taken from start.
        displayEnv(true);
        nConnectionManager.getInstance().startCommunications();
    }

    public void stop()
    {
        fLogger.log.report(fLogger.sLog, "Shutdown: Stopping Realm status updates");
        myUpdate.close();
    }

    /**
     * Each report line goes to the log, and also to System.out when aConsole is true. If
     * cConstants.debug is set, System.out is afterwards redirected to the logger's stream.
     */
    private void displayEnv(boolean aConsole)
    {
        ArrayList aReport = createReport();

        for (int i = 0; i < aReport.size(); i++)
        {
            fLogger.log.report(fLogger.sLog, (String) aReport.get(i));
            if (aConsole) System.out.println((String) aReport.get(i));
        }

        if (!aConsole)
        {
            Date aDate = new Date();
            System.err.println("Starting Realm " + aDate.toString());
            System.err.println("  Copyright \ufffd Example Corp. All rights reserved");                
        }
        if (cConstants.debug) System.setOut(fLogger.getOut());
    }

    /**
     * The directory is derived as plugins/ext under the parent of the data dir. For example,
     * /opt/srv/data gives /opt/srv/plugins/ext. If the data dir path has no parent, its own
     * absolute path is used instead.
     */
    private static fServletClassLoader setupLoader()
    {
        myClassExtensionDirectory = fEnvironment.getDataDir();
        File aDataDir = new File(myClassExtensionDirectory);
        String aDir = aDataDir.getParent();
        if (aDir != null)
        {
            aDataDir = new File(aDir);
        }
        myClassExtensionDirectory = aDataDir.getAbsolutePath() + File.separator + "plugins";
        myClassExtensionDirectory = myClassExtensionDirectory + File.separator + "ext";
        return new fServletClassLoader(myClassExtensionDirectory, true);
    }

    /**
     * Builds a fresh list on every call, so counts, memory figures and the start date reflect the
     * moment of the call.
     */
    private ArrayList<String> createReport()
    {
        ArrayList<String> aReport = new ArrayList<String>();
        Provider[] aProviders = Security.getProviders();
        Date aDate = new Date();

        long aNoDG = 0;
        long aNoQueue = 0;
        long aNoChannel = 0;

        aReport.add("================================================");
        aReport.add("  Copyright \ufffd Example Corp. All rights reserved");
        aReport.add("Start date             = " + aDate.toString());
        aReport.add("Process ID             = " + nJDKHelper.getPID());
        aReport.add(" ");
        aReport.add("Realm Server Details : ");
        aReport.add("  Product              = Universal Messaging");
        aReport.add("  Realm Server name    = " + nEnvironmentTask.getRealmName());
        aReport.add("  Release Identifier   = 9.9.0.19.92838");
        aReport.add("  Build Date           = May 30 2017");
        aReport.add("  Data Directory       = " + fEnvironment.getDataDir());
        aReport.add("  Extension Directory  = " + myClassExtensionDirectory);
        aReport.add("  Low Latency Executor = " + Constants.sEnabled);
        aReport.add("  Has License Manager  = " + (nRuntime.getLicenseManager() != null));
        
        aReport.add("  Interfaces Running   : ");
        // i numbers the driver lines and is reused later to index the security providers.
        int i = 0;
        Iterator aDrivers = cDriverManager.getInstance().getAdapters();
        while (aDrivers.hasNext())
        {
            nDriverStatus aDriver = (nDriverStatus) aDrivers.next();
            // Each driver is shown as Running unless its status is s_stopped or s_error, and an
            // error also appends the driver's message.
            String aStatus = "Running";
            if (aDriver.getStatus() == nDriverStatus.s_stopped)
            {
                aStatus = "Stopped";
            }
            else if (aDriver.getStatus() == nDriverStatus.s_error)
            {
                aStatus = "Error " + aDriver.getErrorMessage();
            }
            // Multicast drivers show their multicast address and omit the status text. Every other
            // driver shows its adapter address followed by the status.
            if (aDriver.getConfig() instanceof fMulticastConfig)
            {
                aReport.add("    " + i + ") " + aDriver.getConfig().getName() + ": " + aDriver.getConfig().getProtocol() + "://" + ((fMulticastConfig) aDriver.getConfig()).getMulticastAddress() + ":" + aDriver.getConfig().getPort());
            }
            else
            {
                aReport.add("    " + i + ") " + aDriver.getConfig().getName() + ": " + aDriver.getConfig().getProtocol() + "://" + aDriver.getConfig().getAdapter() + ":" + aDriver.getConfig().getPort() + " " + aStatus);
            }
            i++;
        }
        aReport.add("\n");
        
        tlr aList = tlr.getInstance();
        try
        {
            // The channel read lock is held only while iterating, and the finally block releases
            // it even if a channel access throws.
            aList.getChannelLock().allocateReadAccess();
            Iterator aTmpList = aList.getChannels();
            while (aTmpList.hasNext())
            {
                nChannelList aRealm = (nChannelList) aTmpList.next();
                // Hidden channels and any name containing "-p2p" are left out of both counts.
                if (aRealm.isHidden()) continue;
                if (aRealm.getName().indexOf("-p2p") != -1) continue;
                // channel mode 101 denotes a queue
                if (aRealm.getAttributes().getChannelMode() == nConstants.CHAN_MODE_QUEUE) aNoQueue++;
                else aNoChannel++;
            }
        }
        finally
        {
            aList.getChannelLock().deallocateReadAccess();
        }
        // Only non-hidden data groups are counted. The null argument is passed unchanged to
        // getDataGroups.
        for (nDataGroup aDg : cDataGroupManager.getInstance().getDataGroups(null))
        {
            if (aDg.isHidden()) continue;
            aNoDG += 1;
        }
        // For example, 10 channels + 3 queues + 2 data groups = 15 in use. With a limit of 12, the
        // over-limit line is added. A limit of -1 disables the check.
        long aNoInUse = aNoChannel + aNoQueue + aNoDG;
        aReport.add("  Realm(s) Reloaded    = " + aList.getNumberOfRealms());
        aReport.add("  Channels Reloaded    = " + aNoChannel);
        aReport.add("  Queues Reloaded      = " + aNoQueue);
        aReport.add("  Data Groups Reloaded = " + aNoDG);
        aReport.add("  Interfaces Reloaded  = " + cDriverManager.getInstance().size());

        if (nRuntime.sMaxNoOfChannels > -1 && aNoInUse > nRuntime.sMaxNoOfChannels)
        {
            aReport.add(" ");
            aReport.add("** Server using an unlicensed number of resources (" + aNoInUse + ") only licensed for " + nRuntime.sMaxNoOfChannels);
        }
        aReport.add(" ");

        nNodeInformationInt info = nJDKHelper.getNodeInformation();
        aReport.add("Operating System Environment : ");
        aReport.add("  OS Name              = " + info.getOperatingSytem());
        aReport.add("  OS Version           = " + info.getOperatingSystemVersion());
        aReport.add("  OS Architecture      = " + info.getCPUArchitecture());
        aReport.add("  Available Processors = " + info.getNumberOfProcessors());

        aReport.add(" ");
        aReport.add("Java Environment :");
        // java.vm.vendor is preferred, and java.vendor is used only when it is absent.
        if (System.getProperty("java.vm.vendor") != null)
            aReport.add("  Java Vendor         = " + System.getProperty("java.vm.vendor"));
        else
            aReport.add("  Java Vendor         = " + System.getProperty("java.vendor"));

        aReport.add("  Java Vendor URL     = " + System.getProperty("java.vendor.url"));
        aReport.add("  Java Version        = " + System.getProperty("java.version"));
        if (System.getProperty("java.vm.name") != null)
        {
            if (System.getProperty("java.runtime.version") != null)
            {
                aReport.add("  Java Vendor Name    = " + System.getProperty("java.vm.name") + " " + System.getProperty("java.runtime.version"));
            }
            else
            {
                aReport.add("  Java Vendor Name    = " + System.getProperty("java.vm.name"));
            }
        }
        // Bytes are converted to whole megabytes by integer division, so 536870912 gives 512.
        long aMemory = fMemoryManager.getInstance().getTotalMemory() / 1024 / 1024;

        aReport.add("  Memory Allocation   = " + aMemory + " MB");
        aReport.add("  Memory Warning      = " + fMemoryManager.getInstance().getWarningMemoryThreshold() / (1024 * 1024) + " MB");
        aReport.add("  Memory Emergency    = " + fMemoryManager.getInstance().getEmergencyMemoryThreshold() / (1024 * 1024) + " MB");
        aReport.add("  Clock Adjustment    = " + fTimer.getAdjustment() + "ms");
        if (fJDKHelper.getThreadWaiter().supportNanoWait())
        {
            aReport.add("  Nanosecond delay    = Supported");
        }
        else
        {
            aReport.add("  Nanosecond delay    = Not Supported");
        }
        // If the default time zone lookup throws, a fixed fallback line is used and the report
        // continues.
        try
        {
            aReport.add("  Time Zone           = " + TimeZone.getDefault().getDisplayName());
        }
        catch (Throwable t)
        {
            aReport.add("  Time Zone           = Not supported with this version of the JVM");
        }
        // When there are no security providers, one warning line replaces the numbered provider
        // list.
        if (aProviders.length == 0) aReport.add("  No security providers have been loaded. Unable to offer SSL protocols");
        else
        {
            for (i = 0; i < aProviders.length; i++)
            {
                aReport.add("  Security Provider " + i + " = " + aProviders[i].toString());
            }
        }
        // Plugins and extra protocols are listed only when the log level is exactly 1.
        if (fLogger.getLogLevel() == 1)
        {
            
            aReport.add("");
            aReport.add("Registered HTTP intercept Plugins :");
            
            for (nPlugin myPlugin : nPluginManager.getRegisteredPlugins())
                aReport.add("\t" + myPlugin.getName() + "\t: " + myPlugin.getDescription());

            aReport.add("");
            aReport.add("Additional Protocols installed :");
            
            Iterator aProtocols = nPluginManager.getRegisteredProtocols();
            
            while(aProtocols.hasNext()) 
            {
                ProtocolManager aProtocol = (ProtocolManager)aProtocols.next();

                aReport.add("\t" + aProtocol.getName() + "\t: " + aProtocol.getVersion());
            }
        }
        aReport.add("================================================");
        return aReport;
    }

    /**
     * Both roll callbacks produce the same report, one line per entry.
     */
    public List<String> logFileOpening()
    {
        ArrayList<String> aReport = new ArrayList<String>();
        // Copies the lines of a newly built report into a new list, casting each element back to
        // String.
        for (Object line : createReport()) aReport.add((String) line);
        return aReport;
    }

    public List<String> logFileClosing()
    {
        return logFileOpening();
    }

}
