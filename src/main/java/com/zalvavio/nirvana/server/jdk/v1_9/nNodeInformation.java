/*
 * Chains to the v1_8 nNodeInformation, which only forwards to v1_7.
 */
package com.zalvavio.nirvana.server.jdk.v1_9;

public class nNodeInformation extends com.zalvavio.nirvana.server.jdk.v1_8.nNodeInformation {
    public nNodeInformation() {
        super();
    }
}
