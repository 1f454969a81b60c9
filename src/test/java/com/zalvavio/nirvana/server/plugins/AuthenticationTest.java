/*
 * Exercises the Authentication plug-in module against a user file kept in a temporary folder.
 * authentication() saves two users, one of them in an admins group, and builds the module from a
 * configuration pointing at that file. Each test then passes isValid() a request from
 * PluginTestSupport and an nHTTPOutputStream over a byte buffer, and reads what was written. An
 * accepted request writes nothing until flush, while a refused one writes a 401 challenge and
 * throws. The last test runs main() to copy users from one file to another.
 */
package com.zalvavio.nirvana.server.plugins;

import com.zalvavio.foundation.authentication.fAuthenticator;
import com.zalvavio.foundation.authentication.fAuthenticatorFactory;
import com.zalvavio.foundation.authentication.fGroup;
import com.zalvavio.foundation.authentication.fUser;
import com.zalvavio.nirvana.server.plugins.modules.Authentication;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Checking a plug-in request's Basic credentials against a user file.
 */
public class AuthenticationTest
{
	@Rule
	public TemporaryFolder myFolder = new TemporaryFolder();

	/**
	 * Runs once, before the first test touches the plug-in classes.
	 */
	@BeforeClass
	public static void environment() throws Exception
	{
		PluginTestSupport.environment();
	}

	private Authentication authentication(String aGroupNames) throws Exception
	{
		return authentication(aGroupNames, null);
	}

	/**
	 * The user file is rewritten on every call, so each test starts from the same two users; group
	 * and role names reach the configuration only when they are non-null.
	 */
	private Authentication authentication(String aGroupNames, String aRoleNames) throws Exception
	{
		File users = new File(myFolder.getRoot(), "users.txt");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("UserFile", users.getAbsolutePath());
		fAuthenticator store = fAuthenticatorFactory.getInstance().getAuthenticator(params);
		fGroup admins = store.addGroup(1, "admins", "administrators");
		store.addUser("bob", "plain user", "secret", null);
		store.addUser("ann", "administrator", "annpw", admins);
		store.saveState();

		Hashtable<String, String> conf = new Hashtable<String, String>();
		// The module finds the user file through AuthParameters, a key=value string, not through a
		// UserFile entry of its own.
		conf.put("AuthParameters", "UserFile=" + users.getAbsolutePath());
		conf.put("Security Realm", "plugins");
		if (aGroupNames != null)
			conf.put("GroupNames", aGroupNames);
		if (aRoleNames != null)
			conf.put("RoleNames", aRoleNames);
		return Authentication.createInstance(conf);
	}

	private static Hashtable<String, String> basic(String aUser, String aPassword)
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		// User and password are joined by a colon, UTF-8 encoded, then Base64 encoded; a user ann
		// with password pw sends the encoding of ann:pw.
		h.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((aUser + ":" + aPassword).getBytes(StandardCharsets.UTF_8)));
		return h;
	}

	@Test
	public void validCredentialsAreAccepted() throws Exception
	{
		Authentication auth = authentication(null);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		nHTTPInputStream in = PluginTestSupport.request("GET", "/files/a.html", basic("bob", "secret"), new byte[0]);
		nHTTPOutputStream out = new nHTTPOutputStream(wire, new Hashtable(), false, null);
		assertTrue(auth.isValid(in, out, "/files/"));
		assertEquals("bob", in.getUsername());
		// Nothing is on the wire yet; the Set-Cookie naming the user shows up only after flush,
		// with its Path taken from the third argument to isValid.
		assertEquals("nothing is sent for an accepted request", 0, wire.size());
		out.flush();
		assertTrue(wire.toString("ISO-8859-1").contains("Set-Cookie: AUTHUSER=bob; Path=/files/"));
	}

	@Test
	public void missingOrWrongCredentialsGetA401Challenge() throws Exception
	{
		Authentication auth = authentication(null);
		// Three requests: one with no Authorization header, one from a known user with a wrong
		// password, and one from an unknown user.
		Hashtable[] requests = { new Hashtable<String, String>(), basic("bob", "wrong"), basic("nobody", "secret") };
		for (Hashtable headers : requests)
		{
			ByteArrayOutputStream wire = new ByteArrayOutputStream();
			nHTTPInputStream in = PluginTestSupport.request("GET", "/files/a.html", headers, new byte[0]);
			nHTTPOutputStream out = new nHTTPOutputStream(wire, new Hashtable(), false, null);
			try
			{
				auth.isValid(in, out, "/files/");
				// fail throws AssertionError, which is an Error, so the catch (Exception) below
				// does not swallow it and an accepted request still fails the test.
				fail("accepted " + headers);
			}
			catch (Exception expected)
			{
				// the refusal is thrown once the challenge is sent
			}
			String sent = wire.toString("ISO-8859-1");
			assertTrue(sent, sent.startsWith("HTTP/1.0 401 Unauthorized\r\n"));
			assertTrue(sent, sent.contains("\r\nWWW-Authenticate: Basic realm=plugins\r\n"));
		}
	}

	@Test
	public void configuredGroupsLimitWhoGetsIn() throws Exception
	{
		// With GroupNames set to admins, only the group member gets in; the other user is refused
		// even though the password is right.
		Authentication auth = authentication("admins");
		nHTTPOutputStream out = new nHTTPOutputStream(new ByteArrayOutputStream(), new Hashtable(), false, null);
		assertTrue(auth.isValid(PluginTestSupport.request("GET", "/files/", basic("ann", "annpw"), new byte[0]), out, "/files/"));
		try
		{
			auth.isValid(PluginTestSupport.request("GET", "/files/", basic("bob", "secret"), new byte[0]),
					new nHTTPOutputStream(new ByteArrayOutputStream(), new Hashtable(), false, null), "/files/");
			fail("a user outside the configured groups was let in");
		}
		catch (Exception expected)
		{
		}
	}

	@Test
	public void credentialsWithoutAColonGetA401Challenge() throws Exception
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		// A bare user name with no colon, so there is no password part to split off.
		headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob".getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		try
		{
			authentication(null).isValid(PluginTestSupport.request("GET", "/files/", headers, new byte[0]),
					new nHTTPOutputStream(wire, new Hashtable(), false, null), "/files/");
			fail("accepted");
		}
		catch (Exception expected)
		{
		}
		assertTrue(wire.toString("ISO-8859-1"), wire.toString("ISO-8859-1").startsWith("HTTP/1.0 401 Unauthorized\r\n"));
	}

	@Test
	public void roleNameThatIsNoPermissionLeavesGroupMembersIn() throws Exception
	{
		// The assertion shows that a role matching no permission does not stop the group check
		// from admitting its member.
		Authentication auth = authentication("admins", "nosuchrole");
		nHTTPOutputStream out = new nHTTPOutputStream(new ByteArrayOutputStream(), new Hashtable(), false, null);
		assertTrue(auth.isValid(PluginTestSupport.request("GET", "/files/", basic("ann", "annpw"), new byte[0]), out, "/files/"));
	}

	@Test
	public void mainCopiesUsersGivingGroupMembersTheGroupsPermissionAndHome() throws Exception
	{
		fAuthenticator from = store("from.txt");
		from.addUser("ann", "administrator", "annpw", from.addGroup(1, "Admin", "administrators"));
		from.addUser("bob", "plain user", "secret", null);
		from.saveState();
		// The arguments are the source properties, the target properties and a home id; group
		// members get that home and permission bit 4, while a user in no group gets no home.
		Authentication.main(new String[] { properties("from"), properties("to"), "/home/x" });

		fAuthenticator copy = store("to.txt");
		fUser ann = copy.getUser("ann");
		assertEquals("/home/x", ann.getHomeId());
		assertTrue(ann.getPermissions().get(4));
		assertEquals(null, copy.getUser("bob").getHomeId());
	}

	private fAuthenticator store(String aFile) throws Exception
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("UserFile", new File(myFolder.getRoot(), aFile).getAbsolutePath());
		return fAuthenticatorFactory.getInstance().getAuthenticator(params);
	}

	/**
	 * A properties file as Authentication.main reads, naming the user file aName.txt
	 */
	private String properties(String aName) throws Exception
	{
		File props = new File(myFolder.getRoot(), aName + ".properties");
		String users = new File(myFolder.getRoot(), aName + ".txt").getAbsolutePath();
		// The backslash keeps the space inside the key, since the properties format ends a key at
		// an unescaped space.
		Files.write(props.toPath(), ("AuthParameters=UserFile=" + users + "\nSecurity\\ Realm=plugins\n").getBytes(StandardCharsets.ISO_8859_1));
		return props.getAbsolutePath();
	}
}
