package com.zalvavio.foundation.drivers.jdk.v1_6;

/**
 * A thin wrapper for access to the certificate generator.
 */
public class fCertGeneratorImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl
{
}
