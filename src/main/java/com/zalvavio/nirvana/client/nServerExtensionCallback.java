package com.zalvavio.nirvana.client;

/**
 * Callback for server extensions; a session may register one with its connection manager.
 */
public interface nServerExtensionCallback
{
}
