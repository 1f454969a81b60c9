/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.IssuerAlternativeNameExtension, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * only holds its values.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class IssuerAlternativeNameExtension
{
    private final boolean isCritical;
    private final byte[] myValue;

    public IssuerAlternativeNameExtension(boolean aCritical, byte[] aValue) throws IOException
    {
        isCritical = aCritical;
        myValue = aValue;
    }
}
