/*
 * Wraps plug-in request streams in servlet requests and checks form parameters from the body and
 * the query string, how non-ASCII body bytes are decoded, header helpers and sessions. post builds
 * a form POST whose Content-Type names UTF-8. The session test supplies a dynamic proxy as the
 * servlet context. environment runs once before the tests so the data and server folder properties
 * are set.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.servlet.nHttpServletRequest;
import com.zalvavio.nirvana.server.plugins.modules.servlet.nHttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * A plug-in request as a servlet sees it.
 */
public class nHttpServletRequestTest
{
	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	private static nHttpServletRequest post(String aPath, byte[] aBody) throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// This header gives both the form encoding that lets the body be parsed and the charset
		// that getCharacterEncoding reports.
		headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The response side writes into a buffer nobody reads.
		return new nHttpServletRequest(PluginTestSupport.request("POST", aPath, headers, aBody), null, null,
				new nHTTPOutputStream(new ByteArrayOutputStream(), new Hashtable(), false, null));
	}

	@Test
	public void postKeepsTheQueryParametersBesideTheBody() throws Exception
	{
		// page=2 is in the query string and name=ann is in the body; the POST must expose both.
		nHttpServletRequest request = post("/servlet/form?page=2", "name=ann".getBytes(StandardCharsets.US_ASCII));
		assertEquals("ann", request.getParameter("name"));
		assertEquals("2", request.getParameter("page"));
	}

	@Test
	public void nonAsciiBodyBytesAreKept() throws Exception
	{
		// ë takes two bytes in UTF-8, so the body holds bytes above 127.
		byte[] value = "Zoë".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("name=".getBytes(StandardCharsets.US_ASCII));
		body.write(value);
		nHttpServletRequest request = post("/servlet/form", body.toByteArray());
		// the plug-in decodes the body with the platform charset
		assertEquals(new String(value), request.getParameter("name"));
	}

	@Test
	public void absentIntHeaderIsMinusOneAndCharsetComesFromContentType() throws Exception
	{
		nHttpServletRequest request = post("/servlet/form", new byte[0]);
		// The servlet API gives -1 for an absent int header.
		assertEquals(-1, request.getIntHeader("Max-Forwards"));
		// The charset comes from the charset parameter of the Content-Type header.
		assertEquals("UTF-8", request.getCharacterEncoding());
	}

	@Test
	public void sessionKeepsItsDataAcrossGetSessionAndChangeSessionId() throws Exception
	{
		// The proxy context answers getServletContextName and toString with "ctx", and every other
		// call with null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class[] { ServletContext.class }, (proxy, method, args) -> method.getName().equals("getServletContextName")
						|| method.getName().equals("toString") ? "ctx" : null);
		nHttpServletRequest request = new nHttpServletRequest(PluginTestSupport.request("GET", "/servlet/login", new Hashtable<String, String>(), new byte[0]),
				null, context, new nHTTPOutputStream(new ByteArrayOutputStream(), new Hashtable(), false, null));
		// The first call creates the session.
		HttpSession session = request.getSession();
		session.setAttribute("user", "ann");
		// A later call returns the same session object, not a new one.
		assertSame(session, request.getSession());
		String old = session.getId();
		// changeSessionId returns a new id for the same session. The old id must no longer find
		// it, the new id must, and the stored attribute goes with it.
		String id = request.changeSessionId();
		assertNotEquals(old, id);
		assertNull(nHttpSession.locateSession(old));
		assertSame(session, nHttpSession.locateSession(id));
		// getSession(false) finds the existing session under its new id instead of returning null.
		assertSame(session, request.getSession(false));
	}
}
