package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/* UNSUBSCRIBE |          |  Client to Server        |          |     |     | n/a              |          | Unsubscribe request
 * 
 * DIR 1 bit meaning: If a Server or Client receives a Control Packet containing reserved flag value 
 * other than those listed in the table above then it MUST close the Network Connection [MQTT-2.2.2-2].
 * 
 * Message ID: same as publish request message ID
 * 
 * 
 */
public class mUserUnsubscribe extends mBaseEvent
{
    private ArrayList<String> myTopicNames = new ArrayList<String>();
    
    public mUserUnsubscribe(mEventFactory f)
    {
        super(UNSUBSCRIBE,f);
    }

    public ArrayList<String> getTopicNames()
    {
        return myTopicNames;
    }
    
    @Override
    public void readExternal(byte firstbyte, InputStream ois) throws IOException
    {
        super.readExternal(firstbyte, ois);
        
        this.setMessageID(readShort(ois));
        
        // myLength includes the two-byte message ID.
        int remainingBytes = myLength - 2;//minus two for the message id
        int bytesRead = 0;
        
        // Each topic takes its 2-byte length prefix plus its bytes.
        while(bytesRead < remainingBytes)
        {
            byte[] tempBuf = readString(ois);
            bytesRead+=tempBuf.length + 2;
            
            // Names are kept as sent. No leading $ is stripped, unlike subscribe.
            myTopicNames.add(convertToString(tempBuf));
        }
    }
}
