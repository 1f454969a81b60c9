package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * Factory class for SSLContext objects. This class uses the JSSE classes to create a SSLContext and SSLSocketFactory/SSLServerSocketFactory objects.
 */
public class fSSLContext extends com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext
{
}
