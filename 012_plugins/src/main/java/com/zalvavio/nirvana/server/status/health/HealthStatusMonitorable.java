package com.zalvavio.nirvana.server.status.health;

import com.zalvavio.foundation.base.fMonitorable;

/**
 * A monitored item that also reports its health, by name, for the health monitor plug-in.
 */
public interface HealthStatusMonitorable extends fMonitorable
{
    /**
     * @return the current health of this item
     */
    HealthCheckResult getHealthStatus();

    /**
     * @return the name the item is reported under
     */
    String getName();

    /**
     * @return what is wrong when the health is not OK
     */
    String getErrorMessage();
}
