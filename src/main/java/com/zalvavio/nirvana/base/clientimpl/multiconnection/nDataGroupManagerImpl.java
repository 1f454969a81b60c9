package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nDataGroupManager;

/**
 * The data group side of the combined session; data groups are not spread over connections.
 */
class nDataGroupManagerImpl implements nDataGroupManager
{
}
