/*
 * Supplies the MQTT 3.1.1 behaviour on top of mEventFactory. A CONNECT type gets an
 * mInitialHandshake311 event, and other types go to the parent. validate closes the connection and
 * rethrows when an event fails isValid. Client IDs must be non-empty and pass the parent check.
 * When alphanumeric enforcement is on, they must also use only charSet characters and stay within
 * 23 characters unless the length limit is ignored.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.server.api.protocol.ProtocolDriver;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mBaseEvent;
import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events.mInitialHandshake311;

import java.io.IOException;

public class mEventFactory311  extends mEventFactory {
	
	/**
	 * Holds the characters allowed under alphanumeric enforcement: the digits and the lower and
	 * upper case ASCII letters, 62 in all.
	 */
	private static final String charSet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public mEventFactory311(ProtocolDriver aDriver) {
        super(aDriver);
    }
    
    @Override
    public fBaseEvent getEvent(int type)
    {
        switch (type)
        {
            case mBaseEvent.CONNECT:
                return new mInitialHandshake311(this);
        }
        return super.getEvent(type);        
    }

	/**
	 * Returns the converted string only if every char in it is a defined Unicode character.
	 * Otherwise it throws an IOException naming the string.
	 */
	protected String convertToString(byte[] bytes) throws IOException {
		String name = fStringByteConverter.convert(bytes);		
		char[] characters = name.toCharArray();
        for (char c : characters) {
            if (!Character.isDefined(c)) {
            	throw new IOException("Invalid character found in " + name);
            }
        }
		return name;
	}

	@Override
	public void validate(mBaseEvent event) throws IOException {
	  try {
		  event.isValid();
	  }
	  catch (IOException e) {
            if (mConstants.sDebug){
                DebugLog("MQTT Event is not valid");
            }
            // Flags a client disconnect and closes the connection before rethrowing, so the caller
            // still receives the original IOException.
            setClientDisconnect(true);
            close();
		  throw e;
	  }
	}

	@Override
	public boolean validateClientID(String clientID)
    {
		
		// A null or empty ID is refused either way. The clean-session flag only chooses which log
		// message is written.
		if ((clientID == null) || (clientID.length() == 0)){
			if (!isCleanSession()) {
				DebugLog("No Client ID supplied and Clean Session is not set, this violates the protocol specification [MQTT-3.1.3-7]");
				return false;
			}
			
			DebugLog("No Client ID supplied and Zero Length client not enabled [MQTT-3.1.3-6]");
			return false;
		}
		    
        if(!super.validateClientID(clientID)){
            return false;
        }
        
        char[] CharArray = clientID.toCharArray();
          
        if (mConstants.sEnforceAlphaNumericClientID) {
            DebugLog("Enforcing Alpha Numeric validation");
                  
            if ( CharArray.length < 1 ) {
                DebugLog("Invalid ClientID for MQTT 3.1.1 Connection - ClientID should be at least 1 character in length (ClientID is currently set to " + clientID + ") [MQTT-3.1.3-5]");
                return false;
            }
            
            // Example: a 30-character ID fails here unless issIgnoreClientIDLength returns true.
            if ( (!mConstants.issIgnoreClientIDLength()) && ( CharArray.length > 23 ) ) { 
                DebugLog("Invalid ClientID for MQTT 3.1.1 Connection - ClientID should be at most 23 character in length with 'IgnoreClientIDLength' setting set to false. (ClientID is currently set to " + clientID + ") [MQTT-3.1.3-5]");
                return false;
            }
                
            for (char c : CharArray) { 
                // Each char is looked up as a one-character string, so a hyphen or underscore
                // rejects the ID.
                if( ! charSet.contains(""+c) ) {
                    DebugLog("Invalid ClientID for MQTT 3.1.1 Connection - ClientID contains an invalid character '" + c + "'" + " [MQTT-3.1.3-5]");
                    return false;
                }           
            }
        }
            
        setClientID(clientID);
        return true;
    }
}
