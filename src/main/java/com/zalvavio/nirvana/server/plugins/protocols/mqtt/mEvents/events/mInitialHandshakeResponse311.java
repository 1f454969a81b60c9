/*
 * Builds the connection acknowledgement for 3.1.1 clients by taking the parent's packet and adding
 * the session-present flag, which setSessionPresent must set before getResponse is called.
 */
package com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.events;

import com.zalvavio.nirvana.server.plugins.protocols.mqtt.mEvents.mEventFactory;

public class mInitialHandshakeResponse311 extends mInitialHandshakeResponse implements mBaseEvent311
{
    private boolean sessionPresentFlag;

    public mInitialHandshakeResponse311(mEventFactory factory)
    {
        super(factory);
    }

    @Override
    public byte[] getResponse()
    {
        byte[] response = super.getResponse();
        // Overwrites the third byte of the parent's packet with 1 when a session is present and 0
        // otherwise, so the parent must return at least three bytes.
        response[2] = (byte) (sessionPresentFlag ? 1 : 0);
        return response;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    public void setSessionPresent(boolean sessionPresent)
    {
        this.sessionPresentFlag = sessionPresent;
    }
}
