/*
 * Adds each requested topic filter to the connection's subscription manager, stores each returned
 * code on its request entry, writes the same event back as the reply, then sends any pending
 * retained messages.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mSubscriptionData;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mUserSubscribe;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.SubscriptionManager;

import java.util.ArrayList;

/**
 * Deals with subscribe requests
 * 
 *
 */
public class SubscribeHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    mUserSubscribe sv = (mUserSubscribe) event;
    ArrayList<mSubscriptionData> data = sv.getSubscribeInfo();
    SubscriptionManager s = factory.getContext().getSubscriptionManager();
    
    for(mSubscriptionData i : data) {
        i.setReturnCode(s.add( i.getName(), i.getQoS()));
    }
    
    factory.write(event);
    // Runs after the reply is written, so retained messages reach the client after the subscribe
    // acknowledgement.
    s.sendPendingRetained();
  }

}
