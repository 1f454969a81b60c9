package com.zalvavio.foundation.utils;

import sun.misc.Unsafe;

/**
 * Access to CPU level helpers for the shared memory drivers. No native library is shipped, so
 * isAvailable() reports false and callers use their plain Java paths; the methods still work in
 * plain Java if called.
 */
public class NativeAccess
{
  private static final Unsafe sUnsafe = fUtilities.getUnsafe();

  private NativeAccess()
  {
  }

  /**
   * @return true if the native hardware access library is loaded
   */
  public static boolean isAvailable()
  {
    return false;
  }

  /**
   * A spin-wait hint to the CPU.
   */
  public static void pause()
  {
    Thread.onSpinWait();
  }

  /**
   * Spins while the long at anAddress equals aValue, at most aSpinLimit times.
   *
   * @return the last value read at anAddress
   */
  public static long spinWhileEqual(long anAddress, long aValue, long aSpinLimit)
  {
    long aRead = sUnsafe.getLongVolatile(null, anAddress);
    for (long i = 0; aRead == aValue && i < aSpinLimit; i++)
    {
      Thread.onSpinWait();
      aRead = sUnsafe.getLongVolatile(null, anAddress);
    }
    return aRead;
  }
}
