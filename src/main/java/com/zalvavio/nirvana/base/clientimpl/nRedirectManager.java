package com.zalvavio.nirvana.base.clientimpl;

/**
 * The redirects a connection manager followed.
 */
public interface nRedirectManager
{
}
