/*
 * Inherits everything from the v1_7 nNodeInformation; the constructor only calls super.
 */
package com.zalvavio.nirvana.server.jdk.v1_8;

public class nNodeInformation extends com.zalvavio.nirvana.server.jdk.v1_7.nNodeInformation {
    public nNodeInformation() {
        super();
    }
}
