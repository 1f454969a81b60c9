/*
 * Supplies this package's exit handler by inheriting the v1_5 implementation unchanged.
 */
package com.zalvavio.nirvana.server.jdk.ibm;

public class nExitHandler extends com.zalvavio.nirvana.server.jdk.v1_5.nExitHandler
{
}
