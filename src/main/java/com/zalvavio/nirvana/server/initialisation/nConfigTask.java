/*
 * Loads the Realm Server configuration settings by constructing each configuration class in turn,
 * with cConstants first. None of the instances is kept, so any effect comes from the constructors
 * themselves. The forwarding configuration is built only when proxy forwarding is enabled, and the
 * recovery daemon is fetched last. stop does nothing.
 */
package com.zalvavio.nirvana.server.initialisation;

import com.zalvavio.foundation.base.fApplicationControl;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.nRuntime;
import com.zalvavio.nirvana.server.config.cAuditConfig;
import com.zalvavio.nirvana.server.config.cClientTimeouts;
import com.zalvavio.nirvana.server.config.cCometConfig;
import com.zalvavio.nirvana.server.config.cConnectionConfig;
import com.zalvavio.nirvana.server.config.cConstantConfig;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.config.cDataStreamConfig;
import com.zalvavio.nirvana.server.config.cDurableConfig;
import com.zalvavio.nirvana.server.config.cEnvironmentConfig;
import com.zalvavio.nirvana.server.config.cEventManagementConfig;
import com.zalvavio.nirvana.server.config.cFanoutConfig;
import com.zalvavio.nirvana.server.config.cInterRealmCommsConfig;
import com.zalvavio.nirvana.server.config.cJVMConfig;
import com.zalvavio.nirvana.server.config.cJoinRecoveryConfig;
import com.zalvavio.nirvana.server.config.cLoggingConfig;
import com.zalvavio.nirvana.server.config.cMetricConfig;
import com.zalvavio.nirvana.server.config.cPluginConfig;
import com.zalvavio.nirvana.server.config.cProtectionConfig;
import com.zalvavio.nirvana.server.config.cProtobufConfig;
import com.zalvavio.nirvana.server.config.cThreadPoolConfig;
import com.zalvavio.nirvana.server.config.nClusterConfig;
import com.zalvavio.nirvana.server.config.nForwardConfig;
import com.zalvavio.nirvana.server.recovery.cRecoveryDaemon;
import com.zalvavio.nirvana.server.transactions.cTXConfiguration;

/**
 * Loads the Realm Server configuration settings 
 *
 */
public class nConfigTask implements fApplicationControl 
{

    public void start()
    {
        fLogger.log.report(fLogger.sLog, "Startup: Loading Realm Server configuration settings");
        // The constructed objects are discarded, so each line here is run only for what its
        // constructor does.
        new cConstants();//make certain constants have been inited
        new cConstantConfig();
        new cFanoutConfig();
        new cThreadPoolConfig();
        new cEventManagementConfig();
        new cTXConfiguration();
        new cJoinRecoveryConfig();
        new cClientTimeouts();
        new cAuditConfig();
        new nClusterConfig();
        new cLoggingConfig();
        new cEnvironmentConfig();
        new cJVMConfig();
        new cPluginConfig();
        new cInterRealmCommsConfig();
        new cProtobufConfig();
        new cDataStreamConfig();
        new cConnectionConfig();
        new cCometConfig();
        new cDurableConfig();
        new cMetricConfig();
        new cProtectionConfig();
        // Skipped entirely when proxy forwarding is disabled.
        if(nRuntime.sEnableProxyForwarding){
            new nForwardConfig();
        }
        // The returned daemon is ignored; the call is made only after every configuration object
        // above has been built.
        cRecoveryDaemon.getDaemon();
    }

    public void stop()
    {

    }
}
