/*
 * Chains to the v1_8 nExitHandler, which only forwards to v1_7.
 */
package com.zalvavio.nirvana.server.jdk.v1_9;

public class nExitHandler extends com.zalvavio.nirvana.server.jdk.v1_8.nExitHandler {

    public nExitHandler() {
        super();
    }

}
