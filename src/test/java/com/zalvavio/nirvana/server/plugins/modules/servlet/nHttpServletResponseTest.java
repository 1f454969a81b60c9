/*
 * Checks that sendRedirect on a servlet response writes a 302 status line and a Location header
 * that carries the given path unchanged, by reading the bytes the plug-in output stream sends.
 */
package com.zalvavio.nirvana.server.plugins.modules.servlet;

import com.zalvavio.nirvana.server.plugins.nHTTPOutputStream;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import static org.junit.Assert.assertTrue;

/**
 * A plug-in response as a servlet writes it.
 */
public class nHttpServletResponseTest
{
	@Test
	public void redirectIsTemporary() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		nHTTPOutputStream out = new nHTTPOutputStream(wire, new Hashtable(), false, null);
		new nHttpServletResponse(out).sendRedirect("/servlet/login");
		out.flush();
		// ISO-8859-1 maps each byte to one char, so the string matches the bytes on the wire.
		String sent = wire.toString("ISO-8859-1");
		assertTrue(sent, sent.startsWith("HTTP/1.0 302"));
		assertTrue(sent, sent.contains("\r\nLocation: /servlet/login\r\n"));
	}
}
