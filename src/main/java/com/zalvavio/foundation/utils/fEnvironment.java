package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.collections.fOrderedProperties;
import com.zalvavio.foundation.logger.fLogger;

import java.io.File;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Class for getting system environment in a secure environment with optional
 * default values.
 */
public class fEnvironment {

    /**
     * isApplet and sm are set lazily by isAnApplet under mutex.
     */
    private static boolean isApplet = false;
    private static SecurityManager sm = null;
    private static final Object mutex = new Object();
    private static String myDataDir = null;
    private static String myLicenseDir = null;
    private static String myServerDir = null;
    private static String myBaseDir = null;
    private static fOrderedProperties myConfigProps;
    private static int isMSJVM = -1;
    private static String myCoreSpin = "false";
    private static String myCoreCount = "8";
    private static String securityFileLocation;
    private static String myDefaultUsername;

    private static String proxyHost = null;
    private static int proxyPort = -1;

    public static final String sClassVersion = "$Name: not supported by cvs2svn $ - $Revision: 1.45 $";
    
    static {
        // Each flag is a substring test on the lower-cased os.name, fixed once at class load.
        // Assigning the blank finals before their textual declaration is legal, because these are
        // simple assignments.
        String aName = System.getProperty("os.name").toLowerCase();
        
        isWindows = aName.contains("windows");
        isLinux = aName.contains("nux");
        isOSX = aName.contains("os x");
    }
    
    private static final boolean isWindows;
    private static final boolean isLinux ;
    private static final boolean isOSX;

    /**
     * Returns true if the current environment is an applet environment. Custom
     * applet environments may return false, but will never return true for
     * non-applet environments
     * 
     * @return boolean if the current environment is sure to be an applet
     */
    public static boolean isAnApplet() {
        // A security manager that refuses property access marks this as an applet. Without a
        // security manager, sm stays null, so the check runs again on every call and isApplet
        // stays false.
        synchronized (mutex) {
            if (sm == null) {
                sm = System.getSecurityManager();
                if (sm != null) {
                    try {
                        sm.checkPropertiesAccess();
                    } catch (SecurityException _sEx) {
                        isApplet = true;
                    }
                }
            }
            return isApplet;
        }
    }
    
    public static boolean isWindows() {
        return isWindows;
    }
    
    public static boolean isLinux() {
        return isLinux;
    }
    
    public static boolean isOSX() {
        return isOSX;
    }

    public static String getUsername() {
        // Cached after the first call. A missing or blank user.name, or an applet, gives
        // "anonymous".
        if (myDefaultUsername == null) {
            if (!isAnApplet()) {
                myDefaultUsername = System.getProperty("user.name");
                if (myDefaultUsername == null) {
                    myDefaultUsername = "anonymous";
                } else if (myDefaultUsername.trim().length() == 0) {
                    myDefaultUsername = "anonymous";
                }
            } else {
                myDefaultUsername = "anonymous";
            }
        }
        return myDefaultUsername;
    }

    public static boolean isDebugEnabled(String theDebugFlag) {
        // The flags are matched case-insensitively by substring. "all" anywhere enables every
        // flag, and a flag also matches inside a longer word.
        String enableDebugFlags = fEnvironment.getProperty("EnableDebug", "none").toLowerCase();
        return enableDebugFlags.contains("all") || enableDebugFlags.contains(theDebugFlag.toLowerCase());
    }

    /**
     * Returns true if the runtime is an MS JVM. The result is determined once
     * and cached
     * 
     * @return boolean true if MS JVM
     */
    public static boolean isMSJVM() {
        // -1 means not yet checked, 1 means an MS JVM, and 0 means not. The check runs once.
        if (isMSJVM == -1) {
            String jver = System.getProperty("java.version");
            String jvend = System.getProperty("java.vendor");
            if (jver.equals("1.1.4") && jvend.equals("Microsoft Corp.")) {
                isMSJVM = 1;
            } else {
                isMSJVM = 0;
            }
        }
        return isMSJVM == 1;
    }

    /**
     * Gets a property from the environment. A null value is returned if the
     * property can not be found or access to the properties is forbidden
     * 
     * @param theKey
     *            String the key to retreive
     * 
     * @return String value of the property in the environment or null
     */
    public static String getProperty(String theKey) {
        return fEnvironment.getProperty(theKey, null);
    }

    /**
     * Gets a property from the environment. A default is provided if the
     * property can not be found or access to the environment is forbidden
     * 
     * @param theKey
     *            String the key to retreive
     * @param theDefault
     *            String the default value to use
     * 
     * @return String value of the property in the environment or a default
     */
    public static String getProperty(final String theKey, final String theDefault) {
        // Reads the isApplet field directly, so this only reflects a previous isAnApplet call.
        // Until one is made, system properties are always consulted.
        if (!isApplet) {
            return System.getProperty(theKey,theDefault);
        }
        return theDefault;
    }

    public static fOrderedProperties getConfigProps() {

        // Loaded once from the system class path. On a missing or failed load, the empty object is
        // kept and cached, so later calls do not retry.
        if (myConfigProps == null) {
            myConfigProps = new fOrderedProperties();

            String aMsg = null;

            // try to find it on the class path
            try {
                InputStream ins = ClassLoader.getSystemResourceAsStream("config.props");
                if (ins == null) {
                    aMsg = "Cannot find config.props on classpath";
                } else {
                    try {
                        myConfigProps.load(ins);
                    } finally {
                        // Closed even when load throws.
                        ins.close();
                    }
                }
            } catch (Exception ex) {
                aMsg = "Failed to load config.props - " + ex;
            }

            // if there was a problem, log it
            if (aMsg != null) {
                // Logs at level 1 with the working directory, to show where the lookup ran from.
                fLogger.log.report(fLogger.sInformative, aMsg + " - this will result in default values being used [origin="
                        + (new File(".")).getAbsolutePath() + "]");
            }
        }
        return myConfigProps;
    }

    /**
     * Sets the dataDir instead of inspecting the environment for the DATADIR
     * 
     * @param theDefDir
     *            the default dir to use as the data dir
     */
    public static void setDataDir(String theDefDir) {
        // A value set here is returned as given, without separator normalisation, because
        // getDataDir only normalises when computing.
        myDataDir = theDefDir;
    }

    public static String getDataDir() {
        // Lookup order is the DATADIR system property, then data_dir in config.props, then ".".
        // Slashes of both kinds become the platform separator.
        if (myDataDir == null) {
            myDataDir = System.getProperty("DATADIR");
            if (myDataDir == null) {
                try {
                    myDataDir = fEnvironment.getConfigProps().getProperty("data_dir");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (myDataDir == null) {
                    myDataDir = ".";
                }
            }
            myDataDir = myDataDir.replace('/', File.separatorChar);
            myDataDir = myDataDir.replace('\\', File.separatorChar);
        }
        return myDataDir;
    }

    /**
     * Returns the base dir of the license file
     * 
     * @return a directory path
     */
    public static String getLicenseDir() {
        if (myLicenseDir == null) {
            // Lookup order is the LICENCE_DIR system property, then getServerDir, then ".". Any
            // exception from getServerDir falls through to ".".
            myLicenseDir = System.getProperty("LICENCE_DIR");
            if (myLicenseDir == null) {
                try {
                    myLicenseDir = fEnvironment.getServerDir();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (myLicenseDir == null) {
                    myLicenseDir = ".";
                }
            }
            myLicenseDir = myLicenseDir.replace('/', File.separatorChar);
            myLicenseDir = myLicenseDir.replace('\\', File.separatorChar);
        }
        return myLicenseDir;
    }

    /**
     * Returns the server directory, by default the parent of the data dir
     * 
     * @return a directory path
     */
    public static String getServerDir() {
        if (myServerDir == null) {
            myServerDir = System.getProperty("SERVERDIR");
            if (myServerDir != null) {
                myServerDir = myServerDir.replace('/', File.separatorChar);
                myServerDir = myServerDir.replace('\\', File.separatorChar);
            } else {
                // Without SERVERDIR, the parent of the data dir is used, as an absolute path.
                myServerDir = new File(getDataDir()).getAbsoluteFile().getParentFile().getAbsolutePath();
            }
        }
        return myServerDir;
    }

    /**
     * Sets the base dir instead of inspecting the environment for the BASEDIR
     * 
     * @param theDefBaseDir
     *            the dir to use as the base basedir
     */
    public static void setBaseDir(String theDefBaseDir) {
        myBaseDir = theDefBaseDir;
    }

    /**
     * Returns the base dir of the installation of the product
     * 
     * @return a directory path
     */
    public static String getBaseDir() {
        if (myBaseDir == null) {
            myBaseDir = System.getProperty("BASEDIR");
            if (myBaseDir == null) {
                try {
                    // Any failure reading config.props gives ".".
                    myBaseDir = fEnvironment.getConfigProps().getProperty("install_dir");
                } catch (Exception ex) {
                    myBaseDir = ".";
                }
                if (myBaseDir == null) {
                    myBaseDir = ".";
                }
            }
            myBaseDir = myBaseDir.replace('/', File.separatorChar);
            myBaseDir = myBaseDir.replace('\\', File.separatorChar);
        }
        return myBaseDir;
    }

    /**
     * Sets the proxy environments defined as -DHPROXY=localhost:3334,
     * supports the standard API properties too
     */
    public static void setProxyEnvironments() {
        // HPROXY has the form host:port. For example, "localhost:3334" sets both http and https
        // proxy host to localhost and port to 3334.
        String aValue = fEnvironment.getProperty("HPROXY");
        if (aValue != null) {
            if (aValue.trim().length() > 1) {
                // The raw value is re-read from System properties rather than through getProperty.
                String hProxy = System.getProperty("HPROXY");
                StringTokenizer st = new StringTokenizer(hProxy, ":");
                proxyHost = st.nextToken();
                try {
                    // A missing or non-numeric port clears proxyHost, so no proxy properties are
                    // set.
                    proxyPort = Integer.parseInt(st.nextToken());
                } catch (Exception _sEx) {
                    proxyHost = null;
                }
                if (proxyHost != null) {
                    System.getProperties().put("http.proxySet", "true");
                    System.getProperties().put("http.proxyHost", proxyHost);
                    System.getProperties().put("http.proxyPort", proxyPort + "");
                    System.getProperties().put("https.proxySet", "true");
                    System.getProperties().put("https.proxyHost", proxyHost);
                    System.getProperties().put("https.proxyPort", proxyPort + "");
                }
            }
        } else {
            // Handle the standard Java proxy settings
            proxyHost = fEnvironment.getProperty("http.proxyHost");
            if (proxyHost != null) {
                String pprt = fEnvironment.getProperty("http.proxyPort");
                try {
                    if (pprt != null) {
                        proxyPort = Integer.parseInt(pprt);
                    }
                } catch (NumberFormatException _sEx) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Copies the CKEYSTORE, CKEYSTOREPASSWD, CAKEYSTORE and CAKEYSTOREPASSWD
     * properties to the standard javax.net.ssl system properties
     */
    public static void setSSLEnvironments() {
        // Only the properties that are set are copied, and each one overwrites any existing
        // javax.net.ssl value.
        String ckeystore = System.getProperty("CKEYSTORE");
        String ckeystorepasswd = System.getProperty("CKEYSTOREPASSWD");
        String cakeystore = System.getProperty("CAKEYSTORE");
        String cakeystorepasswd = System.getProperty("CAKEYSTOREPASSWD");
        if(ckeystore !=null){
        	System.getProperties().put("javax.net.ssl.keyStore",ckeystore);
        	// The handler package is registered only when a client keystore is given.
        	System.getProperties().put("java.protocol.handler.pkgs", "javax.net.ssl");
        }
        if(ckeystorepasswd !=null){
        	System.getProperties().put("javax.net.ssl.keyStorePassword",ckeystorepasswd);
        }
        if(cakeystore !=null){
        	System.getProperties().put("javax.net.ssl.trustStore",cakeystore);
        }
        if(cakeystorepasswd !=null){
        	System.getProperties().put("javax.net.ssl.trustStorePassword",cakeystorepasswd);
        }
    }
    
    /**
     * Returns the proxy authorisation environment
     *  defined as -DHAUTH=username:password
     */
    public static String getProxyAuthString() {
        // HAUTH has the form username:password. A value without ':', or one that trims to a single
        // character, gives null.
        String rtn=System.getProperty("HAUTH");
        if (rtn!=null)
        {
            if (rtn.indexOf(":") != -1){
                if (rtn.trim().length() > 1) {
                    return Base64.encode(fStringByteConverter.convert(rtn));
                }
            }
            rtn=null;
        }
        return rtn;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    public static void setCoreSpin(boolean theSpin) {
        // Stored as the string "true" or "false" for callers that expect text.
        myCoreSpin = theSpin?"true":"false";
    }

    public static String getCoreSpin() {
        return myCoreSpin;
    }

    public static void setCoreCount(int myWorkersCount) {
        // Stored as a decimal string. The default is "8".
        myCoreCount="" + myWorkersCount;
    }

    public static String getCoreCount() {
        return myCoreCount;
    }

    public static void setSecurityFileLocation(String securityFileLocation) {
        fEnvironment.securityFileLocation = securityFileLocation;
    }

    public static String getSecurityFileLocation() {
        return securityFileLocation;
    }
}
