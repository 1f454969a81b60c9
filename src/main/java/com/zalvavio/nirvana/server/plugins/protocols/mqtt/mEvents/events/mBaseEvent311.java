/*
 * Empty marker interface; mInitialHandshake311 implements it to tag its events.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

public interface mBaseEvent311
{
}
