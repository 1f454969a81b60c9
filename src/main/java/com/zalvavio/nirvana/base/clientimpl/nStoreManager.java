/*
 * Contract for a connection's stores: they are looked up by a long or by channel attributes,
 * removed or closed, and fetched as a channel or queue, which may throw nIllegalChannelMode.
 * StoreManagerStateListener instances register here, and a flag records whether stores are
 * multiplexed.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nQueue;

public interface nStoreManager {

    void close();

    nAbstractChannel get(long l);
    
    nAbstractChannel get(nChannelAttributes myAttr);

    void remove(nChannelAttributes chName);

    nChannel getChannel(nChannelAttributes myAttr) throws nIllegalChannelMode;
    
    nQueue getQueue(nChannelAttributes myAttr) throws nIllegalChannelMode;

    void registerStateListener(StoreManagerStateListener storeManagerStateListener);

    void setMultiplexStoreFlag(boolean multiplexStoreFlag);

    boolean isMultiplexStores();

}
