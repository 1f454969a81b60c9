package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper;

/**
 * The queue readers of the combined session, reached through the client's helper.
 */
class nQueueReaderManagerImpl implements nQueueReaderManager
{
    private final nQueueReaderManagerHelper myHelper;

    nQueueReaderManagerImpl(nQueueReaderManagerHelper helper)
    {
        myHelper = helper;
    }

    nQueueReaderManagerHelper getHelper()
    {
        return myHelper;
    }
}
