package com.zalvavio.nirvana.server.plugins.jmx;

import com.zalvavio.nirvana.server.jmx.mJMXManager;
import com.zalvavio.nirvana.server.plugins.nExternalPlugin;

/**
 * The JMX sub-system as the plugin manager loads it by name: starting and stopping it starts and
 * stops the realm's JMX manager, which exists only while JMX is enabled.
 */
public class mManager implements nExternalPlugin
{
    public void start()
    {
        mJMXManager manager = mJMXManager.getInstance();
        if (manager != null && !manager.isStarted())
            manager.start();
    }

    public void stop()
    {
        mJMXManager manager = mJMXManager.getInstance();
        if (manager != null && manager.isStarted())
            manager.stop();
    }
}
