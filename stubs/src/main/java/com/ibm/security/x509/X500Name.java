/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.X500Name, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * only holds its values.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class X500Name
{
    private final String myName;

    public X500Name(String aCommonName, String anOrgUnit, String anOrg, String aLocality, String aState, String aCountry) throws IOException
    {
        if (aCommonName == null)
            throw new IOException("Common name must not be null");
        myName = "CN=" + aCommonName + ", OU=" + anOrgUnit + ", O=" + anOrg + ", L=" + aLocality + ", ST=" + aState + ", C=" + aCountry;
    }

    public String toString()
    {
        return myName;
    }
}
