/*
 * Two calls, start and stop, for a plugin run outside the request path.
 */
package com.zalvavio.nirvana.server.plugins;

public interface nExternalPlugin
{
    void start();
    void stop();
}
