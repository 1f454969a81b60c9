package com.zalvavio.nirvana.server.plugins.protocols.amqp.handlers;

import org.apache.qpid.proton.engine.BaseHandler;

/**
 * Receives the Proton events that the connection's own handlers do not take. No handler is routed
 * to from here, so such events are dropped (BaseHandler.onUnhandled does nothing).
 */
public class aRouterHandler extends BaseHandler
{
}
