package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fDuration;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventDataInput;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;

/**
 * This class provides the core functionality for an event manager where
 * additional memory and performance gains can be made
 * by using a buffered input stream.
 * This will cache the contents of a file or even a complete file if possible when
 * reading data from the store.
 * The buffer is lazy, only read some data when an element is requested
 * which has not already been read.
 */
public abstract class fBufferedEventManager extends fEventManager implements fFileSyncManager
{
	/** Persistence type mixed */
	protected static final int sMixed		= 0;
	/** Persistence type persistent */
	protected static final int sPeristent	= 1;
	/** Default size of the header read from disk when an event is read */ 
    protected static final int sMyEventHeaderSize = 3 << 2;
    /** Names for the persistence types */
	private static final String[] sMyNames = { "Mixed" , "Persistent" };
	/** Scratch buffer for the event header skipped on buffered reads */
	private static final byte[] myEventHeader = new byte[ sMyEventHeaderSize ];
	/** Should events reloaded into memory be cached */
	public static boolean sCacheReloadedEvents = false;
	/** Should system stores engage in automatic maintenance tasks when making modifications */
	public static boolean sAutoMaintainSystemStores = fEnvironment.getProperty("AutoMaintainSystemStores",""+getAutoMaintainSystemStores()).equalsIgnoreCase("true");
	/** Maximum size a disk file can grow to */
	protected static int sMaxFileSize = Integer.parseInt(fEnvironment.getProperty("MaxFileSize",""+getMaintenanceThresholdFileSize()));
	/** Maximum size of the in memory cache */
	protected static int sMaxMemSize = Integer.parseInt(fEnvironment.getProperty("MaxMemSize",""+getMaintenanceMemoryThreshold()));
	/** Should we auto trigger a full maintain if the file size is going over the limit */
	protected static boolean sAutoMaintainOnFileLimit = fEnvironment.getProperty("AutoMaintainOnFileLimit",""+getAutoMaintainOnFileLimit()).equalsIgnoreCase("true");

	/** Is caching enabled on new manager by default */
	private static boolean sAllowCaching 		= setupCachingDefault();
	/** Is buffering (reads) enabled on new manager by default */
	private static boolean sEnableBufferedReads = true;
	/** Size of the buffered stream */
	private static int sBufferSize = 16384;
	/** Default batch use between events when using sync */
	private static int sDefaultBatchSize = 50;
	/** Default time use between events when using sync */
	private static int sMaxTimeBetweenSync = 20;
	/** Factory buffer size */
	private static int sFactoryBufferSize = 1 << 20;
	/** Maximum cachable event size */
	private static int sMaxCacheableSize = 1 << 20;

	public  long q0,q1,q2,q3,q4,q5,q6;
	/** Time of the last sync */
	public long myLastSync;
	public  long p0,p1,p2,p3,p4,p5,p6;
	/** Current number of event published after last sync */
	public long myEventCount;
	/** Mapped buffer for Windows persistent files */
	protected MappedByteBuffer myMappedBuffer;
	/** Timer used to measure how long a sync takes */
	protected fDuration myTimer;
    /** Number of events between syncs */
	protected int myBatchBeforeSync;
    /** How much time between sync */
    protected int myTimeBetweenSync;		
	/** Flag to sync buffered data to disk before closing event manager */
	protected boolean syncWrites;
	/** Should events reloaded into memory be cached */
	protected boolean cacheReloadedEvents;
    /** Input file descriptor */
    protected RandomAccessFile 		myFileIn;
    /** Event input stream */
    protected fEventDataInput 		myInputStream;
    /** Output file descriptor */
    protected FileOutputStream 		myFileOut;
    /** Event output stream */
	protected fEventOutputStream myOutputStream;
	/** How many cached reads have we saved */
	protected long myCacheHit;
	/** How many times have we missed the cache */
	protected long myCacheMiss;
	/** Has this store got any events in cache */
	protected boolean hasCachedEvents;
	/** Are events cached in memory after being read from disk */
	protected boolean allowCaching;
	/** How much disk space are we using at present */
	protected long myStorageSpace;
	/** Amount free within the store file */
	protected long myFreeSpace;
	/** Flag returned by hasOldVersion */
	protected boolean hasOldVersion;
	/** Name of the file used for storing data */
	protected String myFileName;
	/** Current write position in the store file */
	protected long myFileOutPtr;
	/** Buffer used during normal single reads */
	private byte[] myBuffer;
	/** Stream over the read buffer */
	private ByteArrayInputStream myBufferedRead;
	/** Event stream over the read buffer */ 
	private fEventInputStream myBufferedInputStream;
	/** Which location in the memory stream do we read from */
	private long myBufferPos;
	/** Number of bytes left in the read buffer */
	private int myBufferSize;
	/** Size of the buffer in bytes */
	private int myRawSize;
	/** Is this Event Stores headers corrupted */
	private boolean isCorrupted;
	/** Header for log messages */
	private String myLogHeader;
	
	/**
     * Create a new fBufferedEventManager class with default buffersize setup
     * 
     * @param mode Persisitence type
     * @param factory Factory used for events
     * @param fileName Name of the file being used to persist data
	 * 
 	 */
	public fBufferedEventManager( int mode, fBaseEventFactory factory , String fileName )
	{
		// The static defaults are read at construction, so changing them later only affects
		// managers created afterwards.
		this( mode, factory, fileName , sAllowCaching , sEnableBufferedReads , sBufferSize );
	}

	/**
     * Create a new fBufferedEventManager class with the given buffer setup
     * 
     * @param mode Persisitence type
     * @param factory Factory used for events
     * @param myFileName Name of the file being used to persist data
     * @param allowCaching	Should we cache reloaded events from disk into memory 
     * @param useBuffers Should the disk file I/O be buffered 
     * @param myRawSize size of the file page cache
	 */
    public fBufferedEventManager(int mode, fBaseEventFactory factory , String myFileName , boolean allowCaching , boolean useBuffers , int myRawSize )
	{
		// The base class is built before any field here is set, so nothing reached from the super
		// constructor can rely on myFileName, the buffers or the log header.
		super( getPageSize() , factory );
		
		this.allowCaching = allowCaching;
		myFileIn = null;
		myFileOut = null;
		myOutputStream = null;
		myInputStream = null;
		
		myCacheHit = 0;
		myCacheMiss = 0;
		hasCachedEvents = false;

		this.myFileName = myFileName;
		myFileOutPtr = 0;
		myFreeSpace = 0;
		myStorageSpace = 0;
		// mode indexes sMyNames, so only 0 (sMixed) and 1 (sPeristent) are accepted; getName()
		// reads myFileName, which must be assigned above this line.
		myLogHeader = sMyNames[ mode ] + "-Store> " + getName() + " : ";
		isCorrupted = false;
				
				
		myEventCount = 0;
		myBatchBeforeSync = sDefaultBatchSize;
		myTimeBetweenSync = sMaxTimeBetweenSync;

		// myRawSize is only recorded when buffering is requested; otherwise it stays 0 until
		// setReadBufferSize is called, and enableBuffering() then allocates an empty buffer.
		if( useBuffers )
		{
			this.myRawSize = myRawSize;
			setupBuffers();
		}
			
				
	}


	public static void setMaxFileSize(int maxFileSize)
	{
		sMaxFileSize = maxFileSize;
	}

	public static int getMaxMemSize()
	{
		return sMaxMemSize;
	}


	public static void setMaxMemSize(int maxMemSize)
	{
		sMaxMemSize = maxMemSize;
	}


	/**
	 * This runs once at class load; memory model 0 turns caching off for every manager built with
	 * the default constructor.
	 */
	private static boolean setupCachingDefault()
	{
		boolean allowed = true;
		if( fMemoryManager.getInstance().getMemoryModel() == fMemoryManager.sSmallMemoryModel )
		{
			fLogger.println(fLogger.sWarning, "Disabling all persistent and mixed store caching due to low memory allowance");
			allowed = false; 
		}
		return allowed;
	}


	/**
	 * Is cacheing enabled on new stores by default?
	 * 
	 * @return True if caching is enabled by default
	 */
	public static boolean getAllowCaching()
	{
		return sAllowCaching;
	}

	/**
	 * Set default caching mode
	 */
	public static void setAllowCaching(boolean sAllowCaching)
	{
		fBufferedEventManager.sAllowCaching = sAllowCaching;
	}

	/**
	 * Get default buffered mode setting
	 */
	public static boolean getEnableBufferedReads()
	{
		return sEnableBufferedReads;
	}

	/**
	 * Set default buffering mode
	 */
	public static void setsEnableBufferedReads(boolean enableBufferedReads)
	{
		fBufferedEventManager.sEnableBufferedReads = enableBufferedReads;
	}


	public static int getFactoryBufferSize()
	{
		return sFactoryBufferSize;
	}


	public static void setFactoryBufferSize(int factoryBufferSize)
	{
		sFactoryBufferSize = factoryBufferSize;
	}


	/**
	 * Get the default buffer size
	 */
	public static int getBufferSize()
	{
		return sBufferSize;
	}

	/**
	 * Set the default buffer size
	 */
	public static void setBufferSize(int bufferSize)
	{
		fBufferedEventManager.sBufferSize = bufferSize;
	}
	
	public static int getDefaultBatchSize()
	{
		return sDefaultBatchSize;
	}
	public static void setDefaultBatchSize(int defaultBatchSize)
	{
		sDefaultBatchSize = defaultBatchSize;
	}
	public static int getMaxTimeBetweenSync()
	{
		return sMaxTimeBetweenSync;
	}
	public static void setMaxTimeBetweenSync(int maxTimeBetweenSync)
	{
		sMaxTimeBetweenSync = maxTimeBetweenSync;
	}

	/**
	 * The size of the persistent store file at which maintenance is triggered.
	 * Set to 1 GB by default.
	 * 
	 * @return Maintenance threshold in bytes
	 */
	public static int getMaintenanceThresholdFileSize()
	{
		// 1024*1024*1024 = 1073741824, which still fits in an int (max 2147483647).
		return (1024*1024*1024);
	}
	
	/**
	 * The size of the memory store pending list at which maintenance is triggered.
	 * Set to 100 MB by default.
	 * 
	 * @return Memory queue size at which maintenance is triggered.
	 */
	public static int getMaintenanceMemoryThreshold()
	{
		// 1024*1024*100 = 104857600 bytes.
		return (1024*1024*100);
	}
		

    /**
     * System support stores exist to facilitate the cluster. Due to the
     * caliber of the data they store, they require more substantial resilience
     * than other ECs. 
     * 
     * @return True if a system support store should internally perform fMaintenance tasks during live operations to keep its data intact
     */
    public static boolean getAutoMaintainSystemStores()
    {
        return true;
    }
    
    /**
     * System support stores exist to facilitate the cluster. Due to the
     * caliber of the data they store, they require more substantial resilience
     * than other ECs. 
     * 
     * @param bool True if a system support store should internally perform fMaintenance tasks during live operations to keep its data intact
     */
    public static void setAutoMaintainSystemStores( boolean bool )
    {
        fBufferedEventManager.sAutoMaintainSystemStores  = bool;
    }


	/**
	 * Should auto maintenance be performed if the fEvent manager reaches the file size limit
	 * 
	 * @return false by default
	 */
	public static boolean getAutoMaintainOnFileLimit()
	{
		return false;
	}


	/**
	 * Set auto maintenance, by default this can be turned on via a JVM arg
	 * 
	 * @param sAutoMaintainOnFileLimit
	 */
	public static void setAutoMaintainOnFileLimit(boolean sAutoMaintainOnFileLimit)
	{
		fBufferedEventManager.sAutoMaintainOnFileLimit = sAutoMaintainOnFileLimit;
	}

	/**
	 * Try and sync the current write stream to disk
	 * 
	 * @throws IOException
	 */
	protected void syncStream() throws IOException
	{
		syncStream(true);
	}

	public void syncStream( boolean countEvent ) throws IOException
	{
		if( syncWrites )
			{
				if(countEvent)
				{
					myEventCount+=1;
				}

				// A sync happens when the batch count is reached or the time limit has passed,
				// e.g. batch 50 and time 20 syncs on the 50th counted event or once more than 20
				// ticks have passed since the last sync. A batch of 0 or less syncs on every counted
				// event; a time of 0 or less turns that rule off.
				// myLastSync starts at 0, so before the first sync the time is measured from tick
				// 0.
				if( ((myEventCount > 0) && (myEventCount >= myBatchBeforeSync)) ||
						((myTimeBetweenSync > 0) && (myLastSync + myTimeBetweenSync < fTimer.getTicks())))
				{
					// The first sync creates the timer and later syncs restart it; performSync
					// stops it so getDuration reports the sync alone.
					if( myTimer == null )
						myTimer = new fDuration();
					else
						myTimer.start();
						
					performSync();
					
					if( myTimer.getDuration() > (1000) )
					{
						fLogger.println( fLogger.sFailure , "Time to sync "+myTimer.getDuration()+" on store "+ getName() );
					}
					myLastSync=fTimer.getTicks();
					// The count is reset whichever rule triggered the sync.
					myEventCount = 0;
				}
			}
	}
	
	public void performSync() throws IOException
	{
		if( mySyncListener != null )
			mySyncListener.syncStart(this);
		
		// force only covers bytes already passed to myFileOut; bytes still held in the
		// BufferedOutputStream behind myOutputStream must be flushed first to be included. Both
		// files must be open here.
		myFileOut.getChannel().force(false);
		myFileIn.getChannel().force(false);
		
		if( myTimer != null )
			myTimer.stop();

		if( mySyncListener != null )
			mySyncListener.syncComplete(this);
	}

	
	public fFileSyncManager getSyncManager()
	{
		return this;
	}
	public boolean getSyncFlag()
	{
		return syncWrites;
	}
	public void setSyncFlag(boolean writesync)
	{
		syncWrites = writesync;
	}
	
	public int getSyncBatchSize()
	{
		return myBatchBeforeSync;
	}
	public void setSyncBatchSize(int batch)
	{
		this.myBatchBeforeSync = batch;
	}

	public int getSyncBatchTime()
	{
		return myTimeBetweenSync;
	}
	public void setSyncBatchTime(int time)
	{
		this.myTimeBetweenSync = time;
	}

	/**
	 * This method checks if the header of the header of the persistence file is corrupted
	 * @return True if the header is corrupted
	 */
	public boolean isCorrupted()
	{
		return isCorrupted;
	}

	
	/**
	 * This method sets the state of the header to corrupted
	 * @param corrupt
	 */
	protected void setCorrupted(boolean corrupt)
	{
		isCorrupted = corrupt;
	}
	

    /**
     * This method retrieves the flag to indicate if events reloaded from disk
     * should be cached in memory
     * 
	 * @return the cacheReloadedEvents
	 */
	public boolean isCachingRestoredEvents() 
	{
		return cacheReloadedEvents;
	}

    /**
     * This method sets the flag to indicate if events reloaded from disk
     * should be cached in memory.
     * 
	 * @param fCacheReloadedEvents the cacheReloadedEvents to set
	 */
	public void setCacheRestoredEvents( boolean fCacheReloadedEvents ) 
	{
		this.cacheReloadedEvents = fCacheReloadedEvents;
	}

     /**
     * Is the event store using extra buffers to save time
     *
     * @return True if buffers are active
     */
    public boolean isBufferingEnabled()
    {
        return myBuffer != null;
    }

 	/**
     * Enable the use of a read buffer to save time 
 	 */
 	public synchronized void enableBuffering()
 	{
 	    setupBuffers();
	}
	
    /**
     * Disable the use of a read buffer to save time 
     */
	public synchronized void disableBuffering()
	{
		if( myBufferedInputStream!=null)
			myBufferedInputStream.close();
		
		myBufferedInputStream = null;
		myBufferedRead = null;
		myBuffer = null;
		myBufferPos = 0;
		myBufferSize = 0;
	}
	
    /**
     * Set up the buffers used to speed up disk access.
     */
    private void setupBuffers()
    {
        // Clearing position and size stops getEvent from matching a record against the freshly
        // allocated, empty buffer.
        this.myBufferPos  = 0;
        this.myBufferSize = 0;
        
        myBuffer = new byte[ myRawSize ];
        myBufferedRead = new ByteArrayInputStream( myBuffer );
        try
		{
			myBufferedInputStream = new fEventInputStream( myBufferedRead, -1);
		} catch (IOException e)
		{
			checkIOException(e);
		}
            
    }

    /**
     * This method re initialises the store file
     */
    protected void reset()
    {
    	// The in-memory index is cleared before the file, so if the file reset below fails the
    	// store is left with no entries but an unchanged file.
    	inmem.removeAllElements();
        try
        {
            boolean windows = fEnvironment.isWindows() && myMappedBuffer!=null; 
            if (windows)
            {
                myFileOut.close();                
                unmap(myFileIn, myMappedBuffer);
                // Only the first 8 bytes survive; the output is reopened in append mode so new
                // records start right after them.
                myFileIn.setLength(8L);
                myMappedBuffer = map(myFileIn);
                myFileOut = fFile.openFileOutputStream( myFileName + ".mem" , true );
                myOutputStream = new fEventOutputStream( new BufferedOutputStream( myFileOut,getBufferSize() ));
            }
            else
            {
                myFileOut.close();
                myFileIn.setLength(8L);
                myFileOut = fFile.openFileOutputStream( myFileName + ".mem" , true );
                myOutputStream = new fEventOutputStream( new BufferedOutputStream( myFileOut , getBufferSize() ));
            }           
    				
    		// The write pointer and the used space both restart at the 8-byte mark, with no free
    		// space left inside the file.
    		myFileOutPtr = 8L;			
    		myFreeSpace = 0;
    		
    		myStorageSpace = 8L;
    		
    	} catch (Exception e)
    	{
			// Failures are only logged, so the store may be left partly reset.
			fLogger.println( fLogger.sFailure , e );
    	}
    }


	public int getReadBufferSize()
	{
		return myRawSize;
	}

	public void setReadBufferSize(int bufferSize)
	{
		this.myRawSize = bufferSize;
		synchronized (this) 
		{
			setupBuffers();
		}
	}

	public boolean isCacheEnabled()
	{
		return allowCaching;
	}

	public void setCacheEnable(boolean allowCaching)
	{
		if( myBufferedInputStream==null && !allowCaching )
			log( fLogger.sWarning , "Caching and buffering have been disabled, this may impact on performance" );
            
        // Memory is released only on the switch from enabled to disabled; repeating the disable
        // call does nothing more.
        if ( !allowCaching && this.allowCaching ) 
        {
        	//Disabling caching, clean all the data from memory
        	log( fLogger.sWarning , "Clearing and disabling caching" );
            releaseMemory(true);
        }

        this.allowCaching = allowCaching;
	}

    /**
     * Close all IO objects attached to this event store
     */
    protected synchronized void closeAllIO()
    {
        // Each stream is closed in its own try block so a failure on one does not leave the others
        // open; output is flushed before close so buffered bytes reach the file.
        IOClosed = true;
        if( myBufferedInputStream!=null )
        {
            myBufferedInputStream.close();
            myBufferedInputStream = null;
            myBufferedRead = null;
            myBuffer = null;
        }

        try
        {
			if (myOutputStream != null) {
				myOutputStream.flush();
				myOutputStream.close();
				myOutputStream = null;
			}
        }
        catch (Throwable inner) 
        {
		}
        try
        {
			if (myFileOut != null) {
				myFileOut.close();
				myFileOut = null;
			}
        }
        catch (Throwable inner) 
        {
		}
        try
        {
			if (myInputStream != null) {
				myInputStream.close();
				myInputStream = null;
			}
        }
        catch (Throwable inner) 
        {
		}
		try {
			if (myFileIn != null) {
				if (syncWrites)
					myFileIn.getChannel().force(true);
				myFileIn.close();
				myFileIn = null;
			}
		} catch (Throwable e) 
		{
		}
    }

	/** 
     * @see com.zalvavio.foundation.persist.fEventManager#getName()
     */
	public String getName()
	{
		return myFileName + ".mem"; 
	}
	
	/** 
	 * @see com.zalvavio.foundation.persist.fEventManager#hasOldVersion()
	 */
	public boolean hasOldVersion()
	{
		return hasOldVersion;
	}
	
	/** 
     * @see com.zalvavio.foundation.persist.fEventManager#getCacheHitRatio()
     */
	public float getCacheHitRatio()
	{
		// Returns 0 until there has been at least one hit and one miss; e.g. 30 hits and 10 misses
		// gives 75.0.
		if ((myCacheMiss == 0) || (myCacheHit==0)) return 0;
		float total = myCacheMiss + myCacheHit;
		return ((float)myCacheHit/total)*100;
	}

	/** 
     * @see com.zalvavio.foundation.persist.fEventManager#getPercentFree()
     */
	public long getPercentFree()
	{
		if (myStorageSpace != 0)
		{
			// E.g. 1000 bytes stored with 250 free: 100 - (750*100/1000) = 25. Integer division
			// drops the fraction of the used share, so the free figure rounds up.
			return 100L-(((myStorageSpace-myFreeSpace)*100L)/myStorageSpace);
		}
		else
            return 0;
	}
	
	
	/** 
     * @see com.zalvavio.foundation.persist.fEventManager#size()
     */
	public int size()
	{
		return inmem.size();
	}
	
	/** 
	 * @see com.zalvavio.foundation.persist.fEventManager#getUsage()
	 */
	public long getUsage()
	{
		return myStorageSpace;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fEventManager#usedSpace()
	 */
	public long usedSpace()
	{
		return myStorageSpace;
	}

	/**
	 * This method attempts to find an event within the store.
	 * A lookup is first done on the memory cache if it is has been enable. 
	 * If it cannot be found it will get it from the mapped disk file 
	 * 
	 * @see com.zalvavio.foundation.persist.fEventManager#getEvent(com.zalvavio.foundation.persist.fEventManager.fPersistentStore)
	 */
	protected synchronized fBaseEvent getEvent(fPersistentStore pd)
	{
		try 
		{			
		    // An event already held in the store entry is returned without touching the file.
		    if (pd.anEvent != null) 
		    {
				myCacheHit++;
		        return pd.anEvent;
		    }
		    myCacheMiss++;
		    
			boolean bufferedRead=false; 
			fEventInputStream myAccessStream=myInputStream;
			//work out if we are going to use the pre buffered stream or a direct read
			if(myBufferPos==pd.POS 
					&& myBufferedInputStream != null 
					&& myBufferSize > pd.SIZE+sMyEventHeaderSize )
			{
				bufferedRead = true;
			}

			if( bufferedRead ) 
			{
			    myAccessStream = myBufferedInputStream;
			    // Position and remaining size move by pd.SIZE so the next record in file order can
			    // also be served from the buffer.
			    myBufferPos += pd.SIZE;
			    myBufferSize -= pd.SIZE;
			    // The header bytes are read into a scratch array shared by all managers and
			    // discarded; nothing reads that array back.
			    myBufferedInputStream.read(myEventHeader);
			} 
			else 
			{
                // The direct path skips the header by seeking past it.
                myFileIn.seek( pd.POS+sMyEventHeaderSize );
			    // The buffer is refilled only when the record fits inside it; larger records are
			    // read straight from the file stream.
			    if( myBufferedInputStream != null && myBuffer.length > pd.SIZE) 
			    {
				    // Returns the buffered stream to the start of the byte array so the refill
				    // below is read from offset 0.
				    myBufferedRead.reset();
			        int amount = myFileIn.read(myBuffer,0,myBuffer.length);
			        myAccessStream = myBufferedInputStream;
			        myBufferPos=pd.POS+pd.SIZE;
			        // amount is what the file actually held; a short or end-of-file read leaves
			        // myBufferSize small or negative, which keeps the next lookup off the buffered
			        // path.
			        myBufferSize=amount-pd.SIZE;
			    }						
            }
		    
			return processRead( myAccessStream , pd );

		    
		} catch (Exception ioe) 
		{
			log( fLogger.sFailure , ioe );
			// On any read failure the cached copy is dropped and null is returned rather than an
			// exception.
			pd.anEvent = null;
			pd.cacheTime = 0;
			return null;
		}
	}

	protected final fBaseEvent processRead(fEventInputStream stream, fPersistentStore data) throws IOException, ClassNotFoundException 
	{
	    fBaseEvent event = readEvent(stream);
		byte[] mydata = event.getData();
		// Events are cached only when caching is on and the payload is absent or under 1 << 20 =
		// 1048576 bytes.
		if (allowCaching && ((mydata==null)||(mydata.length< sMaxCacheableSize)))
		{
		    data.anEvent = event;
		    data.cacheTime = fTimer.getTicks();
			hasCachedEvents = true;
		}

		return event;
	}

	protected fBaseEvent readEvent(fEventInputStream in) throws IOException, ClassNotFoundException
	{
		// The first int of a record selects the event type from the factory; null is returned when
		// the factory has none, leaving the rest of the record unread.
		fBaseEvent anEvent = myFactory.getEvent( in.readInt(   ) );
		if( anEvent == null )
			return null;
		anEvent.readExternal( in );
		return anEvent;
	}

	public synchronized void performMaintenance() 
	{
		performMaintenance((String)null,(fMaintenanceListener)null, (fEventModifier) null);
	}

	public synchronized void performMaintenance(fMaintenanceListener listener) 
	{
		performMaintenance((String)null,listener, (fEventModifier) null);
	}
	
	public synchronized void performMaintenance(fEventModifier modifier) 
	{
		performMaintenance((String)null,(fMaintenanceListener)null, modifier);
	}

	/**
	 * By overriding this method it allows subclasses to fMaintain the disk file. A great example of this would be
     * to analyze the types of events which are being published and take remedial action based on the data the file
     * contains
	 */
	public synchronized void performMaintenance(String context)
	{
		performMaintenance(context, (fMaintenanceListener)null, (fEventModifier) null);
	}

	/**
	 * Resetting the read-ahead means the next getEvent must go to the file; with myBufferSize at 0
	 * the buffered path cannot be chosen, whatever myBufferPos holds. Like the overloads above,
	 * this method is synchronized.
	 */
	public synchronized void performMaintenance(String context,fMaintenanceListener listener, fEventModifier modifier)
	{
		if( myBufferedRead!=null) 
		{
			myBufferedRead.reset();
	    }

	    myBufferPos  = 0;
	    myBufferSize = 0;
	}

	
	protected void log(int level, String msg)
	{
		// The level is checked first so the message string is only built when it will be written.
		if (fLogger.canLog(level))
			fLogger.println(level, myLogHeader + msg);
	}	

	protected void log(int level, Throwable e)
	{
		fLogger.println(level, myLogHeader + " Exception Follows:");
		fLogger.println(level, e);
	}	
	
	protected void report(String message)
	{
		// Validation messages go both to the logger and to standard output.
		fLogger.log.report( fLogger.sLog , "Validation : " + message );
		System.out.println(message);
	}

}
