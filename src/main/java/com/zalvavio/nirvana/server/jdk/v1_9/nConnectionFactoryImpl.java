/*
 * Extends the v1_8 factory, which adds nothing, so all behaviour comes from v1_7.
 */
package com.zalvavio.nirvana.server.jdk.v1_9;

public class nConnectionFactoryImpl extends com.zalvavio.nirvana.server.jdk.v1_8.nConnectionFactoryImpl {

    public nConnectionFactoryImpl() {
        super();
    }
}
