package com.zalvavio.nirvana.base.clientimpl;

/**
 * The traffic counters of a connection manager.
 */
public interface nConnectionStatisticsManager
{
}
