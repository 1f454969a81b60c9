/*
 * Adds nothing to the v1_5 connection factory; create and flushStream behave identically.
 */
package com.zalvavio.nirvana.server.jdk.v1_6;

public class nConnectionFactoryImpl extends com.zalvavio.nirvana.server.jdk.v1_5.nConnectionFactoryImpl {

}
