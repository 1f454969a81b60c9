package com.zalvavio.foundation.base;

/**
 * Common means for platforms to return nanoTime() - this is done if the
 * platform supports nanotime (typically a cut-down version of Java) otherwise
 * it's processed via this interface.
 *
 */
public interface fNanoSupport {
    /**
    * Returns the system time in nanoseconds
    *
    * @return the system time in nanoseconds
    */
   public long nanoTime();

}
