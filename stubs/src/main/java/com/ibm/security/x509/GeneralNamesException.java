/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.GeneralNamesException, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * is a plain checked exception.
 */
package com.ibm.security.x509;

public class GeneralNamesException extends Exception
{
    public GeneralNamesException(String aMessage)
    {
        super(aMessage);
    }
}
