package com.zalvavio.foundation.io.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class fStreamWrapperTest
{
	private static final byte[] sThree = "3".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] sFive = "5".getBytes(StandardCharsets.US_ASCII);

	private static void writeMessages(fStreamWrapperInterface out) throws IOException
	{
		out.writeStartEvent(sThree);
		out.writeString();
		out.writeEndEvent();
		out.writeStartResponse(7, sFive);
		out.writeString("a\"b\\\n");
		out.writeArraySeparator();
		out.writeBoolean(true);
		out.writeEndResponse();
		out.flush();
	}

	@Test
	public void messagesBetweenFlushesTravelAsOneJsonArray() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fStreamWrapper out = new fStreamWrapper(bytes);
		writeMessages(out);
		out.flush(); // nothing queued: nothing written
		out.writeStartEvent(sThree);
		out.writeLong(1);
		out.writeEndEvent();
		out.flush();
		String expected = "[{\"d\":[3,\"\"]},{\"d\":[5,7,\"a\\\"b\\\\\\u000a\",true]}][{\"d\":[3,1]}]";
		assertEquals(expected, bytes.toString("UTF-8"));
		assertEquals(bytes.size(), out.getBytesSent());
	}

	@Test
	public void transportsFrameTheArray() throws Exception
	{
		ByteArrayOutputStream sse = new ByteArrayOutputStream();
		writeMessages(new fServerSentEvents(sse));
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		writeMessages(new fScriptTagInsertion(script));
		String array = "[{\"d\":[3,\"\"]},{\"d\":[5,7,\"a\\\"b\\\\\\u000a\",true]}]";
		assertEquals("data: " + array + "\n\n", sse.toString("UTF-8"));
		assertEquals("<script>a(" + array + ");</script>", script.toString("UTF-8"));
	}

	@Test
	public void writingAfterCloseFails() throws Exception
	{
		fStreamWrapper out = new fStreamWrapper(new ByteArrayOutputStream());
		out.close();
		try
		{
			out.writeStartEvent(sThree);
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void markupCharactersInStringsAreEscaped() throws Exception
	{
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		fScriptTagInsertion out = new fScriptTagInsertion(script);
		out.writeStartEvent(sThree);
		out.writeString("a<b>c&d");
		out.writeEndEvent();
		out.flush();
		assertEquals("<script>a([{\"d\":[3,\"a\\u003cb\\u003ec\\u0026d\"]}]);</script>", script.toString("UTF-8"));
	}
}
