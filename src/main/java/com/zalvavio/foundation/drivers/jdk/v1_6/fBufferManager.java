/*
 * Exposes the v1_5 buffer manager unchanged under the v1_6 driver package.
 */
package com.zalvavio.foundation.drivers.jdk.v1_6;

public class fBufferManager extends com.zalvavio.foundation.drivers.jdk.v1_5.fBufferManager
{
}
