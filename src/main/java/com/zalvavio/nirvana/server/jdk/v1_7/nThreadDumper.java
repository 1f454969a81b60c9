/*
 * Adds nothing to the v1_6 thread dumper; all behaviour is inherited.
 */
package com.zalvavio.nirvana.server.jdk.v1_7;

public class nThreadDumper extends com.zalvavio.nirvana.server.jdk.v1_6.nThreadDumper {

}
