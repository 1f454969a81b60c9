package com.zalvavio.nirvana.base.clientimpl;

/**
 * The channel iterators of a connection manager.
 */
public interface nChannelIteratorManager
{
}
