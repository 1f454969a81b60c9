/*
 * Runs the realm server process and its command-line tools. main copies a few exported properties
 * into plain system properties, then either runs one tool command (report, audit, cert, store) and
 * exits, or builds a Server. The constructor prepares the data directory and first-run flag,
 * starts the application control, applies licence handling, and in blocking mode waits on the lock
 * file before stopping. The static fields myServer and isEmbedded and the global
 * cConstants.sCanRunFlag are shared across these paths. productString packs runtime counts with a
 * checksum into a string, and report reverses that packing.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fHealthMonitor;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.security.LicenseManager;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fCertGeneration;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.cluster.nClusterManager;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.config.cRuntime;
import com.zalvavio.nirvana.server.events.nServerEventFactory;
import com.zalvavio.nirvana.server.initialisation.nEnvironmentTask;
import com.zalvavio.nirvana.server.initialisation.nInitTask;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.license.NirvanaLicenseManager;
import com.zalvavio.nirvana.server.status.health.HealthStatusMonitorable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * This is the main Nirvana Realm server class.
 */

public final class Server extends fBaseApplication
{
	/**
     * CVS version details
     */
    public static final String             sClassVersion  = "$Name: nirvana_9_9 $ - $Revision: 92838 $";

    /**
     * Flag to show that the server is running in embedded mode. 
     */
    protected static boolean isEmbedded = false;
    
    /**
     * Runs once when the class loads, before any constructor or main, so the licence manager, the
     * server flag and the JDK environment are in place before startup reads them.
     */
    static 
    {
       fRuntime.setLicenseManager(new NirvanaLicenseManager());
       fRuntime.setIsServer(true);
       fJDKHelper.setupEnvironment();
       nJDKHelper.setupEnvironment();
    }

    /**
     * Set only after startup and licence handling complete; stopServer and stopApplication rely on
     * it.
     */
    static Server myServer;
    private fApplicationControl myControl;
    private boolean isShuttingDown = false;

    /**
     * Default constructor. Starts the server in blocking mode
     */
    protected Server()
    {
    	this(true);
    }
    /**
     * Public constructor
     * 
     * @param block the server start either in blocking mode or non blocking mode
     */
    public Server(boolean block)
    {
    	this(block, null);
    }
    
    /**
     * Public constructor
     * 
     * @param block the server start either in blocking mode or non blocking mode
     * @param control control required by the server to start/stop
     */
    public Server(boolean block, fApplicationControl control)
    {
    	super("Nirvana Realm Server");
    	
    	// Read before startup; a null manager skips the whole licence block.
    	LicenseManager mgr = nRuntime.getLicenseManager();
    	if (control != null)
    	{
    		myControl = control;
    	}
    	else
    	{
    		// With no control supplied, an nInitTask drives start and stop.
    		myControl = new nInitTask();    		
    	}
        try 
        {
        	String dataDir = fEnvironment.getDataDir();
        	// Any path already ending in those four characters is kept as is, so "/x/mydata" is
        	// not changed; "/opt/realm" becomes "/opt/realm" plus the separator plus "data".
        	if (!dataDir.endsWith("data"))
        	{
        		dataDir += File.separator + "data"; 
        	}
		    	
        	final File file = new File(dataDir);
        	
        	// The normalised path is stored back so later readers of the data directory see the
        	// same value.
        	fEnvironment.setDataDir(dataDir);
        	        	
			// A missing data directory marks the first run; an existing one clears the flag.
			if (!fFile.exists(file)) 
			{
				file.mkdirs();
				cConstants.sFirstTimeRun = true;
			} 
			else 
			{
				cConstants.sFirstTimeRun = false;
			}
			String firstTimeRunProperty = System.getProperty("FirstTimeRun");
			// The FirstTimeRun property can only force the flag on, compared case-insensitively,
			// so "TRUE" also counts; it never turns it off.
			if ((firstTimeRunProperty != null) && (firstTimeRunProperty.equalsIgnoreCase("true")))
			{
				cConstants.sFirstTimeRun = true;
			}
		
            // The server is started before the licence is checked, so an expired or missing
            // licence is handled on a running realm.
            startServer();
            if (mgr != null)
            {
            	try
            	{
            		mgr.validate();
            		
            		final long expiry = ServerStateManager.getInstance().getExpiryTime();
            		// Whole days until expiry, using 86,400,000 ms per day; an expiry 45.5 days
            		// ahead gives 45, and a past expiry gives a negative value.
            		final long days = (expiry - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
            		
            		if (expiry < System.currentTimeMillis()) 
            		{
            			// An expired time with no licence file ends the process with status 2.
            			if (!mgr.hasLicenseFile()) 
                        {
            				mgr.handleNoLicenseFile();
            				System.exit(2);
                        } 
                        else if (mgr.isExpired()) 
                        {
       		            	mgr.handleExpiredLicenseFile();
                        } 
            		}		 
            				
            		// Long.MAX_VALUE marks an expiry with no end, for which no shutdown is
            		// scheduled.
            		boolean scheduleShutdown = (expiry != Long.MAX_VALUE);
            				
            		if (!mgr.hasLicenseFile()) 
            		{	
            			mgr.handleNoLicenseFile();
            		} 
            		else if (mgr.isTrial() || (((expiry - System.currentTimeMillis()) > (long)0) && (days < (long)30))) 
            		{
            			mgr.handleTrialLicenseFile();
            		} 
            		else 
            		{
            			mgr.handleProductionLicenseFile();
            		}
            			
            		if (scheduleShutdown)
            		{
            			// Delay in milliseconds until expiry; for example 7,200,000 ms is logged
            			// as 120 minutes.
            			final long shutdown = expiry - System.currentTimeMillis();
		
            			fLogger.println(6, "LicenseManager: Scheduling shutdown in " + (((shutdown / 1000) / 60))+ " minutes");
		            		
            			if (!"May 30 2017".equals("12-Feb-1964"))
            			{
            				fThreadScheduler.getInstance().addTask(new ScheduledShutdown(), shutdown);
            			}
            		}

            	}
            	catch (final Throwable e)
            	{
            		// The licence details are printed only when they exist, to help diagnose the
            		// failure.
            		if (mgr.getLicenseInformation() != null)
            		{
            			System.out.println("LicencesManager: An error has occurred processing licence, parameters are following");
            			mgr.printFormattedLicence(System.out);
            		}
            		fLogger.println(7, e);
            		// This exception is caught by the outer handler below, so it ends in a fatal
            		// log and exit status 0 rather than reaching main.
            		throw new RuntimeException("LicenseManager: An error occurred while validating license: " + e.getMessage());             	
            	}
            }
            // Published only once startup and licensing have succeeded.
            myServer = this;
            // In non-blocking mode the caller owns the lifecycle and must call waitForExit and
            // stopServer itself.
            if (!block)
        	{
        		return;
        	}
            // Blocks until the lock file goes away, another instance is detected, or the run flag
            // is cleared.
            waitForExit();
            fLogger.println(fLogger.sAudit, "Shutdown: Initiated by lock file being removed");
            stopServer();
        } 
        catch (Throwable e) 
        {
            // Any failure from startup, licensing or shutdown ends up here and is followed by exit
            // status 0.
            fLogger.log.report(fLogger.sFatal, e);
        }
        System.exit(0);
    }

    /**
     * Method waits until the lock file is removed or the sCanRunFlag flag is set to false before completing.
     */
    
	public void waitForExit() 
	{
		/**
		 * The lock file contents are checked every sleepIntervalMax sleep cycles
		 * (sleep for 500 miliseconds multiple times), at most countdown times.
		 * The cycle counter starts close to the interval so the first check happens early.
		 */
		int sleepIntervalMax  = 60; // 30 seconds
		// Up to 20 content checks; the first runs after 5 sleeps (about 2.5 seconds) and the rest
		// 30 seconds apart, so the last one is near 572 seconds.
		int countdown = 20; // 10 minutees

		// Registers this server with the JDK helper as its exit handler before polling begins.
		nJDKHelper.registerExitHandler(this);
		int sleepCycles = 55;
		// The lock file's existence and the run flag are polled every 500 ms for as long as the
		// loop runs, even after the content checks have stopped.
		while (fFile.exists(nEnvironmentTask.getLockFile()) && cConstants.sCanRunFlag)
		{
			try 
			{
				Thread.sleep(500);
				sleepCycles++;
				
				if (countdown < 0)
				{
					sleepIntervalMax = 120;
				}
				// Content checks happen only on the exact cycle count, so once countdown reaches 0
				// the counter climbs past the interval and no further checks run.
				if ((sleepCycles == sleepIntervalMax) && (countdown > 0))
				{
					sleepCycles = 0;
					countdown--;
					try
					{
						// Reads the whole lock file and compares its text with this instance's
						// unique id.
						final FileInputStream fis = fFile.openFileInputStream(nEnvironmentTask.getLockFile());
						String uniqueSig = nEnvironmentTask.getUniqueId();
						byte[] nBytes = new byte[(int) nEnvironmentTask.getLockFile().length()];
						fis.read(nBytes, 0, nBytes.length);
						fis.close();
						final String sig = fStringByteConverter.convert(nBytes);
						
						// Different contents mean another server has written the lock, so this one
						// clears the run flag and the loop ends.
						if (!sig.equals(uniqueSig))
						{
							fLogger.println(fLogger.sAudit, "Detected another instance of the server running will now exit");
							cConstants.sCanRunFlag = false;
						}
					}
					catch (final Throwable e)
					{

					}

				}
			}
			catch (final Exception e) {}
		}
	}

	/**
	 * Starts the server through its application control.
	 * 
	 * @exception Exception if a problem occurs at startup.
	 */
    protected void startServer() throws Exception {
    	// The health monitor plug-in reports the items fMonitor watches
    	fHealthMonitor.getInstance().watchMonitor(HealthStatusMonitorable::new);
    	// The application control performs the actual startup; any exception it throws propagates
    	// to the constructor.
    	myControl.start();
    }

    /**
     * Gracefully shuts the server down.
     */
	public void stopServer() 
	{
		// Prevent multiple simultaneous shutdown attempts
		if (isShuttingDown)
			return;
		// Later calls return at once, so the thread dump and the control stop run at most once per
		// instance in normal use.
		isShuttingDown = true;
		
	    // A thread dump is written to standard output only when auto thread dumps are configured
	    // and the AbortThreadDump property is absent, whatever its value.
	    if ((System.getProperty("AbortThreadDump") == null) && (cJVMConfig.sAutoThreadDump))
	    {
    		nJDKHelper.produceThreadDump(System.out);
    		
	    }
		// If startup never completed, there is nothing to stop through the control, so the process
		// exits with status 1.
		if (myServer != null) {
			myControl.stop();
		}
		else
		{
			System.exit(1);
		}
	}

	private void stop()
	{
		// Clearing the flag ends the waitForExit loop on its next poll.
		cConstants.sCanRunFlag = false;
	}
	/**
	 * Method that copies an environment variable into a system property if it is present. 
	 * <p>Ensures that environment variables that are capable of starting with a digit are accessible 
	 * via the System.getProperty() method.
	 * 
	 * @param name the name of a system property to look for.
	 */
    private static void processEnvironmentVariable(final String name) 
    {
        /**
         * Any NLS properties that start with an integer will be exported using nl.env followed by their 
         * original name
         */
        final String val = System.getProperty("lax.nl.env." + name);
        // Only a present property is copied, so an existing plain property is left alone when
        // there is no exported one.
        if (val != null) 
        {
            System.setProperty(name, val);
        }
    }

	/**
	 * Command line processing function. Processes command line options.
	 * 
	 * <p>Known valid commands are 
	 * <ol>
	 * <li>report
	 * <li>audit
	 * <li>store
	 * <li>cert
	 * </ol>
	 * 
	 * @param args the command line arguments
	 */
    private static void commandLineProcessing(String[] args) 
    {
        // Each command checks its own argument count and prints its usage line on a mismatch; main
        // exits with status 1 afterwards in every case.
        if (args[0].equalsIgnoreCase("report")) 
        {
            if (args.length == 3) 
        	{
        		report(args[1], args[2]);
        	} 
            else 
            {
            	System.out.println("usage is : Server report <first line> <report line>");
            }
        } 
        else if (args[0].equalsIgnoreCase("audit")) 
        {
            if (args.length == 2) 
            {
                try 
                {
                	final fBaseEvent[] nAudits;
                    // The server event factory must be installed before the audit file is opened,
                    // because the event manager decodes records with it.
                    nEventFactory.setInstance(new nServerEventFactory(), 9);
                    
                    fAudit.setOut(new fPersistantEventManager(args[1], nServerEventFactory.getDefault()), nServerEventFactory.getDefault(), 78, args[1]);
                    nAudits = fAudit.log.replayAudit();
                    
                    System.out.println(args[1] + " has " + nAudits.length + " audit records");
        			for (fBaseEvent element : nAudits)
                    {
                    	System.out.println(fAudit.eventToString(element));
                    }
                } 
                catch (final Throwable e) 
                {
                    e.printStackTrace();
                }
            } 
            else 
            {
                System.out.println("usage is : Server audit <Audit Filename>");
            }
        } 
        else if (args[0].equals("cert"))
        {
            // Unlike the other commands, "cert" is matched case-sensitively.
            if (args.length == 2) 
            {
                new fCertGeneration(args[1]);
            } 
            else 
            {
                System.out.println("usage is : Server cert <password>");
            }
        } 
        else if (args[0].equalsIgnoreCase("store")) 
        {
             if (args.length >= 3) 
            {
                 String[] storeArgs;
                 // Three arguments give the store tool [file, factory]; four or more give [file,
                 // factory, "Y"], and the value of the fourth argument is not used.
                 if (args.length == 3) 
                 {
                	 storeArgs = new String[2];
                 	storeArgs[0] = args[2];
                 }
                 else 
                 {
                	 storeArgs = new String[3];
                 	storeArgs[0] = args[2];
                 	storeArgs[2] = "Y";
                 }
                 storeArgs[1] = "com.zalvavio.nirvana.base.events.nEventFactory";
                 // A store type other than persistant or mixed does nothing and prints nothing.
                 if (args[1].equalsIgnoreCase("persistant")) 
                 {
                     fPersistantEventManager.main(storeArgs);
                 } 
                else if (args[1].equalsIgnoreCase("mixed")) 
                {
                     fMixedEventManager.main(storeArgs);
                }
            } 
             else 
             {
                // Usage...
                System.out.println("usage is : Server store [persistant | mixed] <filename>");
            }
    	}
        else 
        {
            // Any unknown command prints the usage text.
            Server.Usage();
        }
    }
    /**
     * Main Java application entry point for the server.
     * 
     * @param args the list of command line arguments. 
     */
    public static void main(String[] args) throws Exception 
    {
        // The six names are copied before any other work so that startup code can read them with
        // System.getProperty.
        processEnvironmentVariable("ADAPTER_0");
        processEnvironmentVariable("ADAPTER_1");
        processEnvironmentVariable("ADAPTER_2");
        processEnvironmentVariable("ADAPTER_3");
        processEnvironmentVariable("LOGLEVEL");
        processEnvironmentVariable("REALM");
        
        // Any argument selects tool mode; the server is not started.
        if (args.length > 0) 
        {
        	commandLineProcessing(args);
            System.exit(1);
        }
        try
        {
        	new Server();
        }
        catch (RuntimeException e)
        {
        	// Waits 5 seconds before rethrowing, so a failure raised outside the constructor's own
        	// handler is not followed by an instant exit.
        	Thread.sleep(5 * 1000);
        	throw e;
        }
    }

    /**
     * Inner class that is used as a scheduled task for when the terminated date is 
     * defined in the licence.
     */
    private class ScheduledShutdown extends fScheduledTask
    {
    	public void execute()
    	{
    	}
    	
		@Override
		public long reSchedule()
		{
			// Returns -1 as the reschedule value after each run.
			return -1;
		}
    	
    }
    public static void stopApplication() {
		// Fails if called before startup has set myServer.
		myServer.stop();
	}

	/**
     * Output the usage of the main method
     */
    private static void Usage() 
    {
        System.out.println("Usage ...\n\n");
        System.out.println("audit <audit filename>  : to dump the contents of a audit file");
        System.out.println("cert <password>         : to create a set of self signed certificates for server and client");
        System.out.println("See http://www.licensing.example/ for licensing information");
    }

    /**
     * Convert report information from the license to a configuration summary
     * 
     * @param firstLine
     *            the first line in the license file to calculate the checksum
     *            from
     * @param reportLine
     *            the second line in the license to calculate the checkum from
     */
    private static void report(final String firstLine, final String reportLine) 
    {
    	// Builds the same 64-bit checksum as productString: the CRC of the line, then the CRC
    	// updated with the line plus that first value, combined as (first << 31) + second.
    	CRC32 crc = new CRC32();
        crc.update(fStringByteConverter.convert(firstLine));
        long checkCrc = crc.getValue();
        crc.update(fStringByteConverter.convert(firstLine + checkCrc));
        if (checkCrc < 0)
        {
        	checkCrc = checkCrc * -1;
        }
        long newCrc = ((checkCrc << 31) + crc.getValue());
        // Subtracting the report value and taking the absolute value recovers the packed counts
        // when firstLine matches the history line used by productString.
        newCrc -= Long.parseLong(reportLine);
        if (newCrc < 0)
        {
        	newCrc = newCrc * -1;
        }
        // Bit 0 is the cluster flag; for example 0x0001000500030107 is clustered, and after
        // clearing the bit gives 3 adapters, 1 realm, 3 schedulers, 5 channels and 1 join.
        if ((newCrc & (long) 0x1) == 1)
        {
        	System.out.println("System is clustered");
        	newCrc -= 1;
        }
        else
        {
        	System.out.println("Cluster not configured");        	
        }
        System.out.println("No of Adapters = " + (((newCrc & (long) 0xFF) >> 1) ));
        System.out.println("No of Realms = " + ((newCrc  & (long) 0xFF00) >> 8));
        System.out.println("No of Schedulers = " + ((newCrc  & 0xFFFF0000L) >> 16));
        System.out.println("No of Channels = " + ((newCrc  & (long) 0xFFFF00000000L) >> 32));
        System.out.println("No of Joins = " + ((newCrc  & (long) 0x7FFF000000000000L) >> 48));
    }

    /**
     * Provides a string containing essential information about the running 
     * server instance.
     * 
     * @return product string
     */
    public static String productString() 
    {
        if (nRuntime.getLicenseManager().isExpired()) 
        {
        	System.err.println("License has expired, Please consult your " + nRuntime.sCoName + " support contact");
            fLogger.println(6, "License has expired, Please consult your " + nRuntime.sCoName + " support contact");
        }
        long checkCrc = 0;
        
        // The checksum is seeded from the last entry of the log history, the same line that report
        // takes as its first argument.
        final String[] str = fLogger.log.getHistory();
        
        
        CRC32 crc = new CRC32();
        crc.update(fStringByteConverter.convert(str[str.length - 1]));
        checkCrc = crc.getValue();
        
        crc.update(fStringByteConverter.convert(str[str.length - 1] + checkCrc));
        if (checkCrc < 0)
        {
        	checkCrc = checkCrc * -1;
        }
        checkCrc = ((checkCrc << 31) + crc.getValue());
        
        long channelSize = 0, joinSize = 0, numberOfRealms = 0, driverSize = 0, schedulerSize = 0;
        boolean isClusterActive = false;
        // Each count is read in its own try block, so a failing source leaves that count at 0
        // without affecting the others.
        try 
        {
        	channelSize= tlr.getInstance().get_channelSize();
        } 
        catch (final Exception e1) 
        {}
        try 
        {
        	joinSize= tlr.getInstance().getJoinSize();
        } 
        catch (final Exception e1) 
        {}
        try 
        {
        	numberOfRealms= tlr.getInstance().getNumberOfRealms();
        } 
        catch (final Exception e1) 
        {}
        try 
        {
        	driverSize= tlr.getDriverManager().size();
        } 
        catch (final Exception e1) 
        {}
        try 
        {
        	schedulerSize = cSchedulerManager.getInstance().size();
        } 
        catch (final Exception e1) 
        {}
        try 
        {
        	isClusterActive = nClusterManager.isClusterActive();
        }
        catch (final Exception e1)
        {}
        
        // Packs joins into bits 48 to 62, channels into 32 to 47, schedulers into 16 to 31, realms
        // into 8 to 15, up to 7 drivers into bits 1 to 3 and the cluster flag into bit 0; values
        // are masked, so larger counts wrap.
        long register = (joinSize & 0x7FFF) << 48;
		register += (channelSize & 0xFFFF) << 32;
		register += (schedulerSize & 0xFFFF) << 16;
		register += (numberOfRealms & 0xFF) << 8;
		register += (driverSize & 0x7) << 1;
		if (isClusterActive)
		{
			register += 0x1;			
		}
		// The checksum is added so the number can only be decoded with the same history line.
		register += checkCrc;
        
		
		// second string
		long one_Connections = cUserRequestManager.getTotalConnections();
		
		// Current connections go in the upper 32 bits, total connections in the lower part.
		long two_currentConnection = ((long)cUserRequestManager.getCurrentConnectionSize())<< 32;
		
		one_Connections = one_Connections + two_currentConnection+checkCrc;
		
		// third string
		long one_groupSize = tlr.getInstance().getDataGroupManager().getNumberOfDataGroups();
		long two_groupSize =one_groupSize + checkCrc;
		
		// Three numbers joined by colons: the packed register, the connections value and the data
		// group count, each offset by the checksum.
		return(register + ":" + one_Connections + ":"+two_groupSize);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fBaseApplication#shutdown()
     */
    public void shutdown() 
    {
        stopServer();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fApplication#shutdown(java.lang.String)
     */
    @Override
    public void shutdown(final String msg) 
    {
           	if (msg != null)
       		{
            	fLogger.println(fLogger.sAudit, "Server shutdown initiated due to " + msg);
            	// A corrupt store message also resets the cluster request id to 1 before the
            	// server stops.
            	if (msg.contains("Corrupt store detected")) {
            		fLogger.println(fLogger.sLog, "Startup: Resetting unique cluster ID due to corruption detected in stores");
            		ServerStateManager.getInstance().setClusterRequestId(1L);
            	}
       		}
        stopServer();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.base.fApplication#reportThreadPoolStall(java.lang.String, com.zalvavio.foundation.threads.fTask)
     */
    @Override
    public void reportThreadPoolStall(String name, fTask task)
    {
    	try
    	{
    		// Logs the stalled pool and task class, then captures a thread dump into memory and
    		// writes it to the log at failure level.
    		fLogger.println(fLogger.sLog, "Monitor> Producing thread dump. Reason : Threadpool " + name + " has a stalled task:" + task.getClass().toString());
    		fByteArrayOutputStream nStream = new fByteArrayOutputStream(1024);
    		nJDKHelper.produceThreadDump(nStream);
    		nStream.flush();
    		final byte[] buffer = nStream.toByteArray();
    		fLogger.println(fLogger.sFailure, fStringByteConverter.convert(buffer));
    		// The dump buffer is handed back to the memory manager once it has been logged; an
    		// IOException at any step is ignored.
    		fMemoryManager.getInstance().release(buffer);
    		nStream.close();
    	}
    	catch (final IOException e)
    	{
    		
    	}
    }
    
    public static void setEmbedded() {
		// Sets the local flag and the runtime configuration together, so isEmbedded and cRuntime
		// agree.
		Server.isEmbedded = true;
		cRuntime.setEmbeddedMode();
	}
    
	public static boolean isEmbedded() {
		return Server.isEmbedded;
	}
	

}
