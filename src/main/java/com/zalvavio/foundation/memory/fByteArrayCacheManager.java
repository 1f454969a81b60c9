package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.logger.fLogger;

/**
 * This class is used to manage collections of fByteArrayCacheController objects that
 * buffer byte arrays.
 */
public class fByteArrayCacheManager extends fCacheController<byte[]> implements fMemoryUser
{
   /** An array of fByteArrayCacheController objects  */
   private fByteArrayCacheController[] myCache;
   /** The maximum depth of the individual cache's */
   private int myDepth;

   /**
    * The primary constructor for this class
    * @param aSize the number of array lengths that are cached
    * @param aDepth the maximum instances of an individual array length
    */
   public fByteArrayCacheManager( int aSize, int aDepth )
   {
      myDepth = aDepth;
      // Slot i serves arrays of length i, so lengths 0 to aSize-1 are pooled.
      myCache = new fByteArrayCacheController[aSize];
      
      for ( int idx = 0; idx < myCache.length; idx++ )
      {
         createMemoryCache( myDepth, idx, false );
      }
      // Registers itself with the global cache manager as soon as it is built.
      fCacheManager.getInstance().addCacheController(this);
   }
   
   /**
    * Creates an individual fByteArrayCacheController in the array
    */
   public void createMemoryCache( int aDepth, int idx, boolean pre )
   {
      // An index beyond the array is ignored.
      if ( idx < myCache.length )
      {
         myCache[idx] = new fByteArrayCacheController( aDepth, idx, pre );
      }
   }
   
   /**
    * @see fCacheController#clear()
    */
   public void clear()
   {
      for ( int idx = 0; idx < myCache.length; idx++ )
      {
         myCache[idx].clear();   
      }
   }

   /**
    * Always returns 0
    */
   public int getBufSize()
   {
      return 0;
   }

   /**
    * @see fCacheController#getMissCount()
    */
   public long getMissCount()
   {
      long aCount = 0;
      synchronized (myCache)
      {
         for ( int idx = 0; idx < myCache.length; idx++ )
         {
            aCount += myCache[idx].getMissCount();
         }
      }
      
      return aCount;
   }

   /**
    * @see fCacheController#getHitCount()
    */
   public long getHitCount()
   {
      long aCount = 0;

      synchronized (myCache)
      {
         for ( int idx = 0; idx < myCache.length; idx++ )
         {
            aCount += myCache[idx].getHitCount();
         }
      }
      
      return aCount;
   }

   /**
    * Allocates a byte array of the required length if possible, it will
    * create a new byte array if one is not available
    * @param aSize The required length
    * @return byte[] The byte array of the required length
    */
   public byte[] allocate( int aSize )
   {
      try
      {
         // Only lengths below myCache.length are pooled, and only while the cache is enabled;
         // otherwise a fresh array is returned. A failure in the cache is logged and also falls
         // back to a fresh array. A negative size fails the lookup, is logged, and then throws
         // from new byte[].
         if ( isEnabled && aSize < myCache.length )
         {
            return myCache[aSize].allocate(aSize);
         }
      }
      catch ( Throwable t )
      {
         fLogger.println(t);
      }
      return new byte[aSize];
   }
   
   /**
    * Returns the buffer to the cache for its length if possible
    */
   public void deallocate( byte[] aBuffer )
   {
      try
      {
         // A buffer of a length that is not pooled is dropped. A null buffer throws inside the try
         // and is only logged.
         if ( isEnabled && aBuffer.length < myCache.length)
         {
            myCache[aBuffer.length].deallocate( aBuffer );
         }
      }
      catch( Throwable t )
      {
         fLogger.println(t);
      }
   }

   /**
    * @see fCacheController#close()
    */
   public void close()
   {
      clear();
   }

   
   /**
    * Clears out all the caches if possible. This free's up memory for other processes
    * @param aShouldIgnoreResult Not used but kept for API consistency
    * @return Always returns zero but kept for API consistency
    */
   public int releaseMemory( boolean aShouldIgnoreResult )
   {
      try
      {
         for (int idx = 0; idx < myCache.length; idx++)
         {
            myCache[idx].clear();
         }
      }
      catch (Exception e)
      {
         fLogger.println(e);
      }

      // Always returns 0, however much was freed.
      return 0;
   }

   public long getUsage()
   {
      return usage();
   }

   /**
    * @see fCacheController#usage()
    */
   public long usage()
   {
     long aCount = 0;
     
     for ( int idx = 0; idx < myCache.length; idx++ )
     {
        aCount += myCache[idx].usage();
     }
     return aCount;
   }

   /**
    * @see fMemoryUser#getName()
    */
   public String getName()
   {
      return "byte[] cache manager";
   }
   
   /**
    * Sets the maximum depth a cache can be.
    * @param aMaxDepth the new maximum depth of a cache
    */
   public void setMaxDepth( int aMaxDepth )
   {
      // The stored depth is also used for controllers that setMaxByteArraySize adds later.
      myDepth = aMaxDepth;
      
      for (int i=0;i<myCache.length;i++)
      {
         myCache[i].setDepth(myDepth);
      }
   }
   
   /**
    * Sets the maximum size for a byte array.
    * @param aMaxSize the new maximum size of a byte array.
    */
   public void setMaxByteArraySize( int aMaxSize )
   {
      // Growing keeps the existing controllers and adds new ones at the current depth. Shrinking
      // clears the controllers for the removed lengths before dropping them.
      if ( myCache.length < aMaxSize )
      {
         fByteArrayCacheController[] aTmp = new fByteArrayCacheController[aMaxSize];
         System.arraycopy(myCache, 0, aTmp, 0, myCache.length);
         for ( int idx = myCache.length; idx < aTmp.length; idx++ )
         {
            aTmp[idx] = new fByteArrayCacheController(myDepth, idx, false);
         }
         myCache = aTmp;
      }
      else if ( myCache.length > aMaxSize )
      {
         fByteArrayCacheController[] aTmp = new fByteArrayCacheController[aMaxSize];
         System.arraycopy(myCache, 0, aTmp, 0, aTmp.length);
         for (int idx = aTmp.length; idx<myCache.length;idx++)
         {
            myCache[idx].clear();
            myCache[idx] = null;
         }
         
         myCache = aTmp;
      }
   }

}
