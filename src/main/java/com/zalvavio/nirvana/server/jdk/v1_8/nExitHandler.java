/*
 * Takes all behaviour from the v1_7 nExitHandler; its constructor only calls super.
 */
package com.zalvavio.nirvana.server.jdk.v1_8;

public class nExitHandler extends com.zalvavio.nirvana.server.jdk.v1_7.nExitHandler {

    public nExitHandler() {
        super();
    }

}
