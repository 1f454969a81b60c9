/*
 * Checks that aSimpleTransform turns an AMQP message into an nPublished event and turns that event
 * back into AMQP bytes. The event must carry the channel attributes id, the header's durable flag
 * and priority, and the application properties as a dictionary. The same trimmed encoding made by
 * encode is both the input to the forward conversion and the expected output of the reverse one.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.base.events.nPublished;

import java.util.HashMap;
import java.util.Map;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.UnsignedByte;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Header;
import org.apache.qpid.proton.message.Message;
import org.junit.Test;

/**
 * The basic AMQP transformation: a message published over AMQP becomes a realm event and goes back
 * out to AMQP subscribers unchanged.
 */
public class aSimpleTransformTest
{
    /**
     * Proton encodes into a fixed 4096-byte scratch buffer and returns the count written. Only
     * that prefix is copied out, so assertArrayEquals compares the exact encoding and not trailing
     * zero bytes.
     */
    private static byte[] encode(Message aMessage)
    {
        byte[] buf = new byte[4096];
        int len = aMessage.encode(buf, 0, buf.length);
        byte[] ret = new byte[len];
        System.arraycopy(buf, 0, ret, 0, len);
        return ret;
    }

    @Test
    public void publishedMessageRoundTripsUnchanged()
    {
        Message msg = Message.Factory.create();
        Header header = new Header();
        header.setDurable(true);
        header.setPriority(UnsignedByte.valueOf((byte) 7));
        msg.setHeader(header);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("colour", "red");
        props.put("size", 5);
        msg.setApplicationProperties(new ApplicationProperties(props));
        msg.setBody(new Data(new Binary("hello".getBytes())));
        byte[] data = encode(msg);

        // The transformation comes from create() rather than from aSimpleTransform directly. The
        // forward convert takes the channel attributes id, the decoded message, the tag bytes and
        // the raw encoded bytes.
        aTransformation transform = new aSimpleTransform().create();
        nPublished event = transform.convert(42L, msg, "tag".getBytes(), data);

        assertEquals(42L, event.getChannelAttributesId());
        assertTrue(event.isPersistant());
        assertEquals(7, event.getHeader().getPriority());
        assertEquals("red", event.getDictionary().getString("colour"));
        // The property was put as the int 5 but getString gives back its string form "5".
        assertEquals("5", event.getDictionary().getString("size"));

        // The reverse conversion must reproduce the original encoding byte for byte, and that
        // encoding must still decode to the same application properties.
        byte[] out = transform.convert(event);
        assertArrayEquals(data, out);
        Message back = Message.Factory.create();
        back.decode(out, 0, out.length);
        assertEquals("red", back.getApplicationProperties().getValue().get("colour"));
    }

    @Test
    public void messageWithoutHeaderIsNotPersistent()
    {
        Message msg = Message.Factory.create();
        msg.setBody(new AmqpValue("text"));
        byte[] data = encode(msg);
        // A null tag is accepted here. A message with no Header counts as non-persistent, and
        // getData still yields the raw bytes passed in.
        nPublished event = new aSimpleTransform().convert(1L, msg, null, data);
        assertFalse(event.isPersistant());
        assertArrayEquals(data, event.getData());
    }
}
