/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.GeneralName, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * only holds its value.
 */
package com.ibm.security.x509;

public class GeneralName
{
    private final GeneralNameInterface myName;

    public GeneralName(GeneralNameInterface aName)
    {
        myName = aName;
    }
}
