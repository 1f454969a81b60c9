/*
 * Abstract base for transactional cluster requests, giving subclasses a shared engine and channel
 * list.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

import com.zalvavio.nirvana.server.cluster.stateEngine.nEngine;
import com.zalvavio.nirvana.server.store.cChannelList;
import com.zalvavio.nirvana.server.store.transaction.cTXClusterRequest;

public abstract class nBaseRequest implements cTXClusterRequest
{
    protected nEngine myEngine;
    protected cChannelList myChannel;
}
