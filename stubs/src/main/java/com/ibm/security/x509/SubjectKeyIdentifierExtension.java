/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.SubjectKeyIdentifierExtension, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * only holds its value.
 */
package com.ibm.security.x509;

import java.io.IOException;

public class SubjectKeyIdentifierExtension
{
    private final byte[] myId;

    public SubjectKeyIdentifierExtension(byte[] anId) throws IOException
    {
        myId = anId;
    }
}
