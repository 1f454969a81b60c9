package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * This class allows a user to delete a remote channel
 * <p>
 * Title: nDeleteChannel
 * </p>
 * <p>
 * Description: This class allows a user to delete a remote channel
 * </p>
 */
public class nDeleteChannel extends nBaseUser {

    /**
     * The factory calls this on its stored prototype to get a fresh event for each incoming
     * message, then sets the id on it.
     */
    public nEvent createInstance()
    {
        return new nDeleteChannel();
    }

    /**
     * Constructor
     */
    public nDeleteChannel() {
        super(nEventFactory.DEL_CHANNEL, null);
    }

    /**
     * Constructor taking the attributes of the channel to delete
     * @param user
     */
    public nDeleteChannel(nChannelAttributes user) {
        super(nEventFactory.DEL_CHANNEL, user);
    }

    /**
     * Reads this event from the input stream
     * @param stream
     * @exception IOException	 A Socket exception can be thrown
     */
    protected void performRead(fEventInputStream stream) throws IOException {
        // Adds no fields, so the body on the wire is exactly that of nBaseUser.
        super.performRead(stream);
    }

    /**
     * Writes this event to the output stream
     * @param stream
     * @exception IOException	 A Socket exception can be thrown
     */
    protected void performWrite(fEventOutputStream stream) throws IOException {
        super.performWrite(stream);
    }
}
