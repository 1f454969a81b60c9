/*
 * Feeds STOMP frame text through a DataInputStream into StompEventFactory.readFrame, which returns
 * one request per call, and checks the types and header values. The cases cover CRLF and LF line
 * endings, and bare newlines between frames, which are skipped as heart-beats. They also cover a
 * content-length body that holds a NUL, a body ended by NUL, EOFException at end of stream, and
 * IOException for an unknown command. Frames missing a required header come back with isValid
 * false, and a content-length body cut short gives EOFException.
 */
package com.zalvavio.nirvana.server.plugins.protocols.stomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sConnectRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sEventRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sSendRequest;
import com.zalvavio.nirvana.server.plugins.protocols.stomp.events.sSubscribeRequest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * STOMP frames read off a stream: commands, headers, bodies up to NUL or content-length, heart-beat
 * lines between frames, and malformed frames.
 */
public class StompEventFactoryTest
{
    /**
     * Wraps the text's UTF-8 bytes so each test reads from a fresh in-memory stream.
     */
    private static DataInputStream stream(String aText)
    {
        return new DataInputStream(new ByteArrayInputStream(aText.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsConsecutiveFramesSkippingHeartBeats() throws IOException
    {
        // The first frame uses CRLF and is followed by two bare newlines. The second declares
        // content-length 3, so the NUL inside "a\0b" belongs to the body. The third has no length
        // and ends at its first NUL.
        DataInputStream in = stream("STOMP\r\naccept-version:1.2\r\nhost:h\r\n\r\n\0\n\n"
                + "SEND\ndestination:/q\ncontent-length:3\n\na\0b\0\n"
                + "SEND\ndestination:/r\n\nhello\0"
                + "SUBSCRIBE\ndestination:/q\nid:7\n\n\0");
        sEventRequest connect = StompEventFactory.readFrame(in);
        assertTrue(connect instanceof sConnectRequest);
        // The accept-version header is parsed to the float 1.2f and compared with zero tolerance.
        assertEquals(1.2f, ((sConnectRequest) connect).getVersion(), 0f);
        assertEquals("h", ((sConnectRequest) connect).getHost());
        assertTrue(connect.isValid());

        sEventRequest send = StompEventFactory.readFrame(in);
        assertEquals("/q", ((sSendRequest) send).getDestination());
        // The content-length header is kept as the string "3", not as a number.
        assertEquals("3", ((sSendRequest) send).getContentLength());

        sEventRequest send2 = StompEventFactory.readFrame(in);
        assertEquals("/r", ((sSendRequest) send2).getDestination());

        sSubscribeRequest sub = (sSubscribeRequest) StompEventFactory.readFrame(in);
        assertEquals("7", sub.getSubscriptionId());
        try
        {
            // A fifth read finds no bytes left, which must surface as EOFException.
            StompEventFactory.readFrame(in);
            fail("end of stream");
        }
        catch (EOFException expected)
        {
        }
    }

    @Test
    public void malformedFrames() throws IOException
    {
        try
        {
            // An unknown command must fail with an IOException that is not an EOFException. The
            // EOFException catch comes first because Java requires a subclass catch to precede its
            // superclass.
            StompEventFactory.readFrame(stream("HELLO\n\n\0"));
            fail("unknown command");
        }
        catch (EOFException e)
        {
            fail("not an end of stream");
        }
        catch (IOException expected)
        {
        }
        // missing required header
        assertFalse(StompEventFactory.readFrame(stream("SEND\n\nbody\0")).isValid());
        // A STOMP frame carrying accept-version but no host header parses, but is not valid.
        assertFalse(StompEventFactory.readFrame(stream("STOMP\naccept-version:1.2\n\n\0")).isValid());
        try
        {
            // Nine body bytes are declared but only three follow, so the read runs off the end of
            // the stream.
            StompEventFactory.readFrame(stream("SEND\ndestination:/q\ncontent-length:9\n\nabc"));
            fail("body cut short");
        }
        catch (EOFException expected)
        {
        }
    }
}
