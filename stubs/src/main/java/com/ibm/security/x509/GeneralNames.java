/*
 * Stand-in for the IBM JDK class com.ibm.security.x509.GeneralNames, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * throws UnsupportedOperationException where real work would be needed.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

public class GeneralNames
{
    public GeneralNames add(GeneralName aName)
    {
        return this;
    }

    public void encode(DerOutputStream anOut) throws IOException, GeneralNamesException
    {
        throw new UnsupportedOperationException("com.ibm.security.x509 is only available on an IBM JVM");
    }
}
