/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.CertificateX509Key, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * keeps nothing it is given, as nothing reads it back.
 */
package com.ibm.security.x509;

import java.security.PublicKey;

public class CertificateX509Key
{
    public CertificateX509Key(PublicKey aKey)
    {
    }
}
