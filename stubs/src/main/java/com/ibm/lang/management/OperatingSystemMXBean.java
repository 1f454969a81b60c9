/*
 * Stand-in for the IBM JDK class com.ibm.lang.management.OperatingSystemMXBean, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * declares the one member called.
 */
package com.ibm.lang.management;

public interface OperatingSystemMXBean extends java.lang.management.OperatingSystemMXBean
{
    /**
     * @return the CPU time used by the process, in the unit of the IBM JVM
     */
    public long getProcessCpuTime();
}
