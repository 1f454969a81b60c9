package com.zalvavio.nirvana.base.clientimpl;

/**
 * What a connection manager learned of the realm it is connected to.
 */
public interface nRealmManager
{
}
