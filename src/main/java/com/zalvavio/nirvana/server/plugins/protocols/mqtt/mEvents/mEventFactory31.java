/*
 * Supplies the MQTT 3.1 behaviour on top of mEventFactory. A CONNECT type gets an
 * mInitialHandshake event, and every other type is left to the parent. Client IDs must pass the
 * parent check, be non-null and be 1 to 23 characters long before setClientID stores them.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mInitialHandshake;

public class mEventFactory31 extends mEventFactory
{
    public mEventFactory31(ProtocolDriver aDriver)
    {
        super(aDriver);
    }
    
    public fBaseEvent getEvent(int type)
    {
        switch (type)
        {
            case mBaseEvent.CONNECT:
                return new mInitialHandshake(this);
        }
        // Types other than CONNECT, including unknown ones, get whatever the parent factory
        // returns.
        return super.getEvent(type);        
    }

    @Override
    public boolean validateClientID(String clientID)
    {
        // The parent check runs before the null test, so a null ID reaches it first.
        if(!super.validateClientID(clientID)){
            return false;
        }
        
        if (clientID == null )
        {
            DebugLog("Invalid ClientID for MQTT 3.1 Connection - ClientID is not set");
            return false;
        }
        
        // Limit to the MQTT 3.1 maximum client ID length
        if (clientID.length() > 23 ||  clientID.length() < 1)
        {
            DebugLog("Invalid ClientID for MQTT 3.1 Connection - ClientID should be less than 24 characters or at least 1 character in length (ClientID is currently set to " + clientID + ")");
            return false;
        }
        setClientID(clientID);
        return true;
    }




}
