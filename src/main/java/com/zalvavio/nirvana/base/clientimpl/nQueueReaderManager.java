package com.zalvavio.nirvana.base.clientimpl;

/**
 * The queue readers a connection manager looks after; handed to the store helper when a queue is
 * built.
 */
public interface nQueueReaderManager
{
}
