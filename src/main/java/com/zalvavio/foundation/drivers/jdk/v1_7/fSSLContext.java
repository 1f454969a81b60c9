/*
 * Inherits the v1_6 fSSLContext unchanged; this subclass adds no members.
 */
package com.zalvavio.foundation.drivers.jdk.v1_7;

public class fSSLContext extends com.zalvavio.foundation.drivers.jdk.v1_6.fSSLContext
{

}
