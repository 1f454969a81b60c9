/*
 * Checks the JMS body states of bytes and stream messages: a new message only takes writes, reset
 * rewinds it and makes it read-only, and clearBody empties it and makes it writable again. Two
 * tests pass a message through MessageMappingTest's send and receive helpers to show the received
 * copy keeps its values but refuses writes. The stream test also covers the read conversions JMS
 * allows, and that a refused conversion leaves the position unchanged.
 */
package com.zalvavio.nirvana.nJMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.BytesMessage;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

import org.junit.Test;

/**
 * Bodies of bytes and stream messages: write, then read back, and the write-only and read-only
 * states JMS gives them.
 */
public class MessageBodyTest
{
	@Test
	public void bytesMessageWritesThenReads() throws Exception
	{
		BytesMessageImpl m = new BytesMessageImpl();
		m.writeInt(42);
		m.writeUTF("text");
		m.writeBytes(new byte[] {1, 2, 3});
		try
		{
			m.readInt();
			fail("a new message is readable");
		}
		catch (MessageNotReadableException expected)
		{
		}

		m.reset();
		// 13 bytes: 4 for the int, 2 for the length prefix writeUTF puts before "text", 4 for its
		// characters, and 3 raw bytes.
		assertEquals(4 + 2 + 4 + 3, m.getBodyLength());
		assertEquals(42, m.readInt());
		assertEquals("text", m.readUTF());
		byte[] buf = new byte[5];
		// The buffer holds 5, but only 3 bytes remain, so the count is 3; the next call finds
		// nothing left and returns -1.
		assertEquals(3, m.readBytes(buf));
		assertEquals(-1, m.readBytes(buf));
		try
		{
			m.readInt();
			fail("read past the end");
		}
		catch (MessageEOFException expected)
		{
		}
		try
		{
			m.writeInt(1);
			fail("a reset message is writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}

		// After clearBody the write succeeds, and the reset that follows reads back only the one
		// new byte.
		m.clearBody();
		m.writeByte((byte) 9);
		m.reset();
		assertEquals(9, m.readByte());
	}

	@Test
	public void sentBytesMessageIsReadOnlyWhenReceived() throws Exception
	{
		SessionImpl session = MessageMappingTest.session();
		BytesMessageImpl sent = new BytesMessageImpl();
		sent.writeLong(7L);
		BytesMessage received = (BytesMessage) MessageMappingTest.receive(MessageMappingTest.send(sent, session), session);
		assertEquals(7L, received.readLong());
		try
		{
			received.writeLong(8L);
			fail("received body is writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}
	}

	@Test
	public void streamMessageConvertsAsJMSAllows() throws Exception
	{
		StreamMessageImpl m = new StreamMessageImpl();
		m.writeInt(5);
		m.writeString("12");
		m.writeBytes(new byte[] {1, 2, 3});
		m.writeObject(null);
		m.reset();

		// A refused conversion leaves the position where it was.
		try
		{
			m.readBoolean();
			fail("int read as boolean");
		}
		catch (MessageFormatException expected)
		{
		}
		// The int 5 is still the next value after the refused boolean read, and it widens to long.
		assertEquals(5L, m.readLong());
		assertEquals(12, m.readInt());
		byte[] buf = new byte[2];
		// The 3-byte array is read through a 2-byte buffer: the first call fills both slots, and
		// the second puts the last byte, 3, into buf[0].
		assertEquals(2, m.readBytes(buf));
		assertEquals(1, m.readBytes(buf));
		assertEquals(3, buf[0]);
		assertNull(m.readString());
		try
		{
			m.readObject();
			fail("read past the end");
		}
		catch (MessageEOFException expected)
		{
		}
		try
		{
			m.writeInt(1);
			fail("a reset message is writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}
	}

	@Test
	public void sentStreamMessageReadsBackWhenReceived() throws Exception
	{
		SessionImpl session = MessageMappingTest.session();
		StreamMessageImpl sent = new StreamMessageImpl();
		sent.writeBoolean(true);
		sent.writeBytes(new byte[] {4, 5});
		StreamMessage received = (StreamMessage) MessageMappingTest.receive(MessageMappingTest.send(sent, session), session);
		// The boolean written as true reads back as the string "true", a conversion JMS allows.
		assertEquals("true", received.readString());
		assertArrayEquals(new byte[] {4, 5}, (byte[]) received.readObject());
		try
		{
			received.writeInt(1);
			fail("received body is writable");
		}
		catch (MessageNotWriteableException expected)
		{
		}
		assertTrue(received instanceof StreamMessageImpl);
	}
}
