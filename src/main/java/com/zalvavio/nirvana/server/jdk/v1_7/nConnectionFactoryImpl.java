/*
 * Same as the v1_6 connection factory, which inherits v1_5 unchanged.
 */
package com.zalvavio.nirvana.server.jdk.v1_7;

public class nConnectionFactoryImpl extends com.zalvavio.nirvana.server.jdk.v1_6.nConnectionFactoryImpl {

}
