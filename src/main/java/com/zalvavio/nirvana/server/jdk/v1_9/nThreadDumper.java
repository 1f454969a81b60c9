/*
 * Chains to the v1_8 nThreadDumper, which adds nothing, so v1_7 supplies all behaviour.
 */
package com.zalvavio.nirvana.server.jdk.v1_9;

public class nThreadDumper extends com.zalvavio.nirvana.server.jdk.v1_8.nThreadDumper {

    public nThreadDumper() {
        super();
    }
}
