/*
 * Inherits all behaviour from the v1_7 nConnectionFactoryImpl and declares no members of its own.
 */
package com.zalvavio.nirvana.server.jdk.v1_8;

public class nConnectionFactoryImpl extends com.zalvavio.nirvana.server.jdk.v1_7.nConnectionFactoryImpl {

    public nConnectionFactoryImpl() {
    }
}
