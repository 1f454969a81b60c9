/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.GeneralNameInterface, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * declares no members, as none are called.
 */
package com.ibm.security.x509;

public interface GeneralNameInterface
{
}
