package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * <P>
 * fLogger allows logging within a system, the output being either to a file or
 * the standard output. <BR>
 * Logging within the nirvana system can be turned on/off be setting the
 * LOGLEVEL system property. The possible values are:
 * <UL>
 * <LI>Success
 * <LI>Informative
 * <LI>Warning
 * <LI>Failiure
 * <LI>Fatal
 * </UL>
 * and are mapped to numbers 0,1,2,3,4 respectively. If LOGLEVEL=2 then only
 * WARNING, FAILURE AND FATAL messages would be written out. Where they are
 * written to can also be specified as a system property: <BR>
 * LOGFILE=string <BR>
 * LOGSIZE=number in bytes < 2^31 <BR>
 * If LOGFILE is specified then it will write the output to the specified file
 * if possible. If LOGFILE is not set then the default (System.err) will be
 * used. <BR>
 * LOGFILE ~ System.err if LOGFILE not set <BR>
 * LOGFILE ~ specified file if LOGFILE set <BR>
 * LOGFILE ~ System.err if specified file cant be written to <BR>
 * LOGSIZE ~ ie LOGFILE is to be used, if not specified uses 100Mbytes as
 * default. <BR>
 * If the names are not to your liking then they can be changed by setting the
 * following
 * </P>
 * <UL>
 * <LI>SUCCESSTAG=string
 * <LI>INFORMATIVETAG=string
 * <LI>WARNINGTAG=string
 * <LI>FAILIURETAG=string
 * <LI>FATALTAG=string
 * </P>
 */
public class fLogger 
{
   /** RCS Version */
   public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.59 $";
   /**
    * Levels are ordered, and a message is written when its level is at least the threshold.
    * Security, Audit and Log sit above Fatal, so they pass even at the default threshold. Each
    * value also indexes sNames, so only 0 to 7 are valid.
    */
   public final static int sSuccess       = 0;
   public final static int sInformative   = 1;
   public final static int sWarning       = 2;
   public final static int sFailure       = 3;
   public final static int sFatal         = 4;
   public final static int sSecurity      = 5;
   public final static int sAudit         = 6;
   public final static int sLog           = 7;
   /** Names associated with log levels */
   public  static String[] sNames;
   /** Default log manager type 0 only keep the current file, 1, augment the
    * log file on a per day basis, 2 create a new log on a per roll basis */
   public final static String sDefaultLogManager = "1";
   /** Default log size */
   public static int sDefaultLogSize = 100000000;
   /** Get embed tags */
   public static boolean sEmbedTag = false;
   /** Default logger, writing to System.err unless configured otherwise */
   public static fLogger log = new fLogger(System.err);
   /** Keep track of a cache date string */
   private static String sDateStr = "["+new java.util.Date().toString()+"],";
   /** Last time the date changed */
   private static long sLastDateChg = com.zalvavio.foundation.base.fTimer.getTicks();
   /** History manager handler: the one setupLogs chose when LOGMANAGER is set, else numbered copies */
   public static fLogHistoryManager myLogManager = ((System.getProperty("LOGMANAGER") != null) && (fLogger.myLogManager != null)) ? fLogger.myLogManager : new fVersionedLogHistoryManager();
   /** List of listeners to log rolls */
   private static LinkedList<fLogRollListener> myRollListeners = new LinkedList<fLogRollListener>();
 	 /** The stream to which we are currently writing */
   protected PrintStream myPs;

   /**
    * With the default of Fatal, only Fatal, Security, Audit and Log are written unless LOGLEVEL
    * lowers it.
    */
   private int myLogLevel = sFatal;
   private final Vector<fLogListener> myListeners = new Vector<fLogListener>();
   private final String[] myHistory = new String[20];
   private int myHistoryIdx=0;
   private int myHistorySize=0;
   private fFixedLogStream myFixedLog;

   private static boolean debug = false;

   protected String fileName;
   protected long size;
   public static int sRolledLogFileDepth;
   public static String sLogName = "nirvana.log";
   
   /** Check to see if we are going to log or not */
   public static boolean canLog(int level)
   {
      // The debug flag lets every level through whatever the threshold.
      return ((fLogger.getLogLevel() <= level) || (debug));
   }
   
   /** Add a class to the roll listeners */
   public static void registerRollListener(fLogRollListener aListener)
   {
          myRollListeners.add(aListener);
   }
     
   /**
    * Roll the log file
    */
   public static void rollFile()
   {
      // myFixedLog is only set by setOut(String, int). The stream opened in setupLogs leaves it
      // null, and rolling then does nothing.
      if (fLogger.log.myFixedLog != null)
      {
       	try
       	{
       		// Closing messages are reported before the roll so they land in the old file, and
       		// opening messages after it so they land in the new one. Any exception ends the
       		// sequence silently.
       		Iterator<fLogRollListener> it = myRollListeners.iterator();
       		while ( it.hasNext()) 
       		{
       			fLogRollListener reciever = it.next();
       			reportLines(reciever.logFileClosing());
       		}
     		  log.myFixedLog.rollFile();
     		  Iterator<fLogRollListener> lt = myRollListeners.iterator();
     		  while ( lt.hasNext()) 
     		  {
     			  fLogRollListener receiver = lt.next();
     			  reportLines(receiver.logFileOpening());
     		  }
       	}catch (Exception ex){}
      }
   }
   
   /**
    * Writes the lines a roll listener returned at sAudit level; null means nothing to write
    */
   private static void reportLines(java.util.List<String> aLines)
   {
      if (aLines != null)
      {
         for (String line : aLines)
         {
            log.report(sAudit, line);
         }
      }
   }

   /**
    * Closes the existing stream
    */
   private void closeExistingStream()
   {
      // Listener notices and the closed marker are written before the stream is closed so they
      // appear at the end of the old output.
      if ( myPs != null )
      {
       	Iterator<fLogRollListener> it = myRollListeners.iterator();
       	while ( it.hasNext()) 
       	{
       		fLogRollListener reciever = it.next();
       		reportLines(reciever.logFileClosing());
       	}
    	 	report(sLog, "--------- Log File Closed ---------");
         myPs.println();
         myPs.println();
      }
      
      // The test is on this logger's stream. While that is System.err or System.out,
      // nothing is closed here.
      if ( (myPs!=null) && (fLogger.log != null) && 
           (myPs != System.err) && 
           (myPs != System.out) )
      {
         myPs.close();
      }
   }

   public static void stop()
   {
      fLogger.log.closeExistingStream();
   }

   /**
    * Sets the log stream to output to 
    * @param aPrintStream
    */
   public static void setOut( PrintStream aPrintStream )
   {
      fLogger.log.closeExistingStream();
      fLogger.log.myPs = aPrintStream;
   }

   /**
    * Returns the current log output stream
    * @return The current print stream for the logger
    */
   public static PrintStream getOut() { return fLogger.log.myPs; }

   /**
    * Sets the log stream to output to a given file
    * @param fileName
    * @param aLimit
    * @throws IOException
    */
   public static void setOut( String fileName, int aLimit )
      throws IOException
   {
      fLogger.log.closeExistingStream();
      // The limit also becomes the size used by later calls to setOut(String).
      fLogger.sDefaultLogSize = aLimit;
      fLogger.log.myFixedLog = new fFixedLogStream( fileName, aLimit, myLogManager );
      fLogger.log.myPs = new PrintStream( fLogger.log.myFixedLog );
  	  fLogger.log.report(sLog,"  Copyright \ufffd Example Systems Inc. All rights reserved" );
   }

   /**
    * Sets the log stream to output to a given file with the default log size
    * @param fileName
    * @throws IOException
    */
   public static void setOut( String fileName )
      throws IOException
   {
      setOut( fileName, sDefaultLogSize );
   }

   /**
    * Sets the log level
    * @param aLevel
    */
   public static void setLogLevel( int aLevel ) { fLogger.log.myLogLevel = aLevel; }

   /**
    * @return this logger's own level
    */
   public int getLog()
   {
      return myLogLevel;
   }

   /**
    * Sets the log level
    * @param aLevel
    */
   public void setLog( int aLevel )
   {
      myLogLevel = aLevel;
   }

   /**
    * @return Returns the debug state for the logger.
    */
   public static boolean isDebugEnabled()
   {
      return fLogger.debug;
   }

   /**
    * @param aDebugFlag The debug state for the logger.
    */
   public static void setDebugEnabled(boolean aDebugFlag)
   {
      fLogger.debug = aDebugFlag;
   }

   /**
    * @return Returns the log level.
    */
   public static int getLogLevel()
   {
      return fLogger.log.myLogLevel;
   }

   /**
    * return out
    * @return log
    */
   public static fLogger out() { return fLogger.log; }

   /**
    * Writes the string to the log output stream at sInformative level
    * @param aString
    */
   public static final void println( String aString )
   {
      fLogger.log.report( sInformative, aString );
   }

   /**
    * Writes the string to the log output stream 
    * @param level
    * @param aString
    */
   public static final void println( int level, String aString )
   {
      fLogger.log.report( level, aString );
   }

   /**
    * Writes the exception to the log stream
    * @param aThrowable
    */
   public static final void println( Throwable aThrowable )
   {
      fLogger.log.report( sWarning, aThrowable );
   }

   /**
    * Writes the exception to the log stream 
    * @param level
    * @param aThrowable
    */
   public static final void println( int level, Throwable aThrowable )
   {
      fLogger.log.report( level, aThrowable );
   }

   /**
    * Adds a listener to the list of listeners currently registered with the
    * corp log system. The log history is not replayed.
    * @param aListener
    */
   public void addListener( fLogListener aListener ) { addListener( aListener, false ); }

   /**
    * Adds a listener to the list of listeners currently registered with the
    * log system. 
    * @param aListener
    * @param replayHistory replay the log history
    */
   public void addListener( fLogListener aListener, boolean replayHistory )
   {
      synchronized(myListeners){
         myListeners.addElement( aListener );
      }
      if ( replayHistory )
      {
         // Replays all 20 slots in array order, not in time order. Slots not yet written are
         // passed as null.
         for ( int idx = 0; idx < myHistory.length; idx++ )
         {
            aListener.report( myHistory[idx] );
         }
      }
   }

   /**
    * Deletes a listener from the list of listeners currently registered with the
    * log system. 
    * @param aListener
    */
   public void delListener( fLogListener aListener )
   {
      synchronized(myListeners)
      {
         myListeners.removeElement( aListener );
      }
   }

   /**
    * Deletes all listeners currently registered with the log system. 
    */
   public void delAllListeners()
   {
     myListeners.removeAllElements();
   }

   /**
    * Closes the current log stream and any registered streams
    */
   public void close() { closeExistingStream(); }

   /**
   * Writes the string to the log output stream 
   * @param level of the log
   * @param aString the string to write
   */
   public void report( int level, String aString )
   {
      // Same test as canLog. Returning before formatting keeps filtered calls cheap.
      if ( ( myLogLevel > level )&&(!debug) )
      {
         return;
      }

      String tmpStr = sDateStr;

      synchronized ( this )
      {
         // Only update the date every second rather than on every write
         try
         {
            // The date prefix is rebuilt only after more than 1000 fTimer ticks since the last
            // rebuild. Between rebuilds every line reuses the cached string, so lines in the same
            // window share one timestamp.
            if ( sLastDateChg  + 1000 < com.zalvavio.foundation.base.fTimer.getTicks() )
            {
               sLastDateChg = com.zalvavio.foundation.base.fTimer.getTicks();

               sDateStr = (new java.util.Date()).toString();
               sDateStr = "["+sDateStr+"],";
               tmpStr = sDateStr;
            }
            // A level outside 0 to 7 throws here. The outer catch then drops the line from the
            // stream and the history, and listeners receive only the date prefix.
            if ( sEmbedTag )
                tmpStr += sNames[level] + ",";
            tmpStr += aString;
            try
            {
               // A failed write is ignored so the line still reaches the history and the
               // listeners.
               myPs.println( tmpStr );
            } catch ( Exception ex ){}
            //Log it
            myHistory[myHistoryIdx] = tmpStr;
            // Ring buffer of the last 20 lines: the index wraps to 0 after slot 19, and the size
            // stops growing at 20. For example, after 23 writes the index is 3, the size is 20 and
            // slot 3 holds the oldest line.
            myHistoryIdx++;
            if (myHistorySize < myHistory.length)
               myHistorySize++;
            if (myHistoryIdx==myHistory.length)
               myHistoryIdx=0;
         }
         catch ( Throwable th )
         {
         }
      }
      // Listeners run outside the lock, so a slow listener does not hold up other writers. They
      // receive the full formatted line.
      fLogListener[] listeners = myListeners.toArray(new fLogListener[0]);
      for (int i=0;i<listeners.length;i++)
      {
        listeners[i].report( level, tmpStr );
      }
   }

   /**
   * Writes the exception to the log stream 
   * @param level of the log
   * @param aThrowable the exception to write
   */
   public void report( int level, Throwable aThrowable )
   {
      if ( ( myLogLevel > level )&&(!debug) )
      {
         return;
      }
      // The message goes through report and so reaches the history and the listeners. The stack
      // trace is written straight to myPs and reaches neither.
      report( level, getMessage( aThrowable ) );
      aThrowable.printStackTrace( myPs );
   }

   /**
    * Writes the exception to the log stream 
    * @param level of the log
    * @param aException the exception to write
    */
    public void report( int level, Exception aException )
    {
       if ( ( myLogLevel > level )&&(!debug) )
       {
          return;
       }
       report( level, getMessage( aException ) );
       aException.printStackTrace( myPs );
    }


   /**
    * Returns the newest line first. With A, B and C stored in slots 0 to 2, the result is {C, B,
    * A}. Once the buffer is full, reading starts at myHistoryIdx, which then holds the oldest
    * entry.
    */
   public String[] getHistory()
   {
      String[] aHistory;
      synchronized(this)
      {
         aHistory = new String[myHistorySize];
         int index = myHistoryIdx;
         if (myHistorySize != myHistory.length )
            index=0;

         for ( int t=myHistorySize; t > 0; t--)
         {
            if (index==myHistory.length)
               index=0;
            aHistory[t-1] = myHistory[index];
            index++;
         }
      }
      return aHistory;
   }


   protected fLogger()
   {
   }
   /**
    * Constuctor using a predefined stream to write to
    * @param aPrintStream
    */
   protected fLogger( PrintStream aPrintStream )
   {
      // The stream is set first so that setupLogs can replace it when LOGFILE is set. Applets skip
      // reading the properties.
      myPs = aPrintStream;
      if (!fEnvironment.isAnApplet())
         setupLogs( null, 0 );
   }


   /**
    * Constructor using a file name for the log output. Defaults to using a
    * rolled log file.
    * @param fileName
    * @param aLogLevel
    * @throws IOException
    */
   public fLogger( String fileName, int aLogLevel ) 
      throws IOException
   {
      this( fileName, aLogLevel, true );
   }

   /**
    * Constructor using a file name for the log output. Defaults to using a
    * rolled log file.
    * @param aFileName
    * @param aLogLevel
    * @param shouldWriteOutEvent
    * @throws IOException
    */
   public fLogger( String aFileName, 
                  long   aLogLevel, 
                  boolean shouldWriteOutEvent ) 
      throws IOException
   {
      if ( shouldWriteOutEvent ) closeExistingStream();
      // Despite its name, aLogLevel is the log size handed to setupLogs (nClusterLogger passes
      // 1000000 and sets the level afterwards); the level comes from LOGLEVEL.
      setupLogs( aFileName, aLogLevel );
   }

   /**
    * Retrieves the message from the exception for logging
    * @param aThrowable
    * @return Exception message
    */
    private static String getMessage( Throwable aThrowable )
    {
       if ( aThrowable != null )
       {
          if ( aThrowable.getMessage() != null
             && aThrowable.getMessage().length() > 0 )
          {
             return aThrowable.getMessage();
          }
          else
          {
             return aThrowable.getClass().toString();
          }
       }
       return "Unknown exception raised, is Null";
    }

    /**
     * Initialises the logging structures using the values found in the
     * system properties.
     * @param logFile
     * @param aLogSize
     */
    private void setupLogs( String logFile, long aLogSize )
    {
       // Rebuilt on every setupLogs call, so tags set earlier through setLogTag are replaced by
       // properties or defaults. The order must match the level constants.
       sNames                = new String[]{ 
                             "Success",
                             "Informative",
                             "Warning",
                             "Failure",
                             "Fatal",
                             "Security",
                             "Audit",
                             "Log"};
       sEmbedTag    = Boolean.getBoolean("EmbedTag");
       sRolledLogFileDepth = Integer.getInteger("LogFileDepth",10).intValue();
       // A non-numeric value leaves the current threshold unchanged. parseInt does not trim, so a
       // value with spaces is ignored too.
       String logLevel    = System.getProperty( "LOGLEVEL", null );
       if ( logLevel != null
         && logLevel.length() != 0 
         && logLevel.trim().length() >= 1 )
       {
          try {
             myLogLevel = Integer.parseInt( logLevel );
          }catch (Exception ex){}
       }

       setLogTag( sSuccess, System.getProperty( "SUCCESSTAG", "Success" ) );
       setLogTag( sInformative, System.getProperty( "INFORMATIVETAG", "Informative" ) );
       setLogTag( sWarning, System.getProperty( "WARNINGTAG", "Warning" ) );
       setLogTag( sFailure, System.getProperty( "FAILIURETAG", "Failiure" ) );
       setLogTag( sFatal, System.getProperty( "FATALTAG", "Fatal" ) );
       setLogTag( sSecurity, System.getProperty( "SECURITYTAG", "Security" ) );
       setLogTag( sAudit, System.getProperty( "AUDITTAG", "Audit" ) );
       setLogTag( sLog, System.getProperty( "LOGTAG", "Log" ) );

       // Defaults to OLDMANAGER, which replaces the manager created at class load. An unrecognised
       // value keeps the current manager.
       String logManagerType = System.getProperty("LOGMANAGER", "OLDMANAGER");

       if (logManagerType != null)
       {
          if (logManagerType.equalsIgnoreCase("OLDMANAGER") == true)
          {
             myLogManager = new fLogHistoryManager(); 
          }
          else if (logManagerType.equalsIgnoreCase("DATEMANAGER") == true)
          {
             myLogManager = new fDatedLogHistoryManager();   
          }
          else if (logManagerType.equalsIgnoreCase("NUMBERMANAGER") == true)
          {
             myLogManager = new fVersionedLogHistoryManager();   
          }
       }

       // The LOGFILE property takes precedence over the file name passed in.
       String logFileName = System.getProperty( "LOGFILE", logFile );
       if ( logFileName != null )
       {
          String fileSize = System.getProperty("LOGSIZE", Integer.toString(sDefaultLogSize));
       	  try 
       	  {
       	  	// A size of 0 means LOGSIZE is used, or sDefaultLogSize (100000000) when LOGSIZE is
       	  	// unset. A non-numeric LOGSIZE throws, the stack trace is printed, and myPs stays as
       	  	// it was.
       	  	if ( aLogSize == 0 )
       	  		aLogSize = Long.parseLong( fileSize );
       	  	fileName = logFileName;
     	  		myPs = new PrintStream(new fFixedLogStream(logFileName, aLogSize, myLogManager));
     	  		report( sLog, "  Copyright \ufffd Example Systems Inc. All rights reserved" );

       	  } catch ( Exception e ) { e.printStackTrace();   	  	
       	  }
          
       }
    }

    private static void changeLogManager(fLogHistoryManager newManager)
    {
       // Requires a prior setOut(String, int); otherwise myFixedLog is null and this throws
       // NullPointerException.
       fLogger.log.myFixedLog.setLogManager(newManager);
    }

    public static void setLogTag(int aLogLevel, String aTag)
    {
       // aLogLevel must be 0 to 7, and sNames must already be built by setupLogs.
       fLogger.sNames[aLogLevel] = aTag;
       return;
    }
    
    public static void setLogManager(String aType)
    {
       // "0", "1" and "2" select a manager; any other value is ignored.
       if ( aType.equalsIgnoreCase( "0" )) 
       {
          changeLogManager(new fLogHistoryManager());
       }
       else if ( aType.equalsIgnoreCase( "1" )) 
       {
          changeLogManager(new fDatedLogHistoryManager());        
       }
       else if ( aType.equalsIgnoreCase( "2" )) 
       {
          changeLogManager(new fVersionedLogHistoryManager());           
       }
    }

    /**
     * This method allows changing the log file name. Note that the actual log name on disk
     * may be suffixed with "0" or possibly versioned thats up to the log manager
     */
    public static void setLogName (String name)
    {
       sLogName = name;
       //Force roll of the log using the new name 
       rollFile ();
    }
}
