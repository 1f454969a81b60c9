package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;

/**
 * The traffic counters of the combined session; each connection keeps its own.
 */
class nConnectionStatisticsManagerImpl implements nConnectionStatisticsManager
{
}
