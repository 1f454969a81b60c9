/*
 * Checks aCompleteTransform in both directions. convert of an AMQP message, with 1L, a tag and
 * null, builds the realm event, and convert of an event gives the encoded message an AMQP
 * subscriber receives. Incoming messages first go through an encode and decode, as if they came
 * off the wire, and the outgoing bytes are decoded again to compare bodies, sections and
 * properties. Cases cover list and sequence bodies, values kept as Java-serialized objects, a
 * forwarded message, subject and footer placement, and a stored stream holding an unexpected
 * class.
 */
package com.zalvavio.nirvana.server.plugins.protocols.amqp.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.AmqpSequence;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.Footer;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.message.Message;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The complete AMQP transformation of stream messages: a list body is kept in the realm event as a
 * serialized Vector, and read back from it for AMQP subscribers.
 */
public class aCompleteTransformTest
{
    /**
     * Class-wide temporary folder. The RealmSpecific folder inside it and the DATADIR property are
     * set before any test converts an event outward.
     */
    @ClassRule
    public static final TemporaryFolder sData = new TemporaryFolder();

    /** Going out, the event's channel is looked up in the realm's state, which needs a data folder */
    @BeforeClass
    public static void dataFolder() throws Exception
    {
        sData.newFolder("RealmSpecific");
        System.setProperty("DATADIR", sData.getRoot().getAbsolutePath());
    }

    /** The message as the realm receives it from a client: encoded, then decoded */
    private static Message received(Message aMessage)
    {
        // Encoding into 4096 bytes and decoding again gives the message as the realm parses it.
        byte[] buf = new byte[4096];
        int len = aMessage.encode(buf, 0, buf.length);
        Message msg = Message.Factory.create();
        msg.decode(buf, 0, len);
        return msg;
    }

    private static Message decode(byte[] aBytes)
    {
        Message msg = Message.Factory.create();
        msg.decode(aBytes, 0, aBytes.length);
        return msg;
    }

    @Test
    public void listPublishedOverAmqpGoesBackOutWhole()
    {
        // One element of each kind a list body may hold, including a nested list and a map, so
        // each one has to survive the trip into the event and back out.
        List<Object> list = new ArrayList<Object>(Arrays.asList(1, "two", 3.5d, true, new Binary("bytes".getBytes()),
                Arrays.asList(7L, "x"), Collections.singletonMap("k", 'c'), new Date(0), new UUID(1, 2), UnsignedInteger.valueOf(5)));
        Message msg = Message.Factory.create();
        msg.setBody(new AmqpValue(list));
        aTransformation transform = new aCompleteTransform().create();

        nPublished event = transform.convert(1L, received(msg), "tag".getBytes(), null);
        // The event header records type 4 for this list body.
        assertEquals(4, event.getHeader().getMessageType());

        // Going out, the body is an AmqpValue again and equals the original list element by
        // element.
        assertEquals(list, ((AmqpValue) decode(transform.convert(event)).getBody()).getValue());
    }

    @Test
    public void streamSentAsAnAmqpSequenceGoesBackOutAsOne()
    {
        List<Object> list = new ArrayList<Object>(Arrays.asList(1, "two"));
        Message msg = Message.Factory.create();
        // The JMS stream annotation marks this sequence as a stream message, so going out the body
        // returns as an AmqpSequence rather than an AmqpValue.
        msg.setMessageAnnotations(new MessageAnnotations(Collections.singletonMap(Symbol.valueOf("x-opt-jms-msg-type"),
                (Object) aTransformationConstants.JMS_STREAM_MESSAGE)));
        msg.setBody(new AmqpSequence(list));
        aTransformation transform = new aCompleteTransform().create();

        nPublished event = transform.convert(1L, received(msg), "tag".getBytes(), null);

        assertEquals(list, ((AmqpSequence) decode(transform.convert(event)).getBody()).getValue());
    }

    @Test
    public void numberValueOrSequenceFromAnAmqpClientIsKeptAsTheObject() throws Exception
    {
        aTransformation transform = new aCompleteTransform().create();
        // Pairs of the body sent and the object the event must hold: a plain number value, and a
        // sequence without the stream annotation.
        for (Object[] sent : new Object[][] {{new AmqpValue(42), 42}, {new AmqpSequence(Arrays.asList(1, "two")), Arrays.asList(1, "two")}})
        {
            Message msg = Message.Factory.create();
            msg.setBody((Section) sent[0]);

            nPublished event = transform.convert(1L, received(msg), "tag".getBytes(), null);

            // Type 3, not the list type 4. The event data is the Java serialization of the body's
            // value, read back here with ObjectInputStream.
            assertEquals(3, event.getHeader().getMessageType());
            assertEquals(sent[1], new ObjectInputStream(new ByteArrayInputStream(event.getData())).readObject());
            // Going back out, the subscriber gets those serialized bytes as a Binary value, not
            // the original number or list.
            assertEquals(new Binary(event.getData()), ((AmqpValue) decode(transform.convert(event)).getBody()).getValue());
        }
    }

    @Test
    public void messageSentOutAndForwardedByTheSubscriberIsTakenBackIn()
    {
        Message msg = Message.Factory.create();
        msg.setBody(new AmqpValue("hi"));
        aTransformation transform = new aCompleteTransform().create();
        nPublished event = transform.convert(1L, received(msg), "tag".getBytes(), null);

        // the subscriber publishes the message as it got it, annotations and all
        nPublished forwarded = transform.convert(1L, decode(transform.convert(event)), "tag".getBytes(), null);

        // The event built from the forwarded message holds the text body hi as its data.
        assertEquals("hi", new String(forwarded.getData()));
    }

    @Test
    public void subjectAndFooterGoBackOutInTheirPlacesNotAsApplicationProperties()
    {
        Message msg = Message.Factory.create();
        msg.setSubject("subj");
        msg.setContentType("text/plain");
        msg.setFooter(new Footer(Collections.singletonMap(Symbol.valueOf("f"), "v")));
        msg.setBody(new AmqpValue("hi"));
        aTransformation transform = new aCompleteTransform().create();
        nPublished event = transform.convert(1L, received(msg), "tag".getBytes(), null);

        Message back = decode(transform.convert(event));

        // Subject and footer come back in their own sections; since no application properties were
        // set, none appear.
        assertEquals("subj", back.getSubject());
        assertEquals("v", back.getFooter().getValue().get("f"));
        assertNull(back.getApplicationProperties());
    }

    @Test
    public void streamEventHoldingAClassTheTransformNeverWritesIsNotRead() throws Exception
    {
        // A Vector holding a BitSet, a class the transform never writes, followed by three ints,
        // the last of them the vector's size.
        Vector<Object> vec = new Vector<Object>(Arrays.asList(1, new BitSet()));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(vec);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(vec.size());
        out.close();
        fEventDictionary dict = new fEventDictionary();
        dict.put("colour", "red");
        // The event carries a colour entry in its dictionary, and its header type 4 marks the data
        // as a list body.
        nPublished event = new nPublished(1L, "tag".getBytes(), bout.toByteArray(), (byte) 0, dict, 0L, false, null);
        nHeader header = new nHeader();
        header.setMessageType((byte) 4);
        event.setHeader(header);

        Message back = decode(new aCompleteTransform().convert(event));

        // The body is left out because the BitSet is not read, yet the dictionary still reaches
        // the application properties.
        assertNull(back.getBody());
        assertEquals("red", back.getApplicationProperties().getValue().get("colour"));
    }
}
