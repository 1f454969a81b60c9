/*
 * Checks the extension-to-MIME-type lookup: the built-in table, a user mime.types file that
 * replaces it, and the fallback to the built-in table when that file is absent. Lookups ignore the
 * case of the extension, and unknown extensions give null.
 */
package com.zalvavio.nirvana.server.plugins;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The file-extension to MIME type lookup the file and servlet plug-ins use.
 */
public class nMimeTypesTest
{
	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	@Test
	public void builtInTableKnowsCommonTypesInAnyCase()
	{
		nMimeTypes types = new nMimeTypes();
		assertEquals("text/html", types.get("html"));
		assertEquals("image/png", types.get("PNG"));
		assertEquals("text/plain", types.get("txt"));
		assertNull(types.get("unknownext"));
	}

	@Test
	public void userFileMapsEachExtensionOfALine() throws Exception
	{
		File f = myFolder.newFile("mime.types");
		// The file holds a comment line, a blank line, a type with two extensions split by a tab
		// and two spaces, and a one-extension line. Comments and blank lines must be skipped, and
		// any run of whitespace must split the fields.
		Files.write(f.toPath(), ("# comment line\n\ntext/x-Custom\tcus  cst\nimage/svg+xml svg\n").getBytes(StandardCharsets.US_ASCII));
		nMimeTypes types = new nMimeTypes(f.getAbsolutePath());
		// The type is stored in lower case: "text/x-Custom" comes back as "text/x-custom".
		assertEquals("text/x-custom", types.get("cus"));
		assertEquals("text/x-custom", types.get("CST"));
		assertEquals("image/svg+xml", types.get("svg"));
		// a user file replaces the built-in table
		assertNull(types.get("html"));
	}

	@Test
	public void missingUserFileFallsBackToTheBuiltInTable() throws Exception
	{
		// The path names a file that is never created.
		nMimeTypes types = new nMimeTypes(new File(myFolder.getRoot(), "absent").getAbsolutePath());
		assertEquals("text/html", types.get("htm"));
	}
}
