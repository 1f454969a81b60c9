/*
 * Extends the v1_5 fCertGeneratorImpl directly and adds no members of its own.
 */
package com.zalvavio.foundation.drivers.jdk.v1_8;

public class fCertGeneratorImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fCertGeneratorImpl
{

}
