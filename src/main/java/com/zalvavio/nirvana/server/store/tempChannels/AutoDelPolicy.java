/*
 * Decides, from a channel and its connection, whether to auto-delete the channel.
 */
package com.zalvavio.nirvana.server.store.tempChannels;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.nirvana.server.store.cChannelList;

interface AutoDelPolicy{
    
    boolean shouldDelete(cChannelList list, fBaseConnection connection);
    
}
