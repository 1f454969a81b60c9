/*
 * Publishes a client's MQTT will message when the session closes with will notification. run finds
 * or creates the will topic's channel and converts the payload into a realm event under the fixed
 * will key. It marks the event retained when asked and stamps the subject's user byte as its
 * correlation id. It then dispatches the event through the request manager with itself as
 * callback, and response detaches that callback once the reply arrives.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRequestCallback;
import com.zalvavio.nirvana.server.store.cChannelList;

public class mCloseAction implements Runnable, nRequestCallback {

   private final String  myWillTopic;
   private final byte[]  myWillMessage;
   private final boolean myWillRetain;
   private final int     QoS;

   private final mEventFactory myFactory;

   public mCloseAction( mEventFactory aFactory, String willTopic, byte[] willMessage, boolean retain, int qos ) {
      myFactory = aFactory;
      myWillTopic = willTopic;
      myWillMessage = willMessage;
      myWillRetain = retain;
      QoS = qos;
   }

   public void run() {
      fDriver driver = myFactory.getDriver();
      cChannelList rb = mConstants.findOrCreate(myWillTopic,myFactory.getSessionId(),driver.getSubject());
      // When the channel can neither be found nor created, the will is dropped; findOrCreate only
      // debug-logs that case.
      if ( rb != null ) {
         if ( mConstants.sDebug ) {
            myFactory.DebugLog("Session unexpected disconnection, processing Will request Sending " + new String(myWillMessage) + " to " + myWillTopic + " Will Retain:" + myWillRetain);
         }
         // Passing the retain flag makes convertToUM set allow-merge and clear delta, the header
         // pattern isRetained recognises.
         nPublished pub = mConstants.convertToUM(rb.getAttributes().getUniqueId(),mConstants.mqttWill,myWillMessage,myWillRetain);
         pub.setId(9);
         nHeader header = pub.getHeader();
         if ( header == null ) {
            header = new nHeader();
            pub.setHeader(header);
         }
         if ( driver.getSubject() != null ) {
            header.setCorrelationId(driver.getSubject().getUserByte());
         }
         if ( myWillRetain ) {
            // A retained will is also stored with its QoS in the retain manager before dispatch.
            mEventRetainManager.getInstance().setEvent(myWillTopic,pub,QoS);
         }
         pub.setHeader(header);
         pub.setCallback(this);
         myFactory.getRequestManager().systemDispatchEvent(pub);
         if ( mConstants.sDebug ) {
            myFactory.DebugLog("Sent Will event message " + new String(myWillMessage) + " to " + myWillTopic);
         }
      }
   }

   public void response(nEvent request, nEvent evt) {
      // Clearing the callback releases this action from the request once the reply arrives.
      request.setCallback(null);
   }

}
