package com.zalvavio.foundation.drivers.jdk.URLHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class fHTTPResponseTest
{
	/**
	 * The URL driver reads the code of a raw status line: 200 goes on, 205 resets the session,
	 * anything else (including a line that is no status line, -1) is a failure.
	 */
	@Test
	public void statusLineGivesCodeAndDescription()
	{
		fHTTPResponse ok = new fHTTPResponse("HTTP/1.1 205 Reset Content");
		assertEquals(205, ok.getResponse());
		assertEquals("Reset Content", ok.getDescription());
		assertEquals(200, new fHTTPResponse("HTTP/1.0 200").getResponse());
		assertEquals(-1, new fHTTPResponse("garbage").getResponse());
		assertEquals(-1, new fHTTPResponse("HTTP/1.1 abc OK").getResponse());
		assertEquals(-1, new fHTTPResponse(null).getResponse());
	}
}
