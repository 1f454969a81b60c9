package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The session registry of nSessionFactory, with sessions that never reach a realm.
 */
public class nSessionFactoryTest
{
    /**
     * One thread multiplexes directly on a session while another multiplexes by the same
     * attributes: the direct one is held at the registry, the other finds the session there.
     */
    @Test
    public void multiplexingByAttributesAndDirectlyAtOnceDoesNotDeadlock() throws Exception
    {
        final nSession parent = new nSession(new nSessionAttributes("nsp://127.0.0.1:1"), null, "tester", null);
        parent.myConnection = new nSessionTest.RecordingConnection();
        Field field = nSessionFactory.class.getDeclaredField("sessionList");
        field.setAccessible(true);
        final Vector<?> sessionList = (Vector<?>) field.get(null);
        List<Object> before = new ArrayList<Object>(sessionList);
        nSessionFactory.recordSession(parent);

        final Thread direct = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    nSessionFactory.createMultiplexed(parent);
                }
                catch (Exception e)
                {
                }
            }
        });
        Thread byAttributes = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Holding the registry, the direct call can only wait at it; then multiplex by
                    // attributes, which finds the parent and locks it.
                    synchronized (sessionList)
                    {
                        direct.start();
                        while (direct.getState() != Thread.State.BLOCKED)
                        {
                            Thread.sleep(1);
                        }
                        nSessionFactory.createMultiplexed(parent.getAttributes());
                    }
                }
                catch (Exception e)
                {
                }
            }
        });
        direct.setDaemon(true);
        byAttributes.setDaemon(true);
        byAttributes.start();
        byAttributes.join(5000);
        direct.join(5000);
        try
        {
            assertFalse("multiplexing by attributes never returned", byAttributes.isAlive());
            assertFalse("multiplexing directly never returned", direct.isAlive());
        }
        finally
        {
            if (!byAttributes.isAlive())
            {
                sessionList.retainAll(before);
            }
        }
    }

    /**
     * With multiplexing disabled, a session asked for as a multiplexed one gets the credentials
     * given, or the parent's when none are given, as a multiplexed one does.
     */
    @Test
    public void withoutMultiplexingTheNewSessionKeepsTheAskedCredentials() throws Exception
    {
        Field enabled = nSessionFactory.class.getDeclaredField("sEnableMultiplexedSessions");
        enabled.setAccessible(true);
        Field field = nSessionFactory.class.getDeclaredField("sessionList");
        field.setAccessible(true);
        Vector<?> sessionList = (Vector<?>) field.get(null);
        List<Object> before = new ArrayList<Object>(sessionList);
        nSession parent = new nSession(new nSessionAttributes("nsp://127.0.0.1:1"), null, "alice", "pw1");
        Object was = enabled.get(null);
        enabled.set(null, false);
        try
        {
            nSession asked = nSessionFactory.createMultiplexed(parent, "bob", "pw2");
            assertEquals("bob", asked.myUsername);
            assertEquals("pw2", asked.myPassword);
            nSession inherited = nSessionFactory.createMultiplexed(parent);
            assertEquals("alice", inherited.myUsername);
            assertEquals("pw1", inherited.myPassword);
        }
        finally
        {
            enabled.set(null, was);
            sessionList.retainAll(before);
        }
    }

    /**
     * Loaded where a security manager refuses access to the properties (an applet sandbox), the
     * class sees it is sandboxed before it reads its own settings, and loads.
     */
    @Test
    public void loadsInASandboxWithoutReadingItsSettings() throws Exception
    {
        URL classes = nSessionFactory.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader());
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkPropertiesAccess()
            {
                throw new SecurityException("sandbox");
            }

            @Override
            public void checkPropertyAccess(String key)
            {
                if (key.equals("WriteHandler") || key.equals("EnableMultiplexed"))
                {
                    throw new SecurityException("sandbox: " + key);
                }
            }
        });
        try
        {
            Class.forName(nSessionFactory.class.getName(), true, fresh);
        }
        finally
        {
            System.setSecurityManager(null);
        }
    }
}
