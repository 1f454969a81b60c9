/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.CertificateExtensions, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * only holds its values.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CertificateExtensions
{
    private final Map<String, Object> myExtensions = new LinkedHashMap<String, Object>();

    public void set(String aName, Object aValue) throws IOException
    {
        myExtensions.put(aName, aValue);
    }
}
