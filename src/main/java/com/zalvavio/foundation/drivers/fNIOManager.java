package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

/**
 * A helper class used to manage NIO driver usage/configuration
 */
public class fNIOManager
{
	/**
	 * Static settings shared by every driver in the JVM.
	 */
	private static boolean allowBufferReuse = true;
	
	/** Flag for those environments that don't support the NIO API */
	private static boolean isAvailable = fNIOManager.test( );
	
	/** Flag for whether the async NIO API is available */
	private static boolean isAsyncNIOAvailable = fNIOManager.testAsync( );
	
	/** Static flag to control direct/non-direct ByteBuffer usage (defaults to direct) */
	private static boolean sUseDirectByteBuffers = true;
	
	/** Static size of allocated buffers */
	private static int myBufferSize = 10240;
	
	/** Static TOTAL count of buffers */
	private static int myBufferCount = 100;
	
	/** Static number of child ByteBufferPools to use - defaults to 1 */
	private static int myBufferManagerCount = 1;
	
	// Array of BufferManager(s)
	private static fBufferManagement[] myBufferManager;
	
	/**
	 * Determine if NIO is available on this platform/jvm
	 * @return true if it is available otherwise false
	 */
	public static boolean available( )
	{
		// Returns the value fixed when the class loaded or by setAvailable, without re-testing.
		return isAvailable;
	}
	
	/**
	 * Determine if ASYNC NIO is available on this platform/jvm
	 * @return true if it is available otherwise false
	 */
	public static boolean asyncAvailable( )
	{
		// Loads the class again on every call instead of using the cached isAsyncNIOAvailable.
		return fNIOManager.testAsync();
	}

	/**
	 * Set Flag as to whether the NIO packages are available
	 * @param b true to enable NIO usage if the NIO packages can be loaded
	 */
	public static void setAvailable( boolean b )
	{
		// Enabling only sticks when the NIO classes can really be loaded; disabling always
		// succeeds.
		if( b )
		{
			if( fNIOManager.test( ) )
			{
				isAvailable = b;
			}
			else
			{
				isAvailable = false;
			}
		}
		else
		{
			isAvailable = false;
		}
	}

	/**
	 * Get the number of ByteBufferPool(s) used by default for ALL drivers
	 * 
	 * @return int number of BufferPool(s) to use in total
	 */
	public static int getBufferManagerSize( )
	{
		return myBufferManagerCount;
	}

	/**
	 * Set the number of ByteBufferPool(s) used by default for ALL drivers
	 * 
	 * @param n number of BufferPool(s) to use in total
	 */
	public static void setBufferManagerSize( int n )
	{
		// Only read when the manager array is first built, so a change after getBufferManager has
		// run does not resize it.
		myBufferManagerCount = n;
	}
	
	/**
	 * Flag denoting whether direct buffers are to be used or not
	 */
	public static boolean useDirectByteBuffers( )
	{
		return sUseDirectByteBuffers ;
	}

	/**
	 * Enable or disable direct buffers
	 * 
	 * @param b true to use direct buffers, false otherwise
	 */
	public static void setDirectByteBuffers( boolean b )
	{
		if( b != sUseDirectByteBuffers  )
		{
			sUseDirectByteBuffers = b;
		}
	}
	
	/**
	 * get the size of allocated buffers PER buffer (NOT TOTAL!)
	 * 
	 * @return current size of allocated buffers PER buffer
	 */
	public static int getBufferSize( )
	{
		return myBufferSize;
	}
	
	/**
	 * Determine whether buffers\Messages can be reused by drivers on close
	 * 
	 * @return true if Buffer\Message reuse will happen on driver close (which is
	 *         the default) otherwise false if they should never be reused.
	 */
	public static boolean allowBufferReuse( )
	{
		return allowBufferReuse;
	}

	/**
	 * Enable or disable ByteBuffer reuse on driver closure
	 * 
	 * @param b an override on whether buffer\Message reuse for specific drivers will be used
	 */
	public static void allowBufferReuse( boolean b )
	{
		allowBufferReuse = b;
	}

	/**
	 * set the size of allocated buffers PER buffer (NOT TOTAL!)
	 * 
	 * @param l the new size of allocated buffers PER buffer
	 */
	public static synchronized void setBufferSize( int l )
	{
		// The stored size is kept even when NIO is unavailable or no managers exist yet.
		myBufferSize = l;
		
		if( isAvailable )
		{
			if( myBufferManager != null )
			{				
				// Pushes the new size into every manager already created.
				for( int i = 0; i < myBufferManager.length; i++ )
				{
					myBufferManager[i].setBufferSize( l );
				}				
			}
		}		
	}

	/**
	 * Get the TOTAL number of buffers being used globally BY all drivers
	 * @return total number of buffers being used
	 */
	public static int getBufferCount( )
	{
		return myBufferCount;
	}

	/**
	 * Set the TOTAL number of buffers being globally used 
	 * @param n total number of buffers to be used ACROSS all drivers
	 */
	public static synchronized void setBufferCount( int n )
	{
		myBufferCount = n;
			
		if( isAvailable )
		{
			if( myBufferManager != null )
			{
				for( int i = 0; i < myBufferManager.length; i++ )
				{
					// Each manager receives the same total count n, not a share of it.
					myBufferManager[i].setBufferCount( n );
				}
			}
		}
	}
	
	/**
	 * Creates (if necessary) and sets up a multi buffer buffer manager
	 * @return the buffer manager for use by drivers
	 */
	public static synchronized fBufferManagement[] getBufferManager( )
	{
		// Callers get null rather than managers when NIO is off.
		if( !isAvailable )
		{
			return null;
		}
		
		// Built once, lazily, with the manager count in force at that moment; later calls return
		// the same array.
		if( myBufferManager == null )
		{
			myBufferManager = new fBufferManagement[ myBufferManagerCount ];
			
			for( int i = 0 ; i < myBufferManager.length ; i++ )
			{
				myBufferManager[i] = fJDKHelper.getNewBufferManagement();
			}
		}
		
		return myBufferManager;
	}	
	
	
	
	// -------------------------------------------------------------------------

	protected static boolean test( )
	{
		boolean available = true;
		try
		{
			// Throwable is caught so that linkage errors as well as ClassNotFoundException mark
			// NIO as unavailable.
			Class.forName("java.nio.ShortBuffer");
		}
		catch ( Throwable e )
		{
			available = false;
		}
		return available;
	}
	
	protected static boolean testAsync( )
	{
		boolean available = true;
		try
		{
			Class.forName("java.nio.channels.CompletionHandler" );
		}
		catch ( Throwable e )
		{
			available = false;
		}
		return available;
	}
}
