/*
 * Serialises an event dictionary and a header with JSONConverter.toJSON and checks the ASCII text
 * for the written arrays and an escaped quote.
 */
package com.zalvavio.nirvana.server.webSockets.representation;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.nHeader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class JSONConverterTest
{
	@Test
	public void emptyAndCharArraysInADictionaryAreWritten()
	{
		fEventDictionary dic = new fEventDictionary();
		dic.put("none", new int[0]);
		dic.put("letters", new char[] { 'a', 'b' });
		String json = new String(JSONConverter.toJSON(dic, true), StandardCharsets.US_ASCII);
		// An empty int array must still appear, with an empty value list.
		assertTrue(json, json.contains("\"none\":[-1,4,[]]"));
		assertTrue(json, json.contains("\"letters\":[-1,6,[\"a\",\"b\"]]"));
	}

	@Test
	public void quoteInAHeaderValueIsEscaped()
	{
		nHeader hdr = new nHeader();
		hdr.setPubHost("say \"hi\"".getBytes(StandardCharsets.US_ASCII));
		String json = new String(JSONConverter.toJSON(hdr, true), StandardCharsets.US_ASCII);
		// Each quote in the header bytes must come out as backslash-quote.
		assertTrue(json, json.contains("\"pubHost\":\"say \\\"hi\\\"\""));
	}
}
