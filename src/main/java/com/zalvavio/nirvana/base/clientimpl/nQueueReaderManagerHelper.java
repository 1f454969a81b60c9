package com.zalvavio.nirvana.base.clientimpl;

/**
 * The client's queue readers as the connection managers see them.
 */
public interface nQueueReaderManagerHelper
{
}
