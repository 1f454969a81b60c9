/*
 * Inherits all behaviour from the v1_7 nThreadDumper and declares no members of its own.
 */
package com.zalvavio.nirvana.server.jdk.v1_8;

public class nThreadDumper extends com.zalvavio.nirvana.server.jdk.v1_7.nThreadDumper {

    public nThreadDumper() {
    }
}
