/*
 * Answers each ping request by writing a keep-alive response through the factory; the incoming
 * event's contents are not read and no other connection state changes.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mKeepAliveResponse;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Keep alive handler
 *
 */
public class KeepAliveHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    factory.write(new mKeepAliveResponse(factory));
  }

}
