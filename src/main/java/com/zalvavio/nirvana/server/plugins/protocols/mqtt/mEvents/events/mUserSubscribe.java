package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/* SUBSCRIBE   |          |  Client to Server        |          |     |     |                  |          | Subscribe request 
 * 
 * DIR 1 bit meaning: If a Server or Client receives a Control Packet containing reserved flag value 
 * other than those listed in the table above then it MUST close the Network Connection [MQTT-2.2.2-2].
 * 
 * Message ID: same as publish request message ID
 * 
 * Requested QoS: This gives the maximum QoS level at which the Server can send Application 
 * Messages to the Client. Unlike PUBLISH Packets, SUBSCRIBE requests 
 * MUST have a Packet Identifier [MQTT-2.3.1-1]. 
 * A PUBLISH Packet sent from a Server to a Client MUST use the same Packet Identifier value as the 
 * original PUBLISH Packet sent from a Client to a Server [MQTT-2.3.1-6]. See section 4.7 for more information 
 * about Packet Identifiers.
 * 
 */

public class mUserSubscribe extends mBaseChannelEvent
{
    /**
     * Filters in request order. The SUBACK return codes follow this same order.
     */
    private final ArrayList<mSubscriptionData> mySubInfo = new ArrayList<mSubscriptionData>();
    
    
    public mUserSubscribe(mEventFactory f)
    {
        super(SUBSCRIBE,f);
    }
    
    public ArrayList<mSubscriptionData> getSubscribeInfo()
    {
        return mySubInfo;
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        this.setMessageID(readShort(ois));
        
        // myLength includes the two-byte message ID, so the remaining budget excludes it.
        int remainingBytes = myLength - 2;//minus two for the message id
        int bytesRead = 0;
        
        // Each entry is a 2-byte length, the filter bytes and one QoS byte. For example, "a/#"
        // uses 2 + 3 + 1 = 6 bytes.
        while(bytesRead < remainingBytes)
        {
            byte[] tempBuf = readString(ois);
            String topicFilter = convertToString(tempBuf);
            if(topicFilter == null)
                throw new IOException("Tried reading a topic name in however the string returned was empty");
            // A leading $ is stripped here as in publish, so channel names match.
            if(topicFilter.startsWith("$"))
                topicFilter = topicFilter.substring(1);
            bytesRead+=tempBuf.length + 2;//plus 2 bytes for the string length header
            
            int qos = ois.read();//read the one byte QoS
            // With several filters, the event QoS ends as the last filter's requested QoS.
            this.setQOS(qos);//so the response packet can populate the correct QoS field
            bytesRead++;
            mySubInfo.add(new mSubscriptionData(topicFilter,qos));
        }
    }

    @Override
    public boolean isValid() throws IOException
    {
        // The reserved flags must equal 2, that is binary 0010.
        if(this.myReserved != 2)
        {
            this.myFactory.DebugLog("MQTT Subscribe request control packet reserved flags must be 0,0,1 and 0 [MQTT-3.8.1-1]");
            throw new IOException("MQTT Subscribe request control packet reserved flags must be 0,0,1 and 0 [MQTT-3.8.1-1]");
        }
        
        if(mySubInfo == null || mySubInfo.size() == 0)
        {
            this.myFactory.DebugLog("MQTT Subscribe request must have at least one topic filter/ QoS pair. [MQTT-3.8.3-3]");
            throw new IOException("MQTT Subscribe request must have at least one topic filter/ QoS pair. [MQTT-3.8.3-3]");
        }
        else
        {
            for (mSubscriptionData data : mySubInfo)
            {
                // Any filter asking above QoS 2 rejects the whole request.
                if(data.getQoS() > 2)
                {
                    this.myFactory.DebugLog("MQTT Subscribe request QoS must be 0, 1 or2. [MQTT-3.8.3-4]");
                    throw new IOException("MQTT Subscribe request QoS must be 0, 1 or2. [MQTT-3.8.3-4]");
                }
            }
        }
        
        return true;
    }
    
    @Override
    public nEvent getNirvanaEvent()
    {
        // A subscribe produces no single broker event.
        return null;
    }

    /**
     * Returns the return codes, not the requested QoS. Each stays 0 unless setReturnCode was
     * called.
     */
    int[] getQOSList()
    {
        int[] qosList = new int[mySubInfo.size()];
        
        for(int i=0;i<mySubInfo.size();i++)
        {
            qosList[i] = mySubInfo.get(i).getReturnCode();
        }
        
        return qosList;
    }
    
    @Override
    public byte[] getResponse()
    {
        mUserSubscribeResponse response = new mUserSubscribeResponse(this,this.myFactory);
        return response.getResponse();
    }
}
