/*
 * Turns an incoming MQTT publish into an internal nPublished event and dispatches it through the
 * request manager, choosing the acknowledgement path by QoS. QoS 0 is dispatched with no ack, and
 * QoS 1 gets a PublishResponse callback that sends PUBACK only after the server answers. Any other
 * QoS is wrapped in a transactional request registered under the message ID, and PUBREC is written
 * straight after dispatch. Retained publishes either clear the channel's retained event (empty
 * payload) or attach a RetainCallback that stores the event once it is delivered. A refused
 * publish is logged and, when so configured, closes the connection.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.handlers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nTXPublishRequest;
import com.zalvavio.nirvana.base.nRequestCallback;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPubAck;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublishReceived;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mPublished;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventRetainManager;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.subscriptions.transform.mTransformHandlerFactory;
import com.zalvavio.nirvana.server.store.cChannelList;

import java.io.IOException;

/**
 * Deals with incoming MQTT publishes
 * 
 *
 */
public class PublishedHandler implements mMQTTEventHandler {

    public void handle(mBaseEvent event, mEventFactory factory) throws Exception {
    	
        mPublished pub = (mPublished) event;
        // handlePublish returns true only for a dispatched QoS 1 publish, whose ack is left to the
        // callback; in every other case handleResponse runs now, including when the publish had no
        // channel.
        if(!handlePublish(pub, factory)) {
            handleResponse(pub, factory);
        }
    }
    
    private boolean handlePublish(mPublished pub, mEventFactory factory) {
    	Object event = null;
    	cChannelList cList = pub.getChannel();
    	
    	/*
    	 * bit paranoia
    	 */
    	if( cList != null) {
	    	byte data[] = pub.getData();
	    	nPublished internal = mTransformHandlerFactory.getInstance().getTransform().convert(cList.getAttributes().getUniqueId(), pub);
	    	
	    	// The retain callback is set before the QoS 1 branch wraps internal.getCallback(), so
	    	// the PublishResponse chains to it.
	    	if(pub.getRetainFlag()) {
	    		
	    		// A retained publish with null or zero-length data clears the channel's retained
	    		// event instead of storing one; the empty publish is still dispatched below.
	    		if(data == null || data.length == 0) {
	    			mEventRetainManager.getInstance().clearEvent(cList.getName());
	    		} else {
	    			internal.getHeader().setAllowMerge(true);
		    		internal.getHeader().setDelta(false);
		    		internal.setCallback(new RetainCallback(cList.getName(), pub.getQOS()));
	    		}
	    		
	    	}
	    	
	    	if(pub.getQOS() == 0) {
	    		event = internal;
	    	} else if(pub.getQOS() == 1) { // this qos is delivered, but when we are delivered, ack
	    	    	    	
	    		// Wraps whatever callback the event already has, so retained storage and the
	    		// PUBACK are both driven by the same server response.
	    		internal.setCallback(new PublishResponse(internal.getCallback(), factory, pub));
	    		event = internal;
	    	} else {
	    		// this qos is delivered and acked
	    		Vector pubs = new Vector();
	    		pubs.addElement(internal);
	    		// Any QoS other than 0 or 1 lands here; the request is registered under the
	    		// client's message ID, tying it to the transaction id taken from the context.
	    		long txId = factory.getContext().getNextTXId();
	    		event = new nTXPublishRequest(cList.getAttributes().getUniqueId(), txId, pubs, 3600000L);
	    		factory.getContext().registerTXRequest(pub.getMessageID(), (nTXPublishRequest)event);
	    	}
    	}
    	
        // null when the publish has no channel
        if(event != null) {
        	nEvent res = factory.getRequestManager().userDispatchEvent((nEvent)event, factory);
            
        	// An nExceptionEvent means the publish was refused; only this type is checked, and the
        	// value returned below does not depend on it.
        	if(res instanceof nExceptionEvent){
        		if (!mConstants.isDisconnectClientsOnPubFailure()) {
                    fLogger.println(fLogger.sWarning, "MQTT client is unauthorised to publish to the topic " +
                    		"<"+pub.getTopicName()+">, ignoring that since Protocol MQTT Config -> " +
                    				"DisconnectClientsOnPublishFailure is set to false.");
        		} else {
        			factory.DebugLog("MQTT client is unauthorised to publish to the topic, " +
        				"according to the specification the network link must be dropped " +
        				"[MQTT-3.3.5-2].");
        			fLogger.println(fLogger.sWarning, "MQTT client is unauthorised to publish to the topic " +
                    		"<"+pub.getTopicName()+">, according to the specification the network link must be " +
                    				"dropped [MQTT-3.3.5-2].");
                    factory.close();
        		}
        	}
        	
        	// True only for QoS 1, so handle skips the immediate ack.
        	return pub.getQOS() == 1;
        }
        return false;
    }
    
    /**
     * Writes PUBACK for QoS 1 and PUBREC for QoS 2; QoS 0 or any other value writes nothing. It is
     * called directly from handle and later from PublishResponse.
     */
    protected static void handleResponse(mPublished pub, mEventFactory factory) throws IOException {
        // we are now delivered, so ack if required
    	switch(pub.getQOS()) {
    	case 1 : 
    		factory.write(new mPubAck(pub, factory));
    		break;
    	case 2 :
    		factory.write(new mPublishReceived(pub, factory));
        default :
    		// any other qos, eg 0 needs no action
    	}
    }
    
    /**
     * Callback that sends the QoS 1 PUBACK once the server has answered the dispatched publish,
     * forwarding first to the callback it replaced.
     */
    private static class PublishResponse implements nRequestCallback {
        private final nRequestCallback myChained;
        private final mEventFactory myFactory;
        private final mPublished myPubReq;
        
        public PublishResponse(nRequestCallback chained, mEventFactory factory, mPublished pubReq) {
            myChained = chained;
            myFactory = factory;
            myPubReq = pubReq;
        }

        /**
         * The connection is closed only when the answer is not an nPublished and
         * disconnect-on-failure is configured; otherwise, including a failed answer with that
         * setting off, the chained callback runs and the ack is written. A failed write closes the
         * connection.
         */
        public void response(nEvent aRequest, nEvent aResponse) {
            // for the Ack to be sent, we must have received a success
            if(!(aResponse instanceof nPublished) && mConstants.isDisconnectClientsOnPubFailure()) {
            	if (mConstants.isDisconnectClientsOnPubFailure()) {
	                fLogger.println(fLogger.sWarning, "MQTT client received unexpected exception to publish request to the topic" +
                			"<"+myPubReq.getTopicName()+">, according to the specification the network link must be dropped " +
                			"[MQTT-3.3.5-2].");
                	myFactory.close();                        
		        } else {
	                fLogger.println(fLogger.sWarning, "MQTT client received unexpected exception to publish request to the topic" +
                			"<"+myPubReq.getTopicName()+">, ignoring that since Protocol MQTT Config -> " +
                					"DisconnectClientsOnPublishFailure is set to false.");
		        }
            } else {
                if (myChained != null)
                    myChained.response(aRequest, aResponse);

                try {
                    handleResponse(myPubReq, myFactory);
                } catch (IOException e) {
                    myFactory.close();
                }
            }
        }
    }
    
    
    /**
     * Attached only to retained publishes with a non-empty payload; the stored event is keyed by
     * channel name.
     */
    private static class RetainCallback implements nRequestCallback {
    	
    	private final String myChannelName;
    	private final int QoS;
    	
    	public RetainCallback(String channelName, int qos) {
			myChannelName = channelName;
			QoS = qos;
		}

    	
		/**
		 * Stores the delivered event as the channel's retained event with the publisher's QoS. A
		 * refused publish is not stored.
		 */
		public void response(nEvent aRequest, nEvent aResponse) {
			if (aResponse instanceof nPublished)
				mEventRetainManager.getInstance().setEvent(myChannelName, (nPublished) aResponse, QoS);
		}
    }
}
