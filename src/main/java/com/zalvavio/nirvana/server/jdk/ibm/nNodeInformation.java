/*
 * Node information that keeps every default except process CPU time, which it reads from the IBM
 * operating system bean rather than returning -1.
 */
package com.zalvavio.nirvana.server.jdk.ibm;

import com.ibm.lang.management.OperatingSystemMXBean;
import com.zalvavio.nirvana.server.jdk.nDefaultNodeInformation;

import java.lang.management.ManagementFactory;

public class nNodeInformation extends nDefaultNodeInformation
{
    private final OperatingSystemMXBean osBean;
    
    public nNodeInformation()
    {
        // The cast throws ClassCastException at construction if the platform bean is not the IBM
        // subtype.
        osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();        
    }

    @Override
    public long getProcessCpuTime()
    {
        return osBean.getProcessCpuTime();
    } 
}
