package com.zalvavio.nirvana.base.clientimpl;

/**
 * The client's channel iterators as the connection managers see them.
 */
public interface nChannelIteratorHelper
{
}
