/*
 * Lets ClientProxy close either relay kind, threaded or async, alike.
 */
package com.zalvavio.nirvana.server.proxyHandler;

public interface StreamReader
{
    public void close();
}
