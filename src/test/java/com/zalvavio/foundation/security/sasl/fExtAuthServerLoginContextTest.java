/*
 * Drives the server side of an external-authentication login with streams held in memory.
 * clientSends builds what the client writes, a Java-serialized object wrapped as one byte array in
 * an event stream, and answerSent reads the boolean the server writes back. One scenario sends
 * real credentials and gets true with the user name in lower case. The other sends an object of
 * another class and gets an InvalidClassException with false written back.
 */
package com.zalvavio.foundation.security.sasl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.Test;

/**
 * The server side of a JAAS login: the client sends its credentials serialized in a byte array
 * (JaasHelper), the server answers with a boolean. Authentication is not enabled here, so any
 * credentials that can be read log in.
 */
public class fExtAuthServerLoginContextTest
{
    /** What JaasHelper's client message sends: the object serialized, in a byte array */
    private static fEventInputStream clientSends(Object aCredentials) throws Exception
    {
        // Java serialization first, so the server receives the same bytes ObjectOutputStream gives
        // for the credentials object.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(aCredentials);
        oos.close();
        ByteArrayOutputStream clientBytes = new ByteArrayOutputStream();
        fEventOutputStream client = new fEventOutputStream(clientBytes);
        // The serialized form goes out as one byte array, which is how the login context reads the
        // client's message.
        client.writeByteArray(baos.toByteArray());
        client.flush();
        return new fEventInputStream(new ByteArrayInputStream(clientBytes.toByteArray()));
    }

    private static boolean answerSent(ByteArrayOutputStream aServerBytes) throws Exception
    {
        // Reads only the first value the server wrote, the boolean answer.
        return new fEventInputStream(new ByteArrayInputStream(aServerBytes.toByteArray())).readBoolean();
    }

    @Test
    public void credentialsAsTheClientSendsThemLogIn() throws Exception
    {
        // The three constructor arguments are left null; only the user name and password are set
        // before sending.
        fSaslClientLoginModule.SaslCredentials creds = new fSaslClientLoginModule.SaslCredentials(null, null, null);
        creds.setUserName("Alice");
        creds.setPassword("secret".toCharArray());
        fExtAuthServerLoginContext ctx = new fExtAuthServerLoginContext();
        ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();

        // No connection is passed; the login reads credentials from the client stream and writes
        // its answer to the server stream.
        ctx.login(null, clientSends(creds), new fEventOutputStream(serverBytes));

        assertTrue(answerSent(serverBytes));
        // The user is sent as Alice and comes back as alice, so the subject's user name is
        // lower-cased.
        assertEquals("alice", ctx.getSubject().getUser());
    }

    @Test
    public void anObjectOfAnotherClassIsRefusedUnread() throws Exception
    {
        fExtAuthServerLoginContext ctx = new fExtAuthServerLoginContext();
        ByteArrayOutputStream serverBytes = new ByteArrayOutputStream();
        try
        {
            // A Date is a serializable object of a class other than the credentials class, so the
            // login throws InvalidClassException.
            ctx.login(null, clientSends(new Date(0)), new fEventOutputStream(serverBytes));
            fail("a login sending a Date was accepted");
        }
        catch (InvalidClassException expected)
        {
        }
        // The false answer is written before the exception leaves login; if nothing had been
        // written, reading the boolean would fail instead.
        assertFalse(answerSent(serverBytes));
    }
}
