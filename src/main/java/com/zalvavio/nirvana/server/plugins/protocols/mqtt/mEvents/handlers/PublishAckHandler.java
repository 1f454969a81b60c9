package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

/**
 * Deals with an incoming ACK
 *
 */
public class PublishAckHandler extends PublishCompleteHandler {

}
