/*
 * Contract for per-message-type handlers: each receives the decoded event and the connection's
 * factory, and any exception it throws passes up through dispatch.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * An interface to define MQTT event handlers
 *
 */
public interface mMQTTEventHandler {

  public abstract void handle(mBaseEvent event, mEventFactory factory)
      throws Exception;

}
