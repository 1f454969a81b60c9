package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

/*SUBACK     |          |  Server to Client        |          |     |     |    none          |          | Subscribe acknowledgement
 * 
 * DIR 1 bit meaning: If a Server or Client receives a Control Packet containing reserved flag value 
 * other than those listed in the table above then it MUST close the Network Connection [MQTT-2.2.2-2].
 * 
 * Message ID: same as publish request message ID
 * 
 * Returns Maximum QoS field:
 * The SUBACK Packet contains a list of return codes that specify the maximum QoS level that was granted 
 * in each Subscription that was requested by the SUBSCRIBE. The order of return codes in the SUBACK Packet
 * MUST match the order of Topic Names in the SUBSCRIBE Packet [MQTT-2.3.1-7]. 
 * Allowed return codes: 
 *  The payload of a SUBACK Packet contains a list of return codes.
 *  Each return code corresponds to a Topic Filter in the SUBSCRIBE Packet being 
 *  acknowledged. The SUBACK Packet MUST have the same Packet Identifier as the SUBSCRIBE 
 *  Packet that is being acknowledged [MQTT-2.3.1-7].
 *  The following byte values for the return code are allowed:
 *      0 - Success - Maximum QoS 0
 *      1 - Success - Maximum QoS 1
 *      2 - Success - Maximum QoS 2
 *      128 - Failure
 * 
 */

public class mUserSubscribeResponse extends mBaseChannelEvent
{
    private final mUserSubscribe mySubRequest;
    
    public mUserSubscribeResponse (mUserSubscribe subEvent, mEventFactory f)
    {
        super(SUBACK,f);
        mySubRequest = subEvent;
        
        this.setMessageID(mySubRequest.getMessageID());
        // QoS is fixed at 0 for the SUBACK itself. Granted levels travel in the payload.
        this.setQOS(0);
        this.setDUPFlag(mySubRequest.isDUPFlag());
        this.setRetainFlag(mySubRequest.isRetainFlag());
    }
    
    @Override
    public byte[] getResponse()
    {
        int[] qosList = this.mySubRequest.getQOSList();
        
        // One payload byte per filter. Codes start at index 4, after the type byte, a one-byte
        // remaining length and the two-byte message ID.
        byte[] packet = buildResponse(SUBACK, (byte)0, false, false, this.getMessageID(), this.mySubRequest.getQOSList().length);
        
        for(int i=0; i<qosList.length; i++)
        {
            // The cast keeps the low byte, so a failure code of 128 is sent as 0x80.
            packet[4 + i] = (byte)qosList[i];
        }
        
        return packet;
    }
}
