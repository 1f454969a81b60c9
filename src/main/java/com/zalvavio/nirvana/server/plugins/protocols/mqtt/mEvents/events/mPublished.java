package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.server.config.cConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mConstants;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mRequestReply;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/*PUBLISH    |          |  Client to Server        |     X    |     |     |                  |          | Publish Message  
 * DIR Reserved Retain Flag             1 bit meaning: If the Retain flag is set to 1,in a PUBLISH 
 *     packet sent by a Client to a Server, the Server MUST store the Application Message and its QoS, so that 
 *     it can be delivered to future subscribers whose subscriptions match its topic name [MQTT-3.3.1-5].
 *     When sending a PUBLISH Packet to a Client the Server MUST set the RETAIN flag to 1 if a message is sent as a result 
 *     of a new subscription being made by a Client [MQTT-3.3.1-8]. It MUST set the RETAIN flag to 0 when a PUBLISH Packet is sent 
 *     to a Client because it matches an established subscription regardless of how the flag was set in the message it received 
 *     [MQTT-3.3.1-9].
 * QoS 1 bit meaning: QoS Level. This field indicates the level of assurance in delivery 
 * for an Application Message
 * QoS value bit 2 bit 1 Description 0 0 0 At most once Delivery  The message is delivered according 
 * to the capabilities of the underlying network. No response is sent by the receiver and no retry is performed 
 * by the sender. The message arrives at the receiver either once or not at all. 0 1 Value 1 At least once 
 * Delivery This quality of service ensures that the message arrives at the receiver at least once. A QoS 1 
 * PUBLISH Packet has a Packet Identifier in its variable header and is acknowledged by a PUBACK 
 * Packet. Section 2.3.1 provides more information about Packet Identifiers. 1 0 Value 2 Exactly once 
 * Delivery This is the highest quality of service, for use when neither loss nor duplication of messages 
 * are acceptable. There is an increased overhead associated with this quality of service. 1 1 Reserved 
 * A PUBLISH Packet MUST NOT have both QoS bits set to 1. If a Server or Client receives a PUBLISH Packet 
 * which has both QoS bits set to 1 it MUST close the Network Connection [MQTT-3.3.1-4].
 * DUP LSB Duplicate delivery flag       If the DUP flag is set to 0, it indicates that this is the first occasion 
 *          that the Client or Server has attempted to send this MQTT PUBLISH Packet. 
 *          If the DUP flag is set to 1, it indicates that this might be re-delivery of an earlier attempt to send 
 *          the Packet. The DUP flag MUST be set to 1 by the Client or Server when it attempts to 
 *          re-deliver a PUBLISH Packet [MQTT-3.3.1-1]. The DUP flag MUST be set to 0 for all QoS 0 messages 
 *          [MQTT-3.3.1-2]. The value of the DUP flag from an incoming PUBLISH packet is not propagated 
 *          when the PUBLISH Packet is sent to subscribers by the Server. The DUP flag in the outgoing 
 *          PUBLISH packet is set independently to the incoming PUBLISH packet, its value 
 *          depends on whether the outgoing PUBLISH packet is a re-delivery.
 * Remaining Length variable         
 * variable header includes the following:
 *   Topic Name:  
 *                      The Topic Name identifies the information channel to which Payload data is published. 
 *                      The Topic Name MUST NOT contain wildcard characters [MQTT-3.3.2-2]
 *   Packet Identifier: 
 *                     The Packet Identifier field is only present in PUBLISH Packets where the QoS level is 1 or 2. 
 *                     Section 2.3.1 provides more information about Packet Identifiers.
 *   
 * Payload: 
 *         The Payload contains the Application Message that is being published. The content and format 
 *         of the data is application specific. The length of the payload can be calculated by subtracting 
 *         the length of the variable header from the Remaining Length field that is in the Fixed Header. 
 *         It is valid for a PUBLISH Packet to contain a zero length payload.
 */
public class mPublished extends mBaseChannelEvent
{
    /**
     * Null when built for sending without data. writeExternal then treats the payload as zero
     * length.
     */
    private byte[] myPayload;
    
    public mPublished(mEventFactory f)
    {
        super(PUBLISH,f);
    }    
    
    @Override
    public mBaseEvent handleNirvanaResponse(mRequestReply request) throws IOException
    {
        // Only broker response 14 is answered. The stored request is then cast to a release, and
        // any other request type fails that cast.
        switch (request.getResponse().getId())
        {
            case nEventFactory.USER_TX_COMMIT:
                mPublishRelease publishRelease = (mPublishRelease) request.getMQTTRequest();
                return new mPublishComplete(publishRelease,this.myFactory);
            default:
                //Ignore
                return null;
        }
    }
    
    
    public byte[] getTag()
    {
        return this.myTag;
    }
    
    @Override
    public byte[] getData()
    {
        return this.myPayload;
    }
    
    public void setData(byte[] payload)
    {
        this.myPayload = payload;
    }
    
    @Override
    public boolean isValid() throws IOException
    {
        int qos = this.getQOS();
        
        // Reserved QoS 3 or a negative value throws, so this method never returns false.
        if(qos < 0 || qos > 2)
        {
            myFactory.DebugLog("MQTT Publish event QoS must be 0, 1 or 2, [MQTT-3.3.1-4].");
            throw new IOException("MQTT Publish event QoS must be 0, 1 or 2, [MQTT-3.3.1-4].");
        }
        
        if(this.myTopicName == null || this.myTopicName.length() == 0)
        {
            myFactory.DebugLog("MQTT Publish event must supply a topic name, [MQTT-3.3.2-1].");
            throw new IOException("MQTT Publish event must supply a topic name, [MQTT-3.3.2-1].");
        }
        else
        {
            // Topic names in a publish must not hold the wildcards + or #.
            if(myTopicName.contains("+") || myTopicName.contains("#"))
            {
                myFactory.DebugLog("MQTT Publish event topic name must not contain wild cards  [MQTT-3.3.2-2].");
                throw new IOException("MQTT Publish event topic name must not contain wild cards  [MQTT-3.3.2-2].");
            }
        }
        
        return true;
    }

    public void setTopicName(String topicName)
    {
        this.myTopicName = topicName;
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        // myLength is the remaining length. Whatever the variable header does not use is payload.
        int servedregionlength = myLength;
        int bytesRead = 0;
        
        byte[] tag = readString(ois);
        
        // Two bytes of length prefix plus the topic bytes.
        bytesRead += 2;
        bytesRead += tag.length;
        
        this.myTopicName = convertToString(tag);
        
        // A leading $ is stripped before the channel lookup, so "$a/b" and "a/b" name the same
        // channel.
        if(myTopicName.startsWith("$"))
            myTopicName = myTopicName.substring(1);
        
        lookupChannel();
        
        // The packet identifier is present only at QoS 1 and 2.
        if (this.getQOS() > 0)
        {
           this.setMessageID(readShort(ois));
           bytesRead += 2;
        }
        
        // For example, remaining length 20 with topic "a/b" at QoS 1 gives 20 - (2 + 3 + 2) = 13
        // payload bytes.
        int payloadlength = servedregionlength - bytesRead;
        
        // A negative result means the declared length is smaller than the header already read.
        if(payloadlength < 0)
        {
            myFactory.DebugLog("Payload size calculated as " + payloadlength + " as the variable header exceeds the remaining length of " + servedregionlength);
            throw new IOException("Payload size calculated as " + payloadlength + " as the variable header exceeds the remaining length of " + servedregionlength);
        }
        
        // The peer-supplied size is checked against the configured limit before allocating.
        if(payloadlength > cConstants.getMaxBufferSize())
        {
            myFactory.DebugLog("Payload size requested for length " + payloadlength + " exceeds the servers current configuration of "+cConstants.getMaxBufferSize());
            throw new IOException("Payload size requested for length " + payloadlength + " exceeds the servers current configuration of "+cConstants.getMaxBufferSize());
        }
        
        this.myPayload = new byte[payloadlength];

        int offset = 0;

        // read may return fewer bytes than asked, so the loop continues until the payload is full.
        // End of stream throws.
        while (offset < payloadlength)
        {
            int read = ois.read(myPayload, offset, payloadlength-offset);
            if (read < 0)
            {
                throw new EOFException("End of stream reached after " + offset + " of " + payloadlength + " payload bytes");
            }
            offset += read;
        }
        
        if(mConstants.sDebug)
            myFactory.DebugLog("Read payload of size: "+payloadlength);
        
    }
    
    @Override
    public void writeExternal(fEventOutputStream oos) throws IOException
    {
        // One type byte plus at most four remaining-length bytes.
        byte[] mqttPacket = new byte[5];
        // The length prefix counts UTF-8 bytes, not characters.
        byte[] pubData = myTopicName.getBytes("UTF8");
        int payloadLength = myPayload != null ? myPayload.length : 0;

        mqttPacket[0] = toByte(PUBLISH, getQOS(), this.isDUPFlag(), this.isRetainFlag());

        // Remaining length is 2 + topic bytes + 2 (QoS above 0 only) + payload. For example, "a/b"
        // at QoS 1 with 10 payload bytes gives 17.
        long packetLength = pubData.length + 2;

        if (this.getQOS() > 0)
            packetLength += 2;

        packetLength += payloadLength;
        
        // index is the number of header bytes to write, for example 2 when the remaining length is
        // below 128.
        int index = packHeader( packetLength, mqttPacket);

        byte[] header = mqttPacket;
        
        oos.write(header, 0, index);
        
        oos.writeShort((short) (pubData.length));
        
        oos.write(pubData);

        if (this.getQOS() > 0)
            oos.writeShort((short) (this.getMessageID() & 0xffff));
       
        if (payloadLength != 0)
            oos.write(myPayload, 0, payloadLength);
    }
    
    // Encodes the remaining length as MQTT variable length bytes after the first header byte
    private int packHeader( long length, byte[] buffer)
    {
        // Offset 0 holds the type byte, so length bytes start at 1.
        int offset = 1;

        do
        {
            byte digit = (byte) (length & 0x7f);
            length >>= 7;

            if (length > 0)
            {
                digit = ((byte) (digit | 0x80));
            }
            buffer[offset] = digit;
            
            offset++;
        }
        while (length > 0 && offset < 5);

        return offset;
    }
}
