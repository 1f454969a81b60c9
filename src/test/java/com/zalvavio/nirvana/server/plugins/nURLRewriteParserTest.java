/*
 * Checks how a parser created for the mount "app" rewrites links in served text. A quoted path
 * that starts with a slash gets "/app" put in front, in double or single quotes, whatever
 * attribute or expression holds it. Relative and scheme-qualified links stay as they are, and
 * every matching link in one string is handled.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The link rewriting the file and proxy plug-ins apply to text they serve under a mount.
 */
public class nURLRewriteParserTest
{
	private final nURLRewriteParser myParser = nURLRewriteParser.createParser("app");

	@Test
	public void rootLinksGetTheMountInFront()
	{
		assertEquals("<a href=\"/app/x/y.html\">y</a>", myParser.transform("<a href=\"/x/y.html\">y</a>"));
		assertEquals("<a href='/app/x.html'>x</a>", myParser.transform("<a href='/x.html'>x</a>"));
		assertEquals("<img src=\"/app/i.png\" alt=\"i\">", myParser.transform("<img src=\"/i.png\" alt=\"i\">"));
		assertEquals("<img src='/app/i.png'>", myParser.transform("<img src='/i.png'>"));
		// The rewrite also reaches a slash path inside a quoted script comparison, so it is not
		// limited to tag attributes.
		assertEquals("if(resURL==\"/app/r\")", myParser.transform("if(resURL==\"/r\")"));
	}

	@Test
	public void scriptLinksAreRewrittenOnce()
	{
		assertEquals("<script src=\"/app/s.js\"></script>", myParser.transform("<script src=\"/s.js\"></script>"));
		assertEquals("<script src='/app/s.js'></script>", myParser.transform("<script src='/s.js'></script>"));
	}

	@Test
	public void relativeAndAbsoluteLinksAreLeftAlone()
	{
		String page = "<a href=\"x.html\">x</a><a href=\"http://h/y\">y</a><img src=\"i.png\">";
		assertEquals(page, myParser.transform(page));
	}

	@Test
	public void eachLinkOfAPageIsRewritten()
	{
		assertEquals("<link href=\"/app/a.css\"><p>t</p><img src=\"/app/b.png\">",
				myParser.transform("<link href=\"/a.css\"><p>t</p><img src=\"/b.png\">"));
	}
}
