/*
 * Routes socket, URL, SSL, buffer, thread-parking and crypto services through static delegates
 * whose implementations are chosen by the running JVM. getVersion maps the java.version and vendor
 * properties to a package suffix such as "v1_7" or "ibm". Each loader builds a class name from
 * that suffix, creates the instance by reflection and stores it in a shared static field. Until
 * setupEnvironment runs, socket, URL handler and thread-wait calls use default implementations,
 * while the SSL context factory and crypto support stay null. The HTTP settings factory and the
 * buffer manager are loaded lazily on first request instead.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandlerFactory;
import com.zalvavio.foundation.drivers.proxy.fProxyConnectFactory;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * This is a helper factory which provides the glue code between the interfaces and the particular JVM code.
 */
public class fJDKHelper {

    public static long sNanoMultiplier = 1000 * 1000;


    /**
     * Prefixes matched against java.version by getVersion; "ibm" is also returned directly for IBM
     * vendors.
     */
    private static String[] sSupported = new String[]{
        "1.5", "1.6", "1.7", "1.8", "ibm"
    };
    /**
     * Turned into the suffix "v1_6" whenever the real version is unsupported or its helper classes
     * cannot be found.
     */
    private static final String sDefaultVersion = "1.6";

    /**
     * Replaced by setupEnvironment with a JVM-specific factory when one loads, and reset to the
     * default by getURLHandler after a non-IO failure.
     */
    private static fURLHandlerFactory myURLHandlerFactory = new fDefaultHandlerFactory();
    /**
     * Target of every socket and server driver call; loadSocketHelper swaps it for the
     * JVM-specific helper.
     */
    private static fSocketHelperInt mySocketHelper = new fDefaultSocketHelper();

    /**
     * Stays null until setupEnvironment runs loadSSLContextFactory, so getSSLContextFactory
     * returns null before then.
     */
    private static fSSLContextFactory mySSLFactory = null;

    // Loaded lazily on first use
    private static fHTTPSettingsFactory myFactory;
    /**
     * Set at the start of loadFactory, so the lookup of myFactory is attempted at most once, even
     * when it leaves myFactory null.
     */
    private static boolean hasDoneInit = false;
    /**
     * getBufferManagement treats an instance of this default class as the sign that the
     * JVM-specific manager has not been loaded yet.
     */
    private static fBufferManagement myBufferManagement = new fDefaultBufferManager();
    /**
     * Used by park and unpark until loadDelayObject installs a JVM-specific implementation.
     */
    private static fThreadWait myThreadWait = new fDefaultThreadWait();

    /**
     * Null unless loadCryptSupport finds a matching class, so callers of getCryptoSupport must
     * handle null.
     */
    private static fCryptoSupportInt myCryptoSupport = null;

    public static fThreadWait getThreadWaiter()
    {
        return myThreadWait;
    }

    public static void park(long time)
    {
        // Delegates to whichever fThreadWait is current, so behaviour changes once
        // setupEnvironment has replaced the default.
        myThreadWait.park(time);
    }

    public static void unpark(Thread t)
    {
        myThreadWait.unpark(t);
    }
    public static void unpark(fThread t)
    {
        myThreadWait.unpark(t);
    }

    public static fCryptoSupportInt getCryptoSupport()
    {
        return myCryptoSupport;
    }

    /**
     * Get the URL Handler for the given URL
     * @param url this is the url to be searched for
     * @param sslsf the SSL socket factory to use
     * @return a URL Handler object
     * @throws IOException
     */
    public static fURLHandler getURLHandler(URL url, SSLSocketFactory sslsf)
        throws IOException
    {
        try
        {
            return myURLHandlerFactory.getHandler(new fURL(url), sslsf);
        }
        catch (Throwable t)
        {
            // An IOException passes through unchanged. Any other failure from a JVM-specific
            // factory makes the default factory permanent and retries once. If the default factory
            // itself fails, the error is logged as fatal and wrapped in a new IOException.
            if ( t instanceof IOException)
                throw (IOException) t;   
            else if (myURLHandlerFactory instanceof fDefaultHandlerFactory == false)
            {
                // Assigning the field means later calls also skip the failing factory; an
                // exception from the retry reaches the caller directly.
                myURLHandlerFactory = new fDefaultHandlerFactory();
                return myURLHandlerFactory.getHandler(new fURL(url), sslsf);
            }
            else
            {
                fLogger.println(fLogger.sFatal, t);
                throw new IOException("Unable to create URL handler classes");
            }
        }
    }

    public static fCertGenerator getCertGenerator()
    {
        String version = getVersion();
        if (version == null)               // Just use 1.5 if null
            version = "v1_5";

        String className = null;
        try
        {
            // For the suffix "v1_7" this names
            // com.zalvavio.foundation.drivers.jdk.v1_7.fCertGeneratorImpl. An instance that is not
            // an fCertGenerator falls through to the final return null.
            className = "com.zalvavio.foundation.drivers.jdk." + version + ".fCertGeneratorImpl";
            Class cls = Class.forName(className);
            if (cls != null)
            {
                Object o = cls.newInstance();
                if (o instanceof fCertGenerator)
                {
                    try
                    {
                        fLogger.println(fLogger.sInformative, "Loading certificate generator helper for " + version);
                        return (fCertGenerator) o;
                    }
                    catch (Throwable t)
                    {
                        fLogger.println(fLogger.sInformative, "Unable to load certificate helper for JDK " + version + ", Exception follows ");
                        fLogger.println(fLogger.sInformative, t);
                    }
                }
            }
            else
            {
                fLogger.println(fLogger.sAudit, "Unable to locate Environment Helper for JDK version " + version);
                return null;
            }

        }
        catch (Exception t)
        {
            // A missing class or a failed instantiation is logged and yields null rather than an
            // exception.
            fLogger.println(fLogger.sFailure, "Error while loading and instantiating class " + className);
            fLogger.println(fLogger.sFailure, t);
            return null;
        }
        return null;
    }

    /**
     * Sets up all the environment variables
     *
     * @return true
     */
    public static boolean setupEnvironment()
    {
        // Each loader sits in its own try block, so a failure in one is logged and the later
        // loaders still run.
        String version = getVersion();

        try
        {
            // Runs the JVM's fInitialSetup hook when the fURLHelper class implements it.
            loadURLHelper(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate Environment Helper for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        try
        {
            loadURLFactory(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate URL Handler for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        try
        {
            loadSSLContextFactory(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate SSL Context Handler for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        try
        {
            loadSocketHelper(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate Socket Helper for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        try
        {
            loadDelayObject(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        try
        {
            loadCryptSupport(version);
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate Crypto Support Helper for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }
        // Always true; failures are reported only through the log.
        return true;
    }

    private static void loadCryptSupport(String version)
            throws Exception
        {
            if (version == null)
                return;

            Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fCryptoSupport");
            if (cls != null)
            {
                Object o = cls.newInstance();
                if (o instanceof fCryptoSupportInt)
                {
                    try
                    {
                        fLogger.println(fLogger.sInformative, "Loading and executing Crypto support specific initialisation code for " + version);
                        // Stored only when the class implements fCryptoSupportInt; otherwise
                        // myCryptoSupport keeps its current value.
                        myCryptoSupport = ((fCryptoSupportInt) o);
                        fLogger.println(fLogger.sInformative, "Completed JVM specific initialisation code for " + version);
                    }
                    catch (Throwable t)
                    {
                        fLogger.println(fLogger.sInformative, "Unable to set Crypto support parameters for JDK " + version + ", Exception follows ");
                        fLogger.println(fLogger.sInformative, t);
                    }
                }
            }
            else
            {
                fLogger.println(fLogger.sAudit, "Unable to locate Environment Helper for JDK version " + version);
            }
        }

    private static void loadURLHelper(String version)
        throws Exception
    {
        if (version == null)
            return;

        Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper");
        if (cls != null)
        {
            Object o = cls.newInstance();
            // An fURLHelper that does not implement fInitialSetup is created and then discarded.
            // Exceptions from its setupEnvironment are logged and not rethrown.
            if (o instanceof fInitialSetup)
            {
                try
                {
                    fLogger.println(fLogger.sInformative, "Loading and executing JVM specific initialisation code for " + version);
                    ((fInitialSetup) o).setupEnvironment();
                    fLogger.println(fLogger.sInformative, "Completed JVM specific initialisation code for " + version);
                }
                catch (Throwable t)
                {
                    fLogger.println(fLogger.sInformative, "Unable to set JDK Environment parameters for JDK " + version + ", Exception follows ");
                    fLogger.println(fLogger.sInformative, t);
                }
            }
        }
        else
        {
            fLogger.println(fLogger.sAudit, "Unable to locate Environment Helper for JDK version " + version);
        }
    }

    private static void loadSSLContextFactory(String version)
            throws Exception
        {
            if (version == null)
                mySSLFactory = new fDefaultSSLContextFactory();

            Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fSSLContext");
            if (cls != null)
            {
                // The cast throws ClassCastException if the class is not an fSSLContextFactory,
                // and setupEnvironment logs that.
                mySSLFactory = (fSSLContextFactory) cls.newInstance();
            }
            else
            {
                mySSLFactory = new fDefaultSSLContextFactory();
            }
        }

        private static void loadDelayObject(String version)
            throws Exception
            {
                // A lookup failure is thrown to setupEnvironment, which leaves the current
                // fThreadWait in place.
                Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fThreadWaitImpl");
                if (cls != null)
                {
                    Object o = cls.newInstance();
                    if (o instanceof fThreadWait)
                    {
                        // Only an fThreadWait replaces the shared waiter; any other object is
                        // ignored.
                        myThreadWait = (fThreadWait) o;
                    }
                }
            }

    private static void loadBufferManager(String version)
        throws Exception
    {
        // Replaces the shared manager. A missing class is thrown to getBufferManagement, which
        // logs it and keeps the default.
        Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fBufferManager");
        if (cls != null)
        {
            myBufferManagement = (fBufferManagement) cls.newInstance();
        }
    }

    private static fBufferManagement loadNewBufferManager(String version)
        throws Exception
    {
        // Unlike loadBufferManager, returns a separate instance on each call and leaves
        // myBufferManagement untouched.
        Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fBufferManager");
        if (cls != null)
        {
            return (fBufferManagement) cls.newInstance();
        }
        return null;
    }

    private static void loadSocketHelper(String version)
        throws Exception
    {
        if (version != null)
        {
            // With no version the default socket helper stays in use.
            Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fSocketHelper");
            if (cls != null)
            {
                mySocketHelper = (fSocketHelperInt) cls.newInstance();
            }
        }
    }

    private static void loadURLFactory(String version)
        throws Exception
    {
        if (version == null)
            return;

        Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHandlerFactory");
        if (cls != null)
        {
            Object o = cls.newInstance();
            if (o instanceof fURLHandlerFactory)
            {
                // Only a real fURLHandlerFactory replaces the current factory; other objects are
                // ignored.
                myURLHandlerFactory = (fURLHandlerFactory) o;
            }
        }
        else
        {
            fLogger.println(fLogger.sInformative, "Unable to locate URL Handler code for JDK version " + version + " Using generic default");
        }
    }

    /**
     * <P>Returns the buffer manager, loading the JVM specific one if only the default is in use</P>
     */
    public static fBufferManagement getBufferManagement()
    {
        // While the default is still installed, every call retries the JVM-specific load, so a
        // failing lookup is repeated and logged on each call.
        if (myBufferManagement instanceof fDefaultBufferManager)
        {
            String version = getVersion();
            try
            {
                loadBufferManager(version);
            }
            catch (Throwable t)
            {
                fLogger.println(fLogger.sInformative, "Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
                fLogger.println(fLogger.sInformative, t);
            }
        }
        return myBufferManagement;
    }

    public static fBufferManagement getNewBufferManagement()
    {
        String version = getVersion();
        try
        {
            fBufferManagement mgmt = loadNewBufferManager(version);
            if (mgmt != null)
                return mgmt;
        }
        catch (Throwable t)
        {
            fLogger.println(fLogger.sInformative, "Unable to locate Buffer Management Helper for JDK version " + version + " exception follows");
            fLogger.println(fLogger.sInformative, t);
        }

        // Reached when no new instance could be made, so the caller may receive the shared manager
        // rather than a private one.
        return getBufferManagement();
    }

    /**
     * <P>Function that enables sockets to be set up for various JVMs</P>
     *
     * @param s The socket
     *
     * @throws IOException if the socket parameters cannot be set
     */
    public static void setupSocket(Socket s)
        throws IOException
    {
        // Applies the current socket helper's JVM-specific options to an existing socket.
        mySocketHelper.setupSocket(s);
    }

    /**
     * <P>Function that enables sockets to be set up for various JVMs</P>
     *
     * @param s The socket
     *
     * @throws IOException if the socket parameters cannot be set
     */
    public static void setupSocket(Socket s, int iSendBuffer, int iRcvBuffer)
        throws IOException
    {
        mySocketHelper.setupSocket(s, iSendBuffer, iRcvBuffer);
    }

    /**
     * <P>Creates a server driver using the JVM specific socket helper</P>
     *
     * @param arr the common attributes needed by the driver
     * @param handler the handler which handles the accepted connections
     * @param tname the thread name
     * @return a server driver
     *
     * @throws IOException if the driver cannot be created
     */
    public static fServerDriver getServerDriver(fBaseDriverConfig arr, fAcceptHandler handler, String tname)
        throws IOException
    {
        // Server drivers come from the current socket helper, so they follow whatever
        // loadSocketHelper installed.
        return mySocketHelper.getServerDriver(arr, handler, tname);
    }

    /**
     * <P>Creates an SSL server driver using the JVM specific socket helper</P>
     *
     * @param arr the common attributes needed by the driver
     * @param handler the handler which handles the accepted connections
     * @param tname the thread name
     * @return an SSL server driver
     *
     * @throws IOException
     */
    public static fServerDriver getSSLServerDriver(fBaseDriverConfig arr, fAcceptHandler handler, String tname)
        throws IOException
    {
        return mySocketHelper.getSSLServerDriver(arr, handler, tname);
    }

    /**
     * <P>Sets up the URL timeout for various JVMs</P>
     *
     * @param url The URL connection which needs to be setup
     * @param timeout the timeout value to use
     */
    public static void setupURLTimeouts(HttpURLConnection url, int timeout)
    {
        // The first call triggers loadFactory, and myFactory is never reloaded after that. If
        // loading failed, the timeout is not applied and nothing further is logged.
        if (myFactory == null && hasDoneInit==false)
        {
            loadFactory();
        }
        if (myFactory != null)
        {
            try
            {
                // Failures while setting parameters are logged and swallowed, so the call never
                // throws.
                myFactory.setParameters(url, timeout);
            }
            catch (Throwable t)
            {
                fLogger.println(fLogger.sInformative, "Unable to set URL Parameters, Exception follows ");
                fLogger.println(fLogger.sInformative, t);
            }
        }
    }

    public static fHTTPSettingsFactory getHTTPFactory()
    {
        if (myFactory == null  && hasDoneInit==false)
            loadFactory();
        return myFactory;
    }

    protected static void loadFactory()
    {
        hasDoneInit = true;
        //Get the version
        String version = getVersion();
        try
        {
            if (version != null)
            {
                // Uses the same fURLHelper class that loadURLHelper loads, but creates its own
                // instance and keeps it only if it implements fHTTPSettingsFactory.
                Class cls = Class.forName("com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper");
                if (cls != null)
                {
                    Object o = cls.newInstance();
                    if (o instanceof fHTTPSettingsFactory)
                    {
                        fLogger.println(fLogger.sInformative, "Loaded JVM specific network helper code for " + version);
                        myFactory = ((fHTTPSettingsFactory) o);
                    }
                }
                else
                {
                    fLogger.println(fLogger.sInformative, "Unable to locate URL Helper for JDK version " + version);
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure leaves myFactory null, and hasDoneInit prevents another attempt.
            fLogger.println(fLogger.sInformative, "Unable to locate URL Helper for JDK version " + version + " using generic default");
        }
    }

    /**
     * This function returns a Proxy Socket to the client
     * @param categoryType the proxy details to connect through
     * @param url requested
     * @return a proxy socket
     * @throws IOException is an error occurs during a connection
     */
    public static Socket getProxySocket(fProxyInfo categoryType, URL url)
        throws IOException
    {
        return fProxyConnectFactory.getProxySocket(categoryType, url);
    }

    /**
     * This function determines the version of the JDK that is being used and returns the string depending on the version
     * @return the version as a string
     */
    private static String getVersion()
    {
        String version = System.getProperty("java.version");
        String vendor = System.getProperty("java.vm.vendor");
        if (vendor == null)
            vendor = System.getProperty("java.vendor");

        // An IBM VM, identified by java.vm.vendor or, when that is absent, by java.vendor, maps to
        // the "ibm" package whatever its version.
        if (vendor.toLowerCase().indexOf("ibm") != -1)
            return "ibm";

        boolean valid = false;
        // Prefix match: "1.7.0_80" matches "1.7", while "17.0.2" matches nothing, becomes null and
        // later takes the default.
        for (int i = 0; i < sSupported.length; i++)
        {
            if (version.startsWith(sSupported[i]))
            {
                valid = true;
            }
        }

        if (valid)
        {
            String r = version.substring(0, 3);
            try
            {
                // Multiplying by 10 turns "1.7" into 17, which is kept, while "1.8" gives 18,
                // above 17, so it switches to the default "1.6" helpers. A parse failure is
                // ignored and the raw version is kept.
                float f = Float.parseFloat(r);
                int i = (int) (f * 10);
                if (i > 17)
                {
                    version = sDefaultVersion;
                }
            }
            catch (Throwable t)
            {
            }

            if (version.startsWith("1.4.1"))
            {
                version = "v1_4_1";
            }
            else
            {
                if (version != null)
                {
                    // Keeps the first three characters and rewrites "1.7" as "v1_7", the package
                    // suffix the loaders expect.
                    version = version.substring(0, 3);
                    if (version.charAt(1) == '.')
                        version = "v" + version.charAt(0) + "_" + version.charAt(2);
                }
            }
        }
        else
            version = null;

        // validateVersion has the final say and replaces the suffix with the default when its
        // fURLHelper class is absent.
        return validateVersion(version);
    }

    /**
     * Returns the major and minor number of java.version as a float: "1.8.0_292" gives 1.8 and
     * "17.0.2" gives 17.0. A version that cannot be parsed gives 0.
     */
    public static float getVersionAsFloat()
    {
        String version = System.getProperty("java.version");
        if (version == null)
            return 0;
        StringBuilder sb = new StringBuilder();
        boolean hasDot = false;
        // Collects leading digits plus at most one dot, and takes a dot only after a digit.
        // "1.8.0_292" stops at its second dot, leaving "1.8".
        for (int i = 0; i < version.length(); i++)
        {
            char c = version.charAt(i);
            if (c >= '0' && c <= '9')
                sb.append(c);
            else if (c == '.' && !hasDot && sb.length() > 0)
            {
                hasDot = true;
                sb.append(c);
            }
            else
                break;
        }
        try
        {
            // A property with no leading digit leaves the buffer empty, so parseFloat throws and 0
            // is returned.
            return Float.parseFloat(sb.toString());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Always returns a non-null suffix. Null, or a suffix whose fURLHelper class cannot be loaded,
     * becomes "v1_6" built from sDefaultVersion; any other suffix is returned unchanged.
     */
    private static String validateVersion(String version)
    {
        String r = version;

        if (version == null)
        {
            r = sDefaultVersion.substring(0, 3);
            if (r.charAt(1) == '.')
                r = "v" + r.charAt(0) + "_" + r.charAt(2);

        }
        else
        {
            String className = "com.zalvavio.foundation.drivers.jdk." + version + ".fURLHelper";
            try
            {
                // Class.forName also initialises the class, so this check runs its static
                // initialiser.
                Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                r = sDefaultVersion.substring(0, 3);
                if (r.charAt(1) == '.')
                    r = "v" + r.charAt(0) + "_" + r.charAt(2);
            }
        }

        return r;
    }

    public static fSSLContextFactory getSSLContextFactory()
    {
        return mySSLFactory;
    }

    public static java.net.Socket createSocket(String host, int port) throws IOException{
        // Socket creation goes through the current socket helper, like the setupSocket calls.
        return mySocketHelper.createSocket(host, port);
    }
}
