/*
 * Writes ProxyForwardRules.cfg under RealmSpecific in a temporary data directory and builds a
 * ClientAcceptHandler. It reads the handler's private "props" map by reflection to see which
 * forwarding rules loaded. One test shows keys without "@" are skipped while "user@host" keys load
 * with their target. The other rewrites the file and calls the private reloadProps to show a
 * removed rule disappears.
 */
package com.zalvavio.nirvana.server.proxyHandler;

import static org.junit.Assert.assertEquals;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.nAdmin.nForwardUserConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The forwarding rules the handler loads from the realm's ProxyForwardRules.cfg.
 */
public class ClientAcceptHandlerTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	private File rules(String aText) throws Exception
	{
		// The rules file lives in RealmSpecific under the data directory. The data directory must
		// be set before the handler is constructed.
		File specific = new File(myFolder.getRoot(), "RealmSpecific");
		specific.mkdirs();
		fEnvironment.setDataDir(myFolder.getRoot().getAbsolutePath());
		// The rules are written as ISO-8859-1 bytes.
		return Files.write(new File(specific, "ProxyForwardRules.cfg").toPath(), aText.getBytes(StandardCharsets.ISO_8859_1)).toFile();
	}

	private static Map<?, ?> loaded(ClientAcceptHandler aHandler) throws Exception
	{
		// Reflection reads the private field by name, so renaming "props" breaks both tests.
		Field props = ClientAcceptHandler.class.getDeclaredField("props");
		props.setAccessible(true);
		return (Map<?, ?>) props.get(aHandler);
	}

	@Test
	public void ruleWithoutAtIsSkippedAndTheOthersLoad() throws Exception
	{
		// Of the four lines, "a" and "c" have no "@", so only "b@*" and "*@*" load, giving size 2.
		rules("a=realmA\nb@*=realmB\n*@*=local\nc=realmC\n");
		Map<?, ?> props = loaded(new ClientAcceptHandler());
		assertEquals(2, props.size());
		assertEquals("realmB", ((nForwardUserConfig) props.get("b@*")).getForwarded());
	}

	@Test
	public void ruleRemovedFromTheFileNoLongerApplies() throws Exception
	{
		rules("b@*=realmB\n*@*=local\n");
		ClientAcceptHandler handler = new ClientAcceptHandler();
		// The file changes after construction, so only the reflective reloadProps call can pick up
		// the removal.
		rules("*@*=local\n");
		Method reload = ClientAcceptHandler.class.getDeclaredMethod("reloadProps");
		reload.setAccessible(true);
		reload.invoke(handler);
		// Only the "*@*" key remains after the reload.
		assertEquals("[*@*]", loaded(handler).keySet().toString());
	}
}
