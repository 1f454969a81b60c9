package com.zalvavio.nirvana.server.status.health;

import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.threads.fThreadPool;

/**
 * The health, by name, of an item fMonitor watches (a thread pool, a server driver, the write flush
 * manager, the thread scheduler), for the health monitor plug-in.
 */
public class HealthStatusMonitorable implements fMonitorable
{
    private final fMonitorable myItem;
    private fMonitorState myState = fMonitorState.OK;

    public HealthStatusMonitorable(fMonitorable anItem)
    {
        myItem = anItem;
    }

    /**
     * @return ERR while the item's state is not OK, else OK
     */
    public HealthCheckResult getHealthStatus()
    {
        myState = myItem.state();
        return myState == fMonitorState.OK ? HealthCheckResult.OK : HealthCheckResult.ERR;
    }

    /**
     * @return the name the item is reported under: the pool's name, the driver's interface name,
     *         else the item's class
     */
    public String getName()
    {
        if (myItem instanceof fThreadPool)
        {
            return ((fThreadPool) myItem).getName();
        }
        if (myItem instanceof fServerDriver)
        {
            return ((fServerDriver) myItem).getUsage().getName();
        }
        return myItem.getClass().getSimpleName();
    }

    /**
     * @return what is wrong when the health is not OK: the item's class and the state
     *         getHealthStatus read
     */
    public String getErrorMessage()
    {
        return myItem.getClass().getSimpleName() + " state " + myState;
    }

    public fMonitorState state()
    {
        return myItem.state();
    }

    public void rectify() throws Exception
    {
        myItem.rectify();
    }
}
