/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.CertificateVersion, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * keeps nothing it is given, as nothing reads it back.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class CertificateVersion
{
    public static final int V1 = 0;
    public static final int V2 = 1;
    public static final int V3 = 2;

    public CertificateVersion(int aVersion) throws IOException
    {
        if (aVersion < V1 || aVersion > V3)
            throw new IOException("Invalid certificate version " + aVersion);
    }
}
