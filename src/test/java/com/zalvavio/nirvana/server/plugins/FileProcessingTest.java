/*
 * Builds a FileProcessing module over a temporary folder holding an HTML file and a text file,
 * with URL rewriting on and a /web/ mount. serve() runs processFile for one name, as GET with a
 * body or HEAD without one. It returns the raw bytes written, so each test checks the status line,
 * headers and body exactly as sent.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.nirvana.server.plugins.modules.FileProcessing;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The file plug-in's rules for serving a file below its base path.
 */
public class FileProcessingTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();
	private FileProcessing myFiles;

	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	@Before
	public void files() throws Exception
	{
		File base = myFolder.getRoot();
		// An absolute link, which the first test expects back with the mount in front.
		Files.write(new File(base, "index.html").toPath(), "<a href=\"/x.html\">x</a>".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(base, "notes.txt").toPath(), "plain notes".getBytes(StandardCharsets.US_ASCII));
		Hashtable<String, String> conf = new Hashtable<String, String>();
		conf.put("BasePath", base.getAbsolutePath());
		conf.put("EnableURLRewrite", "true");
		myFiles = FileProcessing.createInstance(conf);
		myFiles.setMount("/web/");
	}

	private String serve(String aName, Hashtable<String, String> aHeaders, boolean aBody) throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		nHTTPOutputStream out = new nHTTPOutputStream(wire, new Hashtable(), !aBody, null);
		myFiles.processFile(aName, out, PluginTestSupport.request(aBody ? "GET" : "HEAD", "/web" + aName, aHeaders, new byte[0]), false, aBody);
		// Flushing moves the buffered reply into the byte array before it is read.
		out.flush();
		return new String(wire.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void fileIsServedWithItsTypeAndLinksUnderTheMount() throws Exception
	{
		String page = serve("/", new Hashtable<String, String>(), true);
		assertTrue(page, page.startsWith("HTTP/1.0 200 OK"));
		assertTrue(page, page.contains("\r\nContent-Type: text/html\r\n"));
		assertTrue(page, page.endsWith("\r\n\r\n<a href=\"/web/x.html\">x</a>"));

		String head = serve("/notes.txt", new Hashtable<String, String>(), false);
		// 11 is the byte length of the text file, reported even though HEAD sends no body.
		assertTrue(head, head.contains("\r\nContent-Type: text/plain\r\n") && head.contains("\r\nContent-Length: 11\r\n"));
		assertTrue(head, head.endsWith("\r\n\r\n"));
	}

	@Test
	public void pathsLeavingTheBaseGet404() throws Exception
	{
		// The path climbs out of the base and back into a folder of the same name, so it points at
		// a file that exists; leaving the base still gets 404.
		assertTrue(serve("/../" + myFolder.getRoot().getName() + "/notes.txt", new Hashtable<String, String>(), true).startsWith("HTTP/1.0 404 Not Found"));
	}

	@Test
	public void unchangedFileGets304() throws Exception
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		// An If-Modified-Since later than the file's modification time gets 304 with headers only.
		h.put("If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT");
		String reply = serve("/notes.txt", h, true);
		assertTrue(reply, reply.startsWith("HTTP/1.0 304 Not Modified") && reply.endsWith("\r\n\r\n"));
	}

	@Test
	public void compressedCopyGoesOnlyToClientsAcceptingGzip() throws Exception
	{
		Hashtable<String, String> gzip = new Hashtable<String, String>();
		gzip.put("Accept-Encoding", "gzip, deflate");
		// Only the request that accepts gzip gets the compressed copy; the other gets the plain
		// text.
		assertTrue(serve("/notes.txt", gzip, true).contains("\r\nContent-Encoding: gzip\r\n"));

		String plain = serve("/notes.txt", new Hashtable<String, String>(), true);
		assertFalse(plain, plain.contains("Content-Encoding"));
		assertTrue(plain, plain.endsWith("\r\n\r\nplain notes"));
	}
}
