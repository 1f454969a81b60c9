/*
 * Version 5 factory. It builds nServerHandshakeV5 for SERVER_HANDSHAKE and nConnectionUpdateV5
 * from the three user connection update overloads, and leaves every other id to V6 and the later
 * levels. It reports version 5 and turns multicast off. V4, V3 and V2 inherit these connection
 * updates and the multicast setting.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.nirvana.base.nChannelAttributes;

/**
 *Event Factory for V5, with its own versions of the ServerHandShake and connection update events
 *
 */
public class nEventFactoryV5 extends nEventFactoryV6
{
    public nEventFactoryV5()
    {
        super();
    }

    protected nEvent getObject(int anID)
    {
        switch (anID)
        {
            case SERVER_HANDSHAKE:
                return new nServerHandshakeV5();
			default:
				return super.getObject(anID);
        }
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
        fSubject aSubject, String aConnectionId)
    {
        return new nConnectionUpdateV5(anAttrs, theUserAddr, aUserName, aSubject, aConnectionId);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
        fSubject aSubject, String aConnectionId, String theLocalAddr, String theLocalNode, String theLocalIp,
        String theRemoteAddr, String theRemoteNode, boolean isEncrypted, boolean isCompressed)
    {
        // This overload takes no connection name, so an empty string is passed as the name, as in
        // the base class.
        return new nConnectionUpdateV5(anAttrs, theUserAddr, aUserName, aSubject, aConnectionId, "",
            theLocalAddr, theLocalNode, theLocalIp,theRemoteAddr, theRemoteNode, isEncrypted, isCompressed);
    }

    public nConnectionUpdate getConnectionUpdate(nChannelAttributes anAttrs, String theUserAddr, String aUserName,
        fSubject aSubject, String aConnectionId, String aConnectionName, String theLocalAddr, String theLocalNode,
        String theLocalIp, String theRemoteAddr, String theRemoteNode, boolean isEncrypted,
                                                 boolean isCompressed)
    {
        return new nConnectionUpdateV5(anAttrs, theUserAddr, aUserName,
                                       aSubject, aConnectionId, aConnectionName, theLocalAddr, theLocalNode, theLocalIp,
                                       theRemoteAddr, theRemoteNode, isEncrypted, isCompressed);
    }

    public boolean enableCompression()
    {
        return true;
    }

    public int getVersion()
    {
        return Version_5;
    }

    public boolean isMulticastEnabled()
    {
        // V6 also returns false, while V7 and V8 inherit the base class's true.
        return false;
    }    

}
