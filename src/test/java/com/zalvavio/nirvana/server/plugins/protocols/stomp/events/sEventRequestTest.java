/*
 * Checks that a SUBSCRIBE frame whose stream ends after a header line, before the blank line that
 * closes the headers, makes readFrame throw EOFException instead of returning a request.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp.events;

import static org.junit.Assert.fail;

import com.zalvavio.nirvana.server.plugins.protocols.stomp.StompEventFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Frame headers read off a stream that ends before the blank line closing them.
 */
public class sEventRequestTest
{
    @Test
    public void streamEndingInTheHeadersIsAnEndOfStream() throws IOException
    {
        // No blank line follows "destination:/q", so the headers never finish.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream("SUBSCRIBE\ndestination:/q\n".getBytes(StandardCharsets.UTF_8)));
        try
        {
            StompEventFactory.readFrame(in);
            fail("headers cut short");
        }
        catch (EOFException expected)
        {
        }
    }
}
