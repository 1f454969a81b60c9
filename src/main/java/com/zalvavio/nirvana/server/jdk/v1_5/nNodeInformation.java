/*
 * Reports host details from the running JVM: OS name, version and CPU architecture from standard
 * system properties, processor count and maximum heap from Runtime.
 */
package com.zalvavio.nirvana.server.jdk.v1_5;

import com.zalvavio.nirvana.server.jdk.nDefaultNodeInformation;

public class nNodeInformation extends nDefaultNodeInformation {
    @Override
    public String getOperatingSytem() {
        return System.getProperty("os.name");
    }

    @Override
    public String getOperatingSystemVersion() {
        return System.getProperty("os.version");
    }

    @Override
    public String getCPUArchitecture() {
        return System.getProperty("os.arch");
    }

    @Override
    public int getNumberOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public long getMaxConfiguredMemory() {
        // maxMemory returns Long.MAX_VALUE when the JVM has no inherent heap limit.
        return Runtime.getRuntime().maxMemory();
    }
}
