package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.server.api.protocol.ProtocolHelper;
import com.zalvavio.nirvana.server.fanout.nChannelEngine;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.lookup.mLookupHelper;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.util.Date;

/**
 * Settings shared by every MQTT session in the process; a value changed through a setter applies
 * to all of them.
 */
public class mConstants
{
    /**
     * Read once at class load. setMaxOutstanding refuses changes while it is true.
     */
    public static final boolean isBatched = nChannelEngine.isBatchedFanoutEnabled();
    /**
     * Specified the channel type that is being created by the MQTT plugin
     */
    public static final int sChannelType = nConstants.CHAN_MIXED;
    public static final int sChannelCapacity = 0;
    public static final int sChannelTTL = 0;
    public static final boolean sUseJMSEngine = true;
    public static final boolean supportDollarTopics = false;
    
    
    public static final String   MQTT_PREFIX      = "mqtt";
    /**
     * Should client ID's be restricted to alphanumeric values
     */
    public static boolean sEnforceAlphaNumericClientID = false;
    /**
     * Location / ACL for channels used internally by the MQTT plugin for session state and retain
     */
    public static final String   MQTT_STORE_PREFIX = "/com/softwareag/um/mqtt";
    /**
     * Location / ACL for channels used internally by the MQTT plugin for session state and retain
     */
    public static final String   MQTT_PERSISTENT_STATE_STORE = MQTT_STORE_PREFIX+"/session_status";
    public static final String   MQTT_PERSISTENT_RETAIN_STORE = MQTT_STORE_PREFIX+"/retain_store";
            
    /**
     * Encoded with the platform default charset. It is the key given to will events built by
     * convertToUM.
     */
    public static final byte[]   mqttWill = "MQTT Will".getBytes();
    /**
     * Defines the type of message that will be send to UM channels.
     */
    public static final int  BytesMessageType               = 2;
    public static final boolean  sSendToConsole  = true;
    /**
     * Fixed at class load, so enabling debug later has no effect here.
     */
    public static final boolean  sDebug  = fEnvironment.isDebugEnabled("MQTT") || fEnvironment.isDebugEnabled("PROTOCOLS");
    /**
     * Client ID Key String, this is used throughout the MQTT classes to identify messages
     */
    public static final String  ClientID   = "ClientID";
    /**
     * Realm Key String, this is used throughout the MQTT classes to identify messages
     */  
    public static final String  Realm  = "Realm";
    
    public static final String  WillTopic  = "WillTopic";
    public static final String  WillMessage = "WillMessage";
    public static final String  WillRetain  = "WillRetain";
    public static final String  WillQoS = "WillQoS";
    /**
     * Property of a realm event converted from an MQTT publish: the QoS of that publish.
     */
    public static final String  PublishQoS = "PublishQoS";
    
    /**
     * MQTT Timeout, defaulted to 5sec, set by MQTT plugin property.
     */
    private static long          sTimeout        = 5000;
    /**
     * Max Outstanding events before flow control is applied, set by MQTT plugin property. 
     */
    private static long          sMaxOutstanding        = 64000L;
    /**
     * Enable Auto Creation of channels on client subscription attempt  
     */
    private static boolean          sEnableAutoCreateTopics        = true;
    /**
     * Are topics used by this plugin required to be compliant with the MQTT specification
     * Two methods of non compliance are possible ->
     * Subscription to pre-existing channels
     * - resolved by relaxed mode, still supports the requirements the API supports but allows non-MQTT
     *   compliant messages on the topics
     * Subscription to $$ system topics still supported by Universal Messaging ->
     * - resolved by setting supportDollarTopics to false, MQTT clients will be unable to subscribe to 
     * these topics
     */
    private static boolean          sStrict        = true;
    /**
     * Disconnect Clients on a Publish failure.
     */
    private static boolean   sDisconnectClientsOnPubFailure  = true;
    /**
     * Session State TTL, defines how long session state will be held by the server for a Client.
     */
    private static long          sSessionStateTTL            = (3*(24*60*60*1000)); // 3 days
    private static boolean      sIgnoreClientIDLength       = true;
    // Disconnect clients on exception
    public static boolean      sDisconnectOnException = true;
    /**
     * Enable zero length strings as MQTT client IDs, this is defaulted to true
     */
    public static boolean sEnableZeroLengthClient = true;
    private static boolean      QoS0_Transient = false;
    
    
    public static long getTimeOut()
    {
        return sTimeout;
    }
    public static void setTimeOut( long aTimeout )
    {
        // The value is in milliseconds; the default 5000 is five seconds.
        sTimeout = aTimeout;
    }
    /**
     * Defines if by default the matching MQTT channel will be created when it does not exist
     */
    public static boolean isEnableAutoCreateTopics(){
        return sEnableAutoCreateTopics;
    }
    /**
     * Defines if by default the matching MQTT channel will be created when it does not exist
     */
    public static void setEnableAutoCreateTopics(boolean aSetting){
        sEnableAutoCreateTopics = aSetting;
    }
    /**
     * duration of persisted session state for subscribers
     */
    public static long getSessionStateTTL() {
        return sSessionStateTTL;
    }
    
    /**
     * set the duration of persisted session state for subscribers
     */
    public static void setSessionStateTTL(long sessionStateTTL) {
         sSessionStateTTL = sessionStateTTL;
    }
    public static boolean issIgnoreClientIDLength()
    {
        return sIgnoreClientIDLength;
    }
    public static void setsIgnoreClientIDLength( boolean setIgnoreClientIDLength )
    {
        mConstants.sIgnoreClientIDLength = setIgnoreClientIDLength;
    }
    
    public static boolean isQoS0_Transient() {
        return QoS0_Transient;
    }
    
    /**
     * Should transient QoS0 messages be used, default false 
     * @param setTransient
     */
    public static void setQoS0_Transient( boolean setTransient ) {
        mConstants.QoS0_Transient  = setTransient;
    }
    /**
     * Locates the named channel, creating it if it is not found
     */
    public static cChannelList findOrCreate( String name, long sessionId, fSubject aSubject )
    {
        // An existing channel is returned without the creation step, even if its attributes differ
        // from those set below.
        cChannelList rb = ProtocolHelper.findStore(name);    
        if ( rb == null ) {
            try {
                nChannelAttributes attrs = new nChannelAttributes(name, sChannelCapacity, sChannelTTL, sChannelType);
                attrs.setUseJMSEngine(sUseJMSEngine);
                attrs.setClusterWide(ProtocolHelper.isClustered());
                attrs.getMetaData().put("PerformMaint",true);
                // May still return null, for example with auto creation off. An
                // nIllegalArgumentException also leaves rb null and is reported only by the debug
                // log below.
                rb = ProtocolHelper.clusterFindOrCreate(attrs,aSubject,sEnableAutoCreateTopics);
            } catch (nIllegalArgumentException e) {                
                // ignored, the missing topic is reported below
            }
        }
        if ( rb != null ) {
            // Both checks only warn; the channel is returned either way.
            if ( !rb.getAttributes().isUseJMSEngine() && mConstants.isStrict() ) {
                fLogger.println("MQTT> Warning:: topic detected being used by MQTT client that is not compliant to MQTT specification, it must have the JMS Engine enabled");
            }
            // True only on a clustered server whose channel is not cluster wide.
            if ( ProtocolHelper.isClustered() != rb.getAttributes().isClusterWide() && ProtocolHelper.isClustered() ) {
                fLogger.println("MQTT> Warning:: topic detected that is not configured for cluster wide usage:" + name );
            }
        } else {
            DebugLog("Unable to create Topic:"+name,sessionId);
        }
        return rb;
    }

    public static nPublished convertToUM( long uniqueId, byte[] key, byte[] value, boolean useAllowMergeIfSet )
    {
        nPublished evt = new nPublished(uniqueId,key,value,(byte) 0,null,0l,true,null);
        evt.setId(9);
        nHeader header = evt.getHeader();
        if ( header == null ) {
            // The header is attached by setHeader below whether or not one already existed.
            header = new nHeader();
        }
        header.setMessageType(((byte)BytesMessageType));
        evt.setHeader(header);
        // Retain is encoded as allowMerge true with delta false. isRetained reads back exactly
        // that pair, so both must change together.
        if ( useAllowMergeIfSet ) {
            header.setAllowMerge(true);
            header.setDelta(false);
        }
        // Applies to every event built here whatever the MQTT QoS, since no QoS reaches this
        // method.
        evt.setTransient(isQoS0_Transient());
        return evt;
    }
    public static boolean isRetained( nPublished aPublishedMessage )
    {
        // A missing header counts as not retained.
        return aPublishedMessage.getHeader() != null && aPublishedMessage.getHeader().isAllowedMerge() && !aPublishedMessage.getHeader().isDelta() ;
    }

    /**
     * Method for logging out throwable information in Debug mode only
     * 
     * @param aThrowable
     */
    public static void DebugLog( Throwable aThrowable )
    {
        if ( sDebug ) {
            aThrowable.printStackTrace();
            fLogger.println(aThrowable);
        }
    }

    public static void DebugLog( String aMsg, long aSessionId )
    {
        if ( sDebug ) {
            Date d = new Date();
            // Debug output goes to standard error with a timestamp and to fLogger without one.
            System.err.println(d.toString() + " MQTT" + '<' + aSessionId + '>' + ' ' + aMsg);
            fLogger.println("MQTT" + ", " + aSessionId + ":" + " " + aMsg);
        }
    }
    /**
     * Are topics used by this plugin required to be compliant with the MQTT specification
     * Two methods of non compliance are possible ->
     * Subscription to pre-existing channels
     * - resolved by relaxed mode, still supports the requirements the API supports but allows non-MQTT
     *   compliant messages on the topics
     * Subscription to $$ system topics still supported by Universal Messaging ->
     * - resolved by setting supportDollarTopics to false, MQTT clients will be unable to subscribe to 
     * these topics
     */
    public static boolean isStrict()
    {
        return sStrict;
    }
    
    /**
     * Are topics used by this plugin required to be compliant with the MQTT specification
     * Two methods of non compliance are possible ->
     * Subscription to pre-existing channels
     * - resolved by relaxed mode, still supports the requirements the API supports but allows non-MQTT
     *   compliant messages on the topics
     * Subscription to $$ system topics still supported by Universal Messaging ->
     * - resolved by setting supportDollarTopics to false, MQTT clients will be unable to subscribe to 
     * these topics
     */
    public static void setStrict( boolean setProperty )
    {
        mConstants.sStrict = setProperty;
    }

    /**
     * Disconnect Clients on a Publish failure.
     */
    public static boolean isDisconnectClientsOnPubFailure()
    {
        return sDisconnectClientsOnPubFailure;
    }

    /**
     * Disconnect Clients on a Publish failure.
     */
    public static void setDisconnectClientsOnPubFailure( boolean setProperty )
    {
        mConstants.sDisconnectClientsOnPubFailure = setProperty;
    }

    /**
     * Max Outstanding events before flow control is applied, set by MQTT plugin
     * property.
     */
    
    public static long getMaxOutstanding()
    {
        return sMaxOutstanding;
    }
    /**
     * Max Outstanding events before flow control is applied, set by MQTT plugin
     * property. Cannot be changed when batched fanout is enabled.
     */
    public static void setMaxOutstanding( long aValue ) {
        // When batched fanout is on the call is ignored and the value stays at 64000.
        if ( !isBatched ) {
            sMaxOutstanding = aValue;
        } else {
            fLogger.println("Configuration> MQTT, Max Outstanding events can not be adjusted from the protocol specified 64K when Batched fanout is enabled, please contact Support if this is required");
        }
    }

   public static boolean isUsable(cChannelList candidate) {
      // The check follows the current strict setting, so a change applies to channels examined
      // afterwards.
      return isStrict()?isStrict(candidate):isRelaxed(candidate);
   }
   
   /**
    * Both modes require all three of these conditions; strict mode adds the JMS engine on top.
    */
   private static boolean isRelaxed(cChannelList cl) {
         return cl.getAttributes().getChannelMode() == nConstants.CHAN_MODE_NORMAL && !cl.isHidden() && !mLookupHelper.isExcluded(cl.getName());
    }
   
   private static boolean isStrict(cChannelList cl) {
      // Stays false when the relaxed checks fail, so strict mode never accepts a channel that
      // relaxed mode rejects.
      boolean pass = false;
      // strict mode additionally requires the JMS engine
      if ( isRelaxed(cl) ) {
         pass = cl.getAttributes().isUseJMSEngine();
      }
      return pass;
   }
   
   
}
