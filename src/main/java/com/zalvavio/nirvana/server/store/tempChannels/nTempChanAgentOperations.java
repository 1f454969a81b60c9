/*
 * Adds temp channels for automatic deletion and removes them by channel or by channel attributes.
 */
package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.server.nRequestHandler;
import com.zalvavio.nirvana.server.store.cChannelList;

public interface nTempChanAgentOperations
{

    void add(cChannelList chan, nRequestHandler handler);

    void delete(cChannelList chan);

    void delete(nChannelAttributes chan);

}
