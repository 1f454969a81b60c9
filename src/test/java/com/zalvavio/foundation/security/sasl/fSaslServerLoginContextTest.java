/*
 * Runs SASL PLAIN logins against a plain-text user file, with authentication enabled through
 * system properties. Before any test, loadWithDirectoryAuthentication writes a one-user file, sets
 * the properties and builds a class loader over the test class path whose parent is the platform
 * loader. Each test calls run with the name of a static method of Scenarios, and run loads that
 * class through the new loader so the settings are read fresh there. Each scenario builds the
 * client's bytes in memory, feeds them to fSaslServerLoginContext or its static response check,
 * and inspects the state byte, subject or exception that comes back. restore puts the original
 * properties back and closes the loader.
 */
package com.zalvavio.foundation.security.sasl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.softwareag.security.jaas.login.SagCredentials;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server side of a SASL PLAIN login against a plain-text user directory, as a realm
 * configured with authentication enabled runs it.
 * <p>
 * The authentication settings are read once, into static finals, when the classes load. So the
 * scenarios run in classes loaded afresh by a class loader of their own, and the settings leave
 * no trace in the rest of the JVM.
 */
public class fSaslServerLoginContextTest
{
    /**
     * A full copy of the system properties taken before the auth settings are set, so restore can
     * put back exactly what was there.
     */
    private static Properties sSavedProperties;
    /**
     * Shared by every test: all scenarios run in classes loaded once by this loader, after the
     * properties below were set.
     */
    private static URLClassLoader sLoader;

    @BeforeClass
    public static void loadWithDirectoryAuthentication() throws Exception
    {
        // The user file holds a single user, alice, whose password is secret, written in the form
        // the plain-text adapter reads.
        File users = File.createTempFile("f6-plainrepo", ".txt");
        users.deleteOnExit();
        FileWriter w = new FileWriter(users);
        w.write("alice: PASSWORD$secret\n");
        w.close();
        sSavedProperties = (Properties) System.getProperties().clone();
        // These properties must be in place before sLoader loads any class, since the settings are
        // read into static finals when the classes load.
        System.setProperty("Nirvana.auth.enabled", "Y");
        System.setProperty("Nirvana.directory.provider", "com.zalvavio.foundation.security.auth.fPlaintextFileAdapter");
        System.setProperty("Nirvana.auth.filedirectory.path", users.getAbsolutePath());
        System.setProperty("Nirvana.auth.minreloadtime", "0");

        // Each class path entry becomes a URL so the new loader can find the same classes the test
        // itself was loaded from.
        List<URL> urls = new ArrayList<URL>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            urls.add(new File(p).toURI().toURL());
        }
        // With the platform loader as parent, class path classes are not delegated to the
        // application loader that already holds them, so this loader defines its own copies and
        // their static settings start from the properties above.
        sLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    @AfterClass
    public static void restore() throws Exception
    {
        // Restoring the saved copy also removes the four auth properties set before the tests.
        System.setProperties(sSavedProperties);
        sLoader.close();
    }

    private static void run(String aScenario) throws Throwable
    {
        // The directory loads its adapter through the context class loader
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(sLoader);
        try
        {
            // Loading Scenarios by name through sLoader gives a class distinct from the Scenarios
            // nested here; the named scenario is a public static method with no arguments.
            sLoader.loadClass(Scenarios.class.getName()).getMethod(aScenario).invoke(null);
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper so a failed assertion or a login exception reaches
            // JUnit as itself.
            throw e.getCause();
        }
        finally
        {
            // Restored in finally so later code on this thread does not keep the isolated loader
            // after a scenario fails.
            Thread.currentThread().setContextClassLoader(saved);
        }
    }

    @Test
    public void plainLoginWithTheRightPasswordGivesTheUsersSubject() throws Throwable
    {
        run("rightPassword");
    }

    @Test
    public void plainLoginWithAWrongPasswordIsRefused() throws Throwable
    {
        run("wrongPassword");
    }

    @Test
    public void protocolPluginCredentialsAreFilledAndAnotherAuthorisationIdIsRefused() throws Throwable
    {
        run("pluginCredentials");
    }

    @Test
    public void plainLoginWithNoResponseIsRefusedWithTheFailState() throws Throwable
    {
        run("noResponse");
    }

    @Test
    public void userFileRestoredWithItsOldTimeIsReadAgain() throws Throwable
    {
        run("restoredUserFile");
    }

    /** Runs inside the isolated class loader */
    public static class Scenarios
    {
        private static byte[] plain(String anAuthzId, String aUser, String aPassword)
        {
            // Fields are separated by NUL and a null authorisation id becomes empty; for example
            // plain(null, "alice", "secret") gives a NUL, alice, a NUL, then secret, 13 bytes in
            // all.
            return ((anAuthzId == null ? "" : anAuthzId) + "\0" + aUser + "\0" + aPassword).getBytes();
        }

        /** The client's side of a PLAIN login: the mechanism, then the one response (none when null) */
        private static fEventInputStream clientSends(byte[] aResponse) throws Exception
        {
            ByteArrayOutputStream clientBytes = new ByteArrayOutputStream();
            fEventOutputStream client = new fEventOutputStream(clientBytes);
            client.writeString("PLAIN");
            // The flag tells the server whether a response follows; with no response the stream
            // ends after it.
            client.writeBoolean(aResponse != null);
            if (aResponse != null) client.writeByteArray(aResponse);
            client.flush();
            return new fEventInputStream(new ByteArrayInputStream(clientBytes.toByteArray()));
        }

        /** The state byte the server sent back first */
        private static byte stateSent(ByteArrayOutputStream aServerBytes) throws Exception
        {
            // Reads only the first byte the server wrote, the state, and ignores anything after
            // it.
            return new fEventInputStream(new ByteArrayInputStream(aServerBytes.toByteArray())).readByte();
        }

        public static void rightPassword() throws Exception
        {
            // Confirms the properties took effect inside the isolated classes; without this a pass
            // could come from authentication being off.
            assertTrue(fAuthentication.isEnabledDirectory());
            fSaslServerLoginContext ctx = new fSaslServerLoginContext();
            ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();

            ctx.login(null, clientSends(plain(null, "alice", "secret")), new fEventOutputStream(serverBytes));

            assertEquals(Message.STATUS_PASS, stateSent(serverBytes));
            fSubject subject = ctx.getSubject();
            assertEquals("alice", subject.getUser());
            // No connection is passed, yet the subject's host comes back as localhost.
            assertEquals("localhost", subject.getHost());
        }

        public static void wrongPassword() throws Exception
        {
            fSaslServerLoginContext ctx = new fSaslServerLoginContext();
            ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();
            try
            {
                ctx.login(null, clientSends(plain(null, "alice", "guess")), new fEventOutputStream(serverBytes));
                fail("a wrong password was accepted");
            }
            catch (fAuthenticationException expected)
            {
            }
            // The fail state is written before the exception leaves login, and no subject is kept
            // afterwards.
            assertEquals(Message.STATUS_FAIL, stateSent(serverBytes));
            assertNull(ctx.getSubject());
        }

        public static void noResponse() throws Exception
        {
            fSaslServerLoginContext ctx = new fSaslServerLoginContext();
            ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();
            try
            {
                // With no response sent, the login is refused in the same way as a wrong password.
                ctx.login(null, clientSends(null), new fEventOutputStream(serverBytes));
                fail("a login without a response was accepted");
            }
            catch (fAuthenticationException expected)
            {
            }
            assertEquals(Message.STATUS_FAIL, stateSent(serverBytes));
        }

        public static void restoredUserFile() throws Exception
        {
            File users = new File(System.getProperty("Nirvana.auth.filedirectory.path"));
            // The first login loads the user file; its modification time at that point is kept to
            // restore it later.
            assertEquals("alice", fSaslServerLoginContext.processSaslPlainResponse(plain(null, "alice", "secret")));
            long loaded = users.lastModified();
            byte[] content = Files.readAllBytes(users.toPath());
            // With the file gone the same credentials are refused, so the directory has looked at
            // the file again.
            assertTrue(users.delete());
            try
            {
                fSaslServerLoginContext.processSaslPlainResponse(plain(null, "alice", "secret"));
                fail("a user of a deleted file was accepted");
            }
            catch (fAuthenticationException expected)
            {
            }

            Files.write(users.toPath(), content);
            // The file comes back with the time it had when it was first loaded, so the last login
            // shows the directory rereads a file whose time is no later than that of its earlier
            // load.
            users.setLastModified(loaded);

            assertEquals("alice", fSaslServerLoginContext.processSaslPlainResponse(plain(null, "alice", "secret")));
        }

        public static void pluginCredentials() throws Exception
        {
            SagCredentials creds = new SagCredentials();
            // The credentials object passed in is filled with the authenticated user's name as
            // well as that name being returned.
            assertEquals("alice", fSaslServerLoginContext.processSaslPlainResponse(plain(null, "alice", "secret"), creds));
            assertEquals("alice", creds.getUserName());

            try
            {
                // An authorisation id, bob, that differs from the user who authenticated, alice,
                // is refused with fAuthenticationException.
                fSaslServerLoginContext.processSaslPlainResponse(plain("bob", "alice", "secret"), new SagCredentials());
                fail("acting as another user was accepted");
            }
            catch (fAuthenticationException expected)
            {
            }
        }
    }
}
