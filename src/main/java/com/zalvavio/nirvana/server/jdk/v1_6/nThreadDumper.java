/*
 * Adds nothing to the v1_5 thread dumper; all behaviour is inherited.
 */
package com.zalvavio.nirvana.server.jdk.v1_6;

public class nThreadDumper extends com.zalvavio.nirvana.server.jdk.v1_5.nThreadDumper {

}
