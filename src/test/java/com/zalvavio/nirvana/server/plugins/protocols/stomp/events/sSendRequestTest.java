/*
 * Checks that processing a SEND frame naming transaction "t9" on a fresh factory, which holds no
 * such transaction, returns an nPing instead of a publish event. The request must also record an
 * error message.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPing;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A SEND frame naming a transaction that was never begun.
 */
public class sSendRequestTest
{
    @Test
    public void sendInUnknownTransactionIsRefusedNotPublished() throws IOException
    {
        sEventRequest send = StompEventFactory.readFrame(new DataInputStream(new ByteArrayInputStream(
                "SEND\ndestination:/q\ntransaction:t9\n\nhello\0".getBytes(StandardCharsets.UTF_8))));
        // The factory is built with null and nothing has begun "t9" on it.
        nEvent event = send.process(null, new StompEventFactory(null));
        // Passing the event's string form as the message shows what came back if the check fails.
        assertTrue(String.valueOf(event), event instanceof nPing);
        assertNotNull(send.getErrorMessage());
    }
}
