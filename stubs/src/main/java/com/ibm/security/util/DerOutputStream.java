/*
 * Stand-in for the IBM JDK class com.ibm.security.util.DerOutputStream, which only an IBM JVM provides. The program uses it only
 * when java.vendor names IBM; this compile-level stand-in carries the members its callers use and
 * collects bytes like a ByteArrayOutputStream.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

public class DerOutputStream extends ByteArrayOutputStream
{
}
