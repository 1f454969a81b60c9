/*
 * Reports node facts from the JVM runtime and system properties. Subclasses override single
 * methods, such as process CPU time, where a platform exposes more.
 */
package com.zalvavio.nirvana.server.jdk;

import com.zalvavio.foundation.utils.fSystemConfiguration;

public class nDefaultNodeInformation implements nNodeInformationInt
{
    @Override
    public int getNumberOfProcessors()
    {
        // Counts processors available to this JVM, which can be fewer than the machine has.
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public String getOperatingSytem()
    {
        return fSystemConfiguration.getProperty("os.name");
    }

    @Override
    public String getOperatingSystemVersion()
    {
        return fSystemConfiguration.getProperty("os.version");
    }

    @Override
    public String getCPUArchitecture()
    {
        return fSystemConfiguration.getProperty("os.arch");
    }

    @Override
    public long getMaxConfiguredMemory()
    {
        // Yields Long.MAX_VALUE when the JVM has no inherent heap limit.
        return Runtime.getRuntime().maxMemory();
    }

    // Not available by default; -1 means unknown
    @Override
    public long getProcessCpuTime()
    {
        return -1;
    }
}
