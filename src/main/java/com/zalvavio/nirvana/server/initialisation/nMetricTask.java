/*
 * Ties the event memory usage metric to application control: start initialises its shared
 * instance, and stop closes that same instance.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.nirvana.server.metric.nEventMemoryUsage;

public class nMetricTask implements fApplicationControl
{

    public void start()
    {
         nEventMemoryUsage.getInstance().init();
    }


    public void stop()
    {
        nEventMemoryUsage.getInstance().close();
    }
    
    

}
