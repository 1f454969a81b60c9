/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.IPAddressName, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * keeps nothing it is given, as nothing reads it back.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class IPAddressName implements GeneralNameInterface
{
    public IPAddressName(String anAddress) throws IOException
    {
        if (anAddress == null || anAddress.length() == 0)
            throw new IOException("IP address must not be empty");
    }
}
