package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/*UNSUBACK   |          |  Server to Client        |          |     |     | n/a              |          | UnSubscribe acknowledgement
 * DIR 1 bit meaning: If a Server or Client receives a Control Packet containing reserved flag value 
 * other than those listed in the table above then it MUST close the Network Connection [MQTT-2.2.2-2].
 * 
 * Message ID: same as publish request message ID
 * 
 *  
 */

public class mUserUnsubscribeResponse extends mBaseChannelEvent
{
    private final mUserUnsubscribe myUnSubRequest;
    
    public mUserUnsubscribeResponse (mUserUnsubscribe unsubEvent, mEventFactory f)
    {
        super(UNSUBACK,f);
        this.myUnSubRequest = unsubEvent;
        
        this.setMessageID(myUnSubRequest.getMessageID());
        // Flags are copied from the request, but getResponse writes zero flags and only the
        // message ID.
        this.setQOS(myUnSubRequest.getQOS());
        this.setDUPFlag(myUnSubRequest.isDUPFlag());
        this.setRetainFlag(myUnSubRequest.isRetainFlag());
    }
    
    @Override
    public byte[] getResponse()
    {
        return buildResponse(UNSUBACK, (byte)0, false, false, this.getMessageID(), 0);
    }
}
