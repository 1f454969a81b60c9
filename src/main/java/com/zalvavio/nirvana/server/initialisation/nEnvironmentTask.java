/*
 * Prepares the process-wide state the rest of server startup relies on: the memory ceiling, log
 * output, licence printout, event factory versions, random seed file, audit store, lock and thread
 * dump files, log level, realm name and processor count. start runs these steps in a fixed order
 * and publishes the results through static fields that the static getters read. Until start has
 * run, lockFile, dumpFile and myUniqueId are null, and the processor count is 1. stop deletes the
 * lock file and stops auditing. getLogSize is called twice during start, and each call can also
 * set the server mode from the "mode" property.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.utils.NativeAccess;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nEventFactoryV2;
import com.zalvavio.nirvana.base.events.nEventFactoryV3;
import com.zalvavio.nirvana.base.events.nEventFactoryV4;
import com.zalvavio.nirvana.base.events.nEventFactoryV5;
import com.zalvavio.nirvana.base.events.nEventFactoryV6;
import com.zalvavio.nirvana.base.events.nEventFactoryV7;
import com.zalvavio.nirvana.base.events.nEventFactoryV8;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.ServerStateManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cRuntime;
import com.zalvavio.nirvana.server.events.nServerEventFactory;
import com.zalvavio.nirvana.server.events.nStoreStatus;
import com.zalvavio.nirvana.server.io.nJoinFactoryImpl;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bootstraps and sets up the Realm Server process environment.
 * <p>
 * Responsible for making sure that the server environment is properly set up
 * for the currently executing process and ready to start initialising the
 * different elements of the Realm Server itself.
 */
public class nEnvironmentTask implements fApplicationControl
{
    /**
     * Set by start to <dataDir>/RealmServer.lck and deleted again by stop.
     */
    private static File lockFile;
    /**
     * Set by start to <dataDir>/ThreadDump.log after any existing file at that path has been
     * deleted.
     */
    private static File dumpFile;
    /**
     * If setRealmName assigns this before start, start keeps it as given. Otherwise start reads it
     * from the REALM property and lowercases it.
     */
    private static String realmName;
    /**
     * Holds the PID from nJDKHelper.getPID, and the same text is written into the lock file. It
     * stays null if getPID throws, because that exception is swallowed.
     */
    private static String myUniqueId;
    //Default number of processors
    private static int myNoProcessors = 1;

    /**
     * Returns the File object for the Realm Server lock file
     * 
     * @return the file or null if the properties haven't been set.
     */
    public static File getLockFile()
    {
        return lockFile;
    }

    /**
     * Returns the File object for the Realm Server thread dump file
     * 
     * @return the file or null if the properties haven't been set.
     */
    public static File getThreadDumpFile()
    {
        return dumpFile;
    }

    /**
     * Returns the name of the running Realm Server
     * 
     * @return the name of the server
     */
    public static String getRealmName()
    {
        return realmName;
    }

    /**
     * Sets the name of the Realm Server
     * @param theName the name of the Realm Server
     */
    public static void setRealmName(String theName)
    {
        // Calling this before start makes start skip both the REALM lookup and the lowercasing, so
        // mixed case survives.
        realmName = theName;
    }

    /**
     * Returns the unique identifier of this process
     * @return the unique Id
     */
    public static String getUniqueId()
    {
        return myUniqueId;
    }

    /**
     * Returns the number of available processors on this server
     * @return the number of available processors on this server
     */
    public static int getNumberOfProcessors()
    {
        // The value stays 1 when the parsed Java version is 1.4 or lower, and becomes 4 when
        // reading or parsing the version throws.
        return myNoProcessors;
    }

    public void start()
    {
        // A result of -1 means the JVM reported no configured maximum. The memory manager then
        // keeps its existing total, which the message attributes to -DMaxMemory.
        long aMaxMemory = nJDKHelper.getNodeInformation().getMaxConfiguredMemory();
        if (aMaxMemory != -1)
        {
            // These two memory messages are printed before setOut points the logger at the log
            // file.
            fLogger.println("Startup: Setting global maximum memory to " + aMaxMemory + ", resolved from the JVM");
            fMemoryManager.getInstance().setMaxMemory(aMaxMemory);
        }
        else
        {
            fLogger.println("Startup: Setting global maximum memory to " + fMemoryManager.getInstance().getTotalMemory() + ", configured by -DMaxMemory");
        }
        final String aBaseDir = fEnvironment.getDataDir();
        // Stores a new nJoinFactoryImpl in a static field of nStoreStatus. Nothing else in this
        // method reads it.
        nStoreStatus.myJoinFactory = new nJoinFactoryImpl();
        // Setup logging
        String aLogFile = aBaseDir + File.separator + fLogger.sLogName;
        // LOGFILE replaces the whole default path <dataDir>/<sLogName>, not just the file name.
        if (System.getProperty("LOGFILE") != null)
        {
            aLogFile = System.getProperty("LOGFILE");
        }
        try
        {
            // If the log file cannot be opened, the error is reported at fatal level and start
            // carries on.
            fLogger.setOut(aLogFile, getLogSize());
        }
        catch (IOException e)
        {
            fLogger.log.report(fLogger.sFatal, e);
        }
        LicenseManager aLicenseManager = nRuntime.getLicenseManager();
        if (aLicenseManager != null)
        {
            // The licence is printed only when validate returns true and licence information
            // exists. Embedded servers print it to the logger's stream, standalone ones to
            // System.out.
            if (aLicenseManager.validate() && aLicenseManager.getLicenseInformation() != null)
            {
                if (cRuntime.isEmbedded)
                {
                    aLicenseManager.printFormattedLicence(fLogger.getOut());
                }
                else
                {
                    aLicenseManager.printFormattedLicence(System.out);
                }
            }
        }
        fLogger.println(fLogger.sLog, "Startup: Processing local environment and setting Realm Server parameters accordingly");
        fLogger.println(fLogger.sInformative, "Startup: Setting log size to " + getLogSize() + " bytes.");
        // Slots 2 through 8 receive a factory of the matching version when older clients are
        // supported, and are cleared to null otherwise. Slot 9 gets the server factory in both
        // cases.
        if (cConstants.sEnableVersion2Support)
        {
            nEventFactory.setInstance(new nEventFactoryV8(), 8);
            nEventFactory.setInstance(new nEventFactoryV7(), 7);
            nEventFactory.setInstance(new nEventFactoryV6(), 6);
            nEventFactory.setInstance(new nEventFactoryV5(), 5);
            nEventFactory.setInstance(new nEventFactoryV4(), 4);
            nEventFactory.setInstance(new nEventFactoryV3(), 3);
            nEventFactory.setInstance(new nEventFactoryV2(), 2);
            fLogger.println(fLogger.sLog, "Startup: Support for Version older clients enabled");
        }
        else
        {
            nEventFactory.setInstance(null, 8);
            nEventFactory.setInstance(null, 7);
            nEventFactory.setInstance(null, 6);
            nEventFactory.setInstance(null, 5);
            nEventFactory.setInstance(null, 4);
            nEventFactory.setInstance(null, 3);
            nEventFactory.setInstance(null, 2);
            fLogger.println(fLogger.sLog, "Startup: Support for Version older clients disabled");
        }
        nEventFactory.setInstance(new nServerEventFactory(), 9);
        // The seed file is read, stirred 100 times and written back, so each start continues from
        // the state saved by the previous one. A missing file starts from 1024 zero bytes.
        File aRandomFile = new File(aBaseDir + "/RealmSpecific" + "/nrandom.rdm");
        byte[] aSeeds = null;
        if (aRandomFile.exists())
        {
            int aSize = (int) aRandomFile.length();
            // The limit is 20 * 1024 = 20480 bytes. A file of that size or larger is not read, so
            // the first initialiseRandomEngine call receives a null aSeeds.
            if (aSize < 20 * 1024)
            {
                aSeeds = new byte[aSize];
                try
                {
                    FileInputStream aInputStream = new FileInputStream(aRandomFile);
                    aInputStream.read(aSeeds);
                    aInputStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            aSeeds = new byte[1024];
        }
        // Each pass feeds the previous result back in, and only the result of the 100th pass is
        // saved.
        for (int i = 0; i < 100; i++)
        {
            aSeeds = fCookieGenerator.initialiseRandomEngine(aSeeds);
        }
        try
        {
            // false truncates the file rather than appending. Any failure while writing is ignored
            // and startup continues.
            FileOutputStream aOut = new FileOutputStream(aRandomFile, false);
            try
            {
                aOut.write(aSeeds);
                aOut.flush();
            }
            finally
            {
                aOut.close();
            }
        }
        catch (Throwable es)
        {
        }
        // Called only for its side effect; the returned tick count is discarded.
        fTimer.getTicks();
        String aMode = System.getProperty("mode");
        if (aMode != null)
        {
            // The match ignores case, so "ipaq" also sets server mode 1. getLogSize has already
            // made the same check earlier in start.
            if (aMode.equalsIgnoreCase("IPAQ"))
            {
                cConstants.sServerMode = 1;
            }
        }
        String aAuditFile = aBaseDir + "/RealmSpecific" + "/NirvanaAudit";
        // Audit events are persisted under <dataDir>/RealmSpecific/NirvanaAudit, and the same path
        // is handed to fAudit.
        fPersistantEventManager aAuditManager = new fPersistantEventManager(aAuditFile, nServerEventFactory.getDefault());
        fAudit.setOut(aAuditManager, nServerEventFactory.getDefault(), 'N', aAuditFile);
        String aAuditCount = System.getProperty("AUDITCOUNT");
        if (aAuditCount != null)
        {
            fLogger.log.report(fLogger.sLog, "Startup: Setting maximum audit events to " + aAuditCount);
            // AUDITCOUNT must be a decimal int. Otherwise Integer.parseInt throws
            // NumberFormatException out of start.
            fAudit.setMaxAuditEntries(Integer.parseInt(aAuditCount));
        }
        String aLockFileName = aBaseDir + File.separator + "RealmServer.lck";
        lockFile = new File(aLockFileName);
        // A lock file left by an earlier run is deleted, and the thread then sleeps 10000 ms
        // before a new lock file is written.
        if (fFile.exists(lockFile))
        {
            lockFile.delete();
            try
            {
                fLogger.log.report(fLogger.sInformative, "Startup: Lock file found, removing and delaying for 5 second");
                Thread.sleep(10000);
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            // Any failure while obtaining the PID or writing the lock file is swallowed, so
            // startup continues even without a lock file.
            myUniqueId = nJDKHelper.getPID();
            FileOutputStream aLockOut = fFile.openFileOutputStream(lockFile);
            aLockOut.write(fStringByteConverter.convert(myUniqueId));
            aLockOut.flush();
            aLockOut.close();
        }
        catch (Exception e)
        {
        }
        String aDumpFileName = aBaseDir + File.separator + "ThreadDump.log";
        dumpFile = new File(aDumpFileName);
        // Deleting any old dump at startup means the path returned by getThreadDumpFile starts out
        // absent.
        if (fFile.exists(dumpFile))
        {
            dumpFile.delete();
            fLogger.log.report(fLogger.sInformative, "Startup: Thread dump file found, removing");
        }
        String aLogLevel = System.getProperty("LOGLEVEL");
        if (aLogLevel != null)
        {
            fLogger.log.report(fLogger.sLog, "Startup: Setting log level to " + aLogLevel);
            // LOGLEVEL must parse as an int, otherwise NumberFormatException leaves start.
            fLogger.setLogLevel(Integer.parseInt(aLogLevel));
        }
        fEnvironment.setProxyEnvironments();
        if (realmName == null)
        {
            // When realmName is unset, the REALM property is required, because equals is called on
            // the result. For example, "MyRealm" becomes "myrealm", and the change is logged.
            realmName = System.getProperty("REALM");
            if (!realmName.equals(realmName.toLowerCase()))
            {
                realmName = realmName.toLowerCase();
                fLogger.println(fLogger.sLog, "Startup: Realm name being changed to lowercase : " + realmName);
            }
        }
        if (NativeAccess.isAvailable())
        {
            fLogger.println(fLogger.sAudit, "Startup: Native hardware access library loaded successfully");
        }
        else
        {
            fLogger.println(fLogger.sAudit, "Startup: Unable to load the Native hardware access library");
        }
        //Check for available processors
        try
        {
            String aJavaVersion = System.getProperty("java.version");
            // The version is cut at its second dot: "1.8.0_292" becomes "1.8", and "11.0.2"
            // becomes "11.0". A version with no dot, such as "17", is parsed whole.
            int aSecondPointIndex = aJavaVersion.indexOf(".", aJavaVersion.indexOf(".") + 1);
            if (aSecondPointIndex != -1)
            {
                aJavaVersion = aJavaVersion.substring(0, aSecondPointIndex);
            }
            // For example, 1.8 > 1.4, so the JVM's availableProcessors replaces the default of 1.
            if (Float.parseFloat(aJavaVersion) > 1.4)
            {
                myNoProcessors = Runtime.getRuntime().availableProcessors();
            }
        }
        catch (Throwable t)
        {
            //Unable to resolve the processor count
            myNoProcessors = 4;
        }
        
        ServerStateManager.getInstance().checkForOtherInstance();
        // ACL auditing stays on unless DisableAuditing is "true", compared ignoring case by
        // Boolean.valueOf. Any other value, or no value at all, leaves it enabled.
        cConstants.sEnableACLAuditing = !Boolean.valueOf(System.getProperty("DisableAuditing", "false"));
        if (!cConstants.sEnableACLAuditing)
            fLogger.println(fLogger.sLog, "Startup: ACL auditing has been disabled on this realm");
    }

    public void stop()
    {
        // The lock file is removed before auditing stops, so only the audit shutdown follows the
        // lock's removal.
        if (fFile.exists(lockFile))
        {
            lockFile.delete();
        }
        fAudit.stop();
        fLogger.log.report(fLogger.sLog, "Shutdown: Reset Realm server environment parameters");
    }

    /**
     * Returns the size in bytes for the log file. This is based upon an
     * absolute limit supplied using LOGSIZE JVM parameter and the mode of
     * operation.
     * 
     * @return The size of the log file.
     */
    private int getLogSize()
    {
        // The default is 2000000 bytes, reduced to 20000 in server mode 1. LOGSIZE overrides both.
        // For example, mode=ipaq with no LOGSIZE gives 20000.
        int aSize = 2000000;
        String aMode = System.getProperty("mode");
        if (aMode != null)
        {
            if (aMode.equalsIgnoreCase("IPAQ"))
            {
                // This assignment means even a call made only for the size can switch the global
                // server mode.
                cConstants.sServerMode = 1;
            }
        }
        if (cConstants.sServerMode == 1)
        {
            aSize = 20000;
        }
        String aLogSize = System.getProperty("LOGSIZE");
        if (aLogSize != null)
        {
            aSize = Integer.parseInt(aLogSize);
        }
        return aSize;
    }
}
