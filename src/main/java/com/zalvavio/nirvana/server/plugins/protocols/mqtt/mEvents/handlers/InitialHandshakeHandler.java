/*
 * Processes an MQTT CONNECT for one connection: it records the clean-session flag, checks the
 * client ID, and builds the authenticated subject for the driver. A bad client ID or an
 * authentication failure writes a CONNACK error code and closes the driver, then returns before
 * any later setup. On success it sets the keep-alive timeout and registers the factory with the
 * keep-alive monitor. It then installs the will as a close action, registers the session, and
 * either restores or resets the context state.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mInitialHandshake;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mInitialHandshakeResponse;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mCloseAction;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.session.mSessionStateManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mMQTTKeepAliveTimeOut;

/**
 * Simple initial handshake handler
 * 
 *
 */
public class InitialHandshakeHandler implements mMQTTEventHandler {

  public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    mInitialHandshake iv = (mInitialHandshake) event;
    
    fDriver driver = factory.getDriver();
    String hostname = driver.getConnectionDetails().getHost();
    
    try {
      
      // Runs before the client ID check, so the flag is already set even on a connection that is
      // then rejected.
      factory.setSessionState(iv.isCleanSession());
      
      if(factory.validateClientID(iv.getClientID()) ) {
        /*
         * Create the Nirvana subject
         */
        driver.setSubject(factory.createSubject(hostname, iv.getUsername(), iv.getPassword()));
      } else {
        fLogger.println("MQTT invalid Client Id" + iv.getClientID() + " - Closing connection");
        factory.DebugLog("MQTT invalid Client Id" + iv.getClientID() + " - Closing connection");
        sendErrorResponse(driver, factory, mInitialHandshakeResponse.CONNACK_BADCID);
        return;
      }
    
    } catch (fAuthenticationException e) {
      
      // An fAuthenticationException from the try block is logged to both loggers, CONNACK_ILLCREDS
      // is sent, and the method returns, so no timeout, will or session setup happens.
      fLogger.println("Authentication failed on MQTT user="+iv.getUsername() + "/" + iv.getClientID() + "/" + hostname + " - " + e);
      factory.DebugLog("Authentication failed on MQTT user="+iv.getUsername() + "/" + iv.getClientID() + "/" + hostname + " - " + e);
      mConstants.DebugLog(e);
      sendErrorResponse(driver, factory, mInitialHandshakeResponse.CONNACK_ILLCREDS);
      return;
    }
    
    
    // apply the timeout
    factory.setTimeout((long)(iv.getKeepAlive() * 1000 * 1.5f));
    // The timeout set just above is 1.5 times the keep-alive in milliseconds, e.g. a keep-alive of
    // 60 gives 60 * 1000 * 1.5 = 90000.
    mMQTTKeepAliveTimeOut.getInstance().addConnection(factory);

    // A will is installed only when the flag is set and both topic and message are non-null;
    // otherwise no close action is set here.
    if(iv.isWill() && iv.getWillTopic() != null && iv.getWillMessage() != null) {
      mCloseAction closeAction = null;
      
      closeAction = new mCloseAction(factory, iv.getWillTopic(), iv.getWillMessage(), iv.isWillRetain(), iv.getWilQOS());
      
      
      factory.getContext().setCloseAction(closeAction);
      if(mConstants.sDebug) { 
        factory.DebugLog("Setting will Topic and Message for this session");
      }
    }
    
    // The session is registered before its context state is restored (persistent session) or reset
    // (clean session).
    mSessionStateManager.getInstance().register(factory);
    if(!iv.isCleanSession()) {
      factory.getContext().restoreState();
    } else {
      factory.getContext().reset();
    }
  }

  /**
   * Sends an error response and closes the connection.
   * @param driver
   * @param factory 
   * @param errorId the error response id
   */
  private void sendErrorResponse(fDriver driver, mEventFactory factory, short errorId) {
    // Writes the return code, flushes, then closes; the close runs even if the write or flush
    // fails.
    mInitialHandshakeResponse handshake = new mInitialHandshakeResponse(factory);
    // The return code is set before getResponse builds the bytes, so the written reply carries the
    // error code.
    handshake.setReturnCode(errorId);
    byte[] res = handshake.getResponse();
    
    try {
      driver.getOutputStream().write(res);
      driver.getOutputStream().flush();
    } catch (Exception e1) {
      mConstants.DebugLog(e1);
    }
    try {
      driver.close();
    } catch (Exception e2) {
      mConstants.DebugLog(e2);
    }
  }
  
}
