package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper;
import com.zalvavio.nirvana.base.clientimpl.nChannelIteratorManager;

/**
 * The channel iterators of the combined session, reached through the client's helper.
 */
class nChannelIteratorManagerImpl implements nChannelIteratorManager
{
    private final nChannelIteratorHelper myHelper;

    nChannelIteratorManagerImpl(nChannelIteratorHelper helper)
    {
        myHelper = helper;
    }

    nChannelIteratorHelper getHelper()
    {
        return myHelper;
    }
}
