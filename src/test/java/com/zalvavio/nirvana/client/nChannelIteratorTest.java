/*
 * Checks that creating an iterator on a channel whose session is paused throws
 * IllegalStateException caused by nSessionPausedException rather than handing out an iterator.
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Creating a channel iterator on a session that never reaches a realm.
 */
public class nChannelIteratorTest
{
    @Test
    public void creatingAnIteratorOnAPausedSessionFails() throws Exception
    {
        nSession session = new nSession(new nSessionAttributes("nsp://127.0.0.1:1"), null, "tester", null);
        // The session gets nSessionTest.RecordingConnection as its connection before pause(false)
        // is called on it.
        session.myConnection = new nSessionTest.RecordingConnection();
        session.pause(false);
        nChannel channel = new nChannel(new nChannelImpl(new nChannelAttributes("/c1/test").myAttributes, session), false);
        try
        {
            channel.createIterator(0);
            fail("an iterator the realm never opened was handed out");
        }
        catch (IllegalStateException e)
        {
            // The assertion message shows the actual cause when it is not nSessionPausedException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof nSessionPausedException);
        }
    }
}
