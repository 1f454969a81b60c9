/*
 * Inherits the v1_7 fNSSCryptoContext unchanged; this subclass adds no members.
 */
package com.zalvavio.foundation.drivers.jdk.v1_8;

public class fNSSCryptoContext extends com.zalvavio.foundation.drivers.jdk.v1_7.fNSSCryptoContext
{

}
