/*
 * Removes each listed topic from the connection's subscription manager, then builds an unsubscribe
 * response from the request.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mUserUnsubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mUserUnsubscribeResponse;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/**
 * Deals with unsubscribe requests
 *
 */
public class UnsubscribeHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    mUserUnsubscribe sv = (mUserUnsubscribe) event;

    for(String i : sv.getTopicNames()) {
        factory.getContext().getSubscriptionManager().remove(i);
    }
    
    mUserUnsubscribeResponse res = new mUserUnsubscribeResponse(sv, factory);
    // The response is written only when getResponse yields bytes; a null result sends nothing,
    // though the topics have already been removed.
    if(res.getResponse() != null) {
      factory.write(res);
    }
  }

}
