package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the end-to-end tests share to run a realm: a loopback port, an installation-like data
 * folder, the realm in this JVM or as its own process, a session that waits for it, and programs
 * run through their main in a child JVM.
 */
public final class RealmTestSupport
{
    private RealmTestSupport()
    {
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * A data folder laid out as in an installation (<install>/server/<realm>/data): the realm
     * looks for its plugins and libraries relative to it, so they stay inside the temp folder.
     */
    public static File dataFolder(File root, String realm)
    {
        return new File(root, "server" + File.separator + realm + File.separator + "data");
    }

    /**
     * Starts a realm in this JVM (the server keeps its state in singletons: one per test class)
     */
    public static Server startRealm(File data, String realm, int port) throws Exception
    {
        System.setProperty("DATADIR", data.getAbsolutePath());
        System.setProperty("REALM", realm);
        System.setProperty("ADAPTER_0", "nsp://127.0.0.1:" + port);
        return new Server(false);
    }

    /**
     * Closes the session, stops the in-process realm and removes its folder tree
     */
    public static void stopRealm(nSession session, Server server, File root) throws Exception
    {
        try
        {
            if (session != null)
                nSessionFactory.close(session);
        }
        finally
        {
            if (server != null)
                server.stopServer();
            delete(root);
        }
    }

    /**
     * The session is retried until the realm's interface accepts it
     */
    public static nSession connect(int port, long waitMillis) throws Exception
    {
        return connect(port, fEnvironment.getUsername(), waitMillis);
    }

    /**
     * The session of the named user, retried until the realm's interface accepts it
     */
    public static nSession connect(int port, String user, long waitMillis) throws Exception
    {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true)
        {
            nSession session = nSessionFactory.create(new nSessionAttributes("nsp://127.0.0.1:" + port), user, null);
            try
            {
                session.init();
                return session;
            }
            catch (Exception e)
            {
                nSessionFactory.close(session);
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Runs the realm program as its own process, the way it is started from the command line;
     * the realm is named after the folder above its data folder
     */
    public static Process startRealmProcess(File data, int port) throws Exception
    {
        List<String> command = javaCommand();
        command.add("-DDATADIR=" + data.getAbsolutePath());
        command.add("-DREALM=" + data.getParentFile().getName());
        command.add("-DADAPTER_0=nsp://127.0.0.1:" + port);
        command.add(Server.class.getName());
        data.getParentFile().mkdirs();
        File log = new File(data.getParentFile(), "realm-" + System.nanoTime() + ".out");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (!new File(data, "RealmServer.lck").exists())
        {
            if (!process.isAlive())
                throw new AssertionError("realm exited during startup, see " + log);
            if (System.currentTimeMillis() >= deadline)
                throw new AssertionError("no lock file after 60 s, see " + log);
            Thread.sleep(200);
        }
        return process;
    }

    /**
     * Removes the lock file and waits for the realm to exit on its own; kills it if it does not
     */
    public static boolean stopRealmProcess(Process realm, File data) throws Exception
    {
        new File(data, "RealmServer.lck").delete();
        boolean exited = realm.waitFor(60, TimeUnit.SECONDS);
        if (!exited)
        {
            realm.destroyForcibly();
            realm.waitFor(10, TimeUnit.SECONDS);
        }
        return exited;
    }

    /**
     * Runs the realm program with arguments in a folder and returns what it printed
     */
    public static String runProgram(File folder, String... args) throws Exception
    {
        List<String> command = javaCommand();
        command.add("-DDATADIR=" + new File(folder, "data").getAbsolutePath());
        command.add(Server.class.getName());
        command.addAll(List.of(args));
        File log = new File(folder, "program-" + System.nanoTime() + ".out");
        Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(90, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new AssertionError("realm program " + args[0] + " did not finish");
        }
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs a main in a child JVM in a folder, as its command line does; returns its exit value and
     * what it printed
     */
    public static String[] runMain(File dir, List<String> props, String mainClass, String... args) throws Exception
    {
        List<String> command = javaCommand();
        command.addAll(props);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).directory(dir).start();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream())
        {
            in.transferTo(bos);
        }
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not end");
        }
        return new String[] {String.valueOf(process.exitValue()), bos.toString()};
    }

    /**
     * The java command of this JVM with the module options the product needs and this class path
     */
    public static List<String> javaCommand()
    {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath());
        for (String pkg : new String[] {"sun.security.x509", "sun.security.util", "sun.nio.ch", "jdk.internal.misc", "jdk.internal.ref"})
            command.add("--add-exports=java.base/" + pkg + "=ALL-UNNAMED");
        command.add("--add-opens=java.base/java.nio=ALL-UNNAMED");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        return command;
    }

    public static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
