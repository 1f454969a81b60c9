/*
 * Holds process-wide static settings: a server flag, a read-only error switch, display strings,
 * and a license manager that can be set only once.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.security.LicenseManager;

/**
 * Holds process-wide runtime settings
 * 
 */
public class fRuntime
{
    public static final String sCopywrite = "  Copyright \ufffd Example Corp. All rights reserved";
    /**
     * Read once at class initialization; an absent property, or any value other than a
     * case-insensitive "true", gives false.
     */
    public static final boolean sThrowErrorOnReadOnly = Boolean.parseBoolean(System.getProperty("ThrowErrorOnReadOnly", "false"));
    public static String sCoName = "Examplesoft";
    protected static boolean isServer = false;
    private static LicenseManager myLicenceManager = null;

    public static void setIsServer(boolean isServer)
    {
        fRuntime.isServer = isServer;
    }

    public static boolean isServer()
    {
        return isServer;
    }

    public static void setLicenseManager(LicenseManager licenceManager)
    {
        // Once a non-null manager is set, a second call prints a message and ends the JVM with
        // status 1.
        if (myLicenceManager != null)
        {
            System.err.println("Attempting to reset the license manager");
            System.exit(1);
        }
        myLicenceManager = licenceManager;
    }

    public static LicenseManager getLicenseManager()
    {
        return myLicenceManager;
    }
}
