/*
 * Cluster handler adding nothing to nBaseEventHandler's inherited behaviour.
 */
package com.zalvavio.nirvana.server.cluster.stateEngine.handler;

public class nClusterRemoteInterestHandler extends nBaseEventHandler
{
}
