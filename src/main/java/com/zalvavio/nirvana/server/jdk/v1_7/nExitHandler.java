/*
 * Same shutdown hook as v1_6, inherited through from v1_5 unchanged.
 */
package com.zalvavio.nirvana.server.jdk.v1_7;

public class nExitHandler extends com.zalvavio.nirvana.server.jdk.v1_6.nExitHandler {

}
