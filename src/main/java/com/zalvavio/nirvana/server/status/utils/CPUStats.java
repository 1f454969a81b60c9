/*
 * Samples this JVM's process CPU usage once a second as a percentage of all processors. The
 * constructor registers the task with the scheduler at a 1000 ms interval. Each execute call runs
 * _getJavaRuntime, which compares process CPU time and uptime against the previous sample and
 * stores the result that getCPUTime returns.
 */
package com.zalvavio.nirvana.server.status.utils;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.nirvana.server.jdk.nJDKHelper;
import com.zalvavio.nirvana.server.jdk.nNodeInformationInt;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class CPUStats extends fScheduledTask
{

    private final RuntimeMXBean runbean = ManagementFactory.getRuntimeMXBean();
    /**
     * Field initializers run in textual order, so nodeInfo and runbean must stay above the fields
     * that read from them for their first baselines.
     */
    private final nNodeInformationInt nodeInfo = nJDKHelper.getNodeInformation();
    private double javacpu;
    private int nCPUs = nodeInfo.getNumberOfProcessors();
    private long prevProcessCpuTime = nodeInfo.getProcessCpuTime();
    private long prevUpTime = runbean.getUptime();

    public CPUStats()
    {
        fThreadScheduler.getInstance().addReoccuringTask(this, 1000);
    }

    public long reSchedule()
    {
        return 1000;
      
    }

    public double getCPUTime()
    {
      
        return javacpu;
    }

    public void _getJavaRuntime()
    {
            long upTime = runbean.getUptime();
            long processCpuTime = nodeInfo.getProcessCpuTime();
            if (prevUpTime > 0L && upTime > prevUpTime) {
                // elapsedCpu is in ns and elapsedTime is in ms.
                long elapsedCpu = processCpuTime - prevProcessCpuTime;
                long elapsedTime = upTime - prevUpTime;
                // cpuUsage could go higher than 100% because elapsedTime
                // and elapsedCpu are not fetched simultaneously. Limit to
                // 99%.
                javacpu = Math.min(99F, elapsedCpu / (elapsedTime * 10000F * nCPUs));
            }
            else{
              
              // Without a positive earlier uptime or an advance in uptime, a small non-zero value
              // is reported instead.
              javacpu = 0.001;
            }
            prevProcessCpuTime = nodeInfo.getProcessCpuTime();
            prevUpTime = runbean.getUptime();
        
    }
    
    public void execute()
    {
       _getJavaRuntime();
    }
}
