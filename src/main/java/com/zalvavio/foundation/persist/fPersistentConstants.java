/*
 * Holds process-wide persistence settings as static fields with getters and setters. MaxFileSize
 * and MaxMemSize are read from the system configuration when the class loads, falling back to the
 * fixed maintenance thresholds returned further down. Values are read at the moment of use, so
 * fMultiFileStore, which takes getBufferSize when constructed, sees a changed buffer size only in
 * stores opened afterwards.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

public class fPersistentConstants
{
  /**
   * Read once at class load, so later changes to the debug setting have no effect.
   */
  public static final boolean sDebug = fEnvironment.isDebugEnabled( "EventManager" );
  protected static final int sMixed = 0;
  protected static final int sPeristent = 1;
  protected static final int sMyEventHeaderSize = 12;
  protected static final int sEventHeaderSize = 16;
  /**
   * Indexed by sMixed (0) and sPeristent (1) to give a display name.
   */
  protected static final String[] sMyNames = { "Mixed", "Persistent" };
  /**
   * A non-numeric property value makes parseInt throw while the class initialises, for both this
   * field and the next.
   */
  protected static int sMaxFileSize = Integer.parseInt( fSystemConfiguration.getProperty( "MaxFileSize", "" + getMaintenanceThresholdFileSize() ) );
  protected static int sMaxMemSize = Integer.parseInt( fSystemConfiguration.getProperty( "MaxMemSize", getMaintenanceMemoryThreshold() + "" ) );
  protected static int sMyPageSize = 5000;
  private static boolean sAllowCaching = true;
  private static boolean sEnableBufferedReads = true;
  private static long sMaxSyncTime = 1000L;
  private static int sDefaultBatchSize = 50;
  private static int sMaxTimeBetweenSync = 20;
  /**
   * Buffer size for each store's BufferedRandomAccessFileReader.
   */
  private static int sBufferSize = 16384;
  private static int sFactoryBufferSize = 1048576;
  private static int sMaxCacheableSize = 1048576;

  public static final String PERSISTED_STORE_FILE_EXTENSION = ".mem";

  public static void setMaxFileSize( int maxFileSize )
  {
    sMaxFileSize = maxFileSize;
  }

  public static int getMaxMemSize()
  {
    return sMaxMemSize;
  }

  public static void setMaxMemSize( int maxMemSize )
  {
    sMaxMemSize = maxMemSize;
  }

  public static int getMaxCacheableSize()
  {
    return sMaxCacheableSize;
  }

  public static void setMaxCacheableSize( int maxCacheableSize )
  {
    sMaxCacheableSize = maxCacheableSize;
  }

  public static int getPageSize()
  {
    return sMyPageSize;
  }

  public static void setPageSize( int size )
  {
    sMyPageSize = size;
  }

  public static boolean getAllowCaching()
  {
    return sAllowCaching;
  }

  public static void setAllowCaching( boolean allowCaching )
  {
    sAllowCaching = allowCaching;
  }

  public static int getFactoryBufferSize()
  {
    return sFactoryBufferSize;
  }

  public static void setFactoryBufferSize( int factoryBufferSize )
  {
    sFactoryBufferSize = factoryBufferSize;
  }

  public static int getBufferSize()
  {
    return sBufferSize;
  }

  public static void setBufferSize( int bufferSize )
  {
    sBufferSize = bufferSize;
  }

  public static int getDefaultBatchSize()
  {
    return sDefaultBatchSize;
  }

  public static void setDefaultBatchSize( int defaultBatchSize )
  {
    sDefaultBatchSize = defaultBatchSize;
  }

  public static int getMaxTimeBetweenSync()
  {
    return sMaxTimeBetweenSync;
  }

  public static void setMaxTimeBetweenSync( int maxTimeBetweenSync )
  {
    sMaxTimeBetweenSync = maxTimeBetweenSync;
  }

  /**
   * Fixed value that also serves as the default for MaxFileSize.
   */
  public static int getMaintenanceThresholdFileSize()
  {
    return 1073741824;
  }

  /**
   * Fixed value that also serves as the default for MaxMemSize.
   */
  public static int getMaintenanceMemoryThreshold()
  {
    return 104857600;
  }

  public static long getMaxSyncTime()
  {
    return sMaxSyncTime;
  }

  public static void setMaxSyncTime( long maxSyncTime )
  {
    sMaxSyncTime = maxSyncTime;
  }
}
