package com.zalvavio.nirvana.base.clientimpl;

/**
 * The data group side of a connection manager. Data group changes reach the client through the
 * nDataGroupManagerHelper given to the manager.
 */
public interface nDataGroupManager
{
}
